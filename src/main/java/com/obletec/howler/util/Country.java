/*
 * Plain holder for one country: its English name, dialing code and region code.
 */
package com.obletec.howler.util;

public class Country {

    public String name;

    public String countryCode;

    public String region;
}
