/*
 * Returns the MD5 of a string's default-charset bytes as 32 lowercase hex digits.
 */
package com.obletec.howler.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {

    public static String md5(String string) {

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] bytes = string.getBytes();
            digest.update(bytes, 0, bytes.length);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        String md5 = new BigInteger(1, digest.digest()).toString(16);

        // BigInteger drops leading zero bytes, so a digest starting with 0x0a prints 31 digits and
        // gets one zero put back in front.
        while (md5.length() < 32)
            md5 = "0" + md5;

        return md5;
    }
}
