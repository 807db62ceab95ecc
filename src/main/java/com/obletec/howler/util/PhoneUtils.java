/*
 * Numbers starting with 886 pass only if they start with 8869 and are 12 characters long; all
 * other numbers pass.
 */
package com.obletec.howler.util;

public class PhoneUtils {
  public static boolean isValidMobilePhoneNumber(String rawNumber) {
    if (rawNumber.startsWith("886")) {
      return rawNumber.startsWith("8869") && rawNumber.length() == 12;
    } else {
      return true;
    }
  }
}
