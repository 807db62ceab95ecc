/*
 * Normalises a phone number with libphonenumber into the country code digits followed by the
 * national number, or returns null when the number can't be parsed.
 */
package com.obletec.howler.lib;

import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obletec.howler.util.PhoneNumberUtils;

public class PhoneNumberUtilsImpl implements PhoneNumberUtils {
    static final private String TAG = "PhoneNumberUtilsImpl";

    @Override
    public String parse(String phoneNumber, String country) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number;
        try {
            // country is the region used when the number has no leading plus sign.
            number = phoneNumberUtil.parse(phoneNumber, country);
        } catch (NumberParseException e) {
            Log.e(TAG, "Parse phone failed" + e);
            return null;
        }

        // For example, "(202) 555-0100" with "US" gives "1" + "2025550100" = "12025550100".
        return String.valueOf(number.getCountryCode()) + String.valueOf(number.getNationalNumber());
    }
}
