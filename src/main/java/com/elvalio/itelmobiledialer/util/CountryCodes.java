package com.elvalio.itelmobiledialer.util;

/**
 * Parallel country tables built from CountryInfoProvider: index i of each array is the same
 * country, in the provider's order. Dialing codes have no leading "+".
 */
public class CountryCodes {
    public static final String[] countryNames = CountryInfoProvider.countryNames.toArray(new String[0]);
    public static final String[] countryDialingCodes = new String[countryNames.length];
    public static final int[] countryFlags = new int[countryNames.length];

    static {
        for (int i = 0; i < countryNames.length; i++) {
            countryDialingCodes[i] = CountryInfoProvider.getCountry(i).dialingCode;
            countryFlags[i] = CountryInfoProvider.getCountry(i).flag;
        }
    }

    /** -1 when the name (exact, case included) is not in the table. */
    public static int getIndexOfArrayFromCountryName(String countryName) {
        return CountryInfoProvider.countryNames.indexOf(countryName);
    }

    /** The flag of the country the provider keeps for this code; 0 (no image) for an unknown code. */
    public static int getCountryFlagFromCountryDialingCode(String dialingCode) {
        Country country = CountryInfoProvider.countryDialingCodeToCountry.get(dialingCode);
        return country == null ? 0 : country.flag;
    }
}
