package com.obletec.howler.util;

public class StringUtils {

    /**
     * True for null and for "", but not for blank text such as " ".
     */
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
