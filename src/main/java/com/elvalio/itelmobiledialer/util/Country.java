package com.elvalio.itelmobiledialer.util;

/**
 * One row of CountryInfoProvider's table: display name, ISO code, dialing code (digits, no "+")
 * and the flag drawable id.
 */
public class Country {
    public final String name;
    public final String isoCode;
    public final String dialingCode;
    public final int flag;

    public Country(String name, String isoCode, String dialingCode, int flag) {
        this.name = name;
        this.isoCode = isoCode;
        this.dialingCode = dialingCode;
        this.flag = flag;
    }
}
