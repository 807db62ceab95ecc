/*
 * Contract for turning a phone number and a region into a parsed string.
 */
package com.obletec.howler.util;

public interface PhoneNumberUtils {
  String parse(String phoneNumber, String region);
}
