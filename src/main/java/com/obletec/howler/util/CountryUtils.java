/*
 * Builds Country records from libphonenumber's region data and Java locales, and parses phone
 * numbers against a chosen country. Each Country carries an English display name, the numeric
 * calling code as a string and the uppercase region code that libphonenumber expects. It can be
 * built from a region, a calling code or the SIM card.
 */
package com.obletec.howler.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CountryUtils {

    private static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static List<Country> getCountryList() {
        // There is one entry per supported region, sorted by English name, so regions that share a
        // calling code such as 1 each appear separately.
        Set<String> regions = phoneNumberUtil.getSupportedRegions();
        List<Country> countryList = new ArrayList<Country>(regions.size());

        for (String region : regions) {
            Country country = getCountryByRegion(region);

            countryList.add(country);
        }

        // sort
        Collections.sort(countryList,
                (lhs, rhs) -> lhs.name.compareTo(rhs.name));

        return countryList;
    }

    /**
     * 根据Region获取国家信息
     *
     * @param region 国家Region
     * @return 国家
     */
    public static Country getCountryByRegion(String region) {

        // An empty language with the region as the country gives a locale used only to look up the
        // country's English name.
        Locale locale = new Locale("", region);

        Country country = new Country();
        country.name = locale.getDisplayCountry(Locale.ENGLISH);
        country.countryCode = Integer.toString(phoneNumberUtil.getCountryCodeForRegion(region));
        country.region = region;

        return country;
    }

    public static Country getCountryByCountryCode(int countryCode) {
        // When several regions share a code, libphonenumber returns its main region, so 1 maps to
        // US.
        String region = phoneNumberUtil.getRegionCodeForCountryCode(countryCode);
        Locale locale = new Locale("", region);

        Country country = new Country();
        country.name = locale.getDisplayCountry(Locale.ENGLISH);
        country.countryCode = String.valueOf(countryCode);
        country.region = region;

        return country;
    }

    /**
     * 当前SIM卡的国家
     *
     * @param context 上下文
     * @return 当前Country
     */
    public static Country getCurrentSIMCountry(Context context) {

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context
                .TELEPHONY_SERVICE);
        // The SIM reports a lowercase ISO code such as "gb", which is uppercased to "GB" to match
        // libphonenumber's region codes.
        String region = manager.getSimCountryIso().toUpperCase(Locale.ENGLISH);

        return CountryUtils.getCountryByRegion(region);
    }

    /**
     * 格式化手机号码
     *
     * @param phone 手机号码
     * @param selectedCountry 手机号码所属国家
     * @return 手机号码对象
     * @throws NumberParseException 手机号码错误或不存在
     */
    public static Phonenumber.PhoneNumber getFormattedPhone(String phone, Country selectedCountry) throws NumberParseException {
        // The region only decides how numbers without a leading + are read; the result is a parsed
        // number object, not a formatted string.
        return phoneNumberUtil.parse(phone, selectedCountry.region);
    }
}
