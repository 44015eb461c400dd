/* Stand-in for Facebook Account Kit (a retired sign-in service that no registry serves): only what the
 * app's unused phone-login path names, so that it compiles. No sign-in happens through it. */
package com.facebook.accountkit;

public final class PhoneNumber implements java.io.Serializable {
    private final String countryCode;
    private final String phoneNumber;

    public PhoneNumber(String countryCode, String phoneNumber, String countryCodeIso) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() { return countryCode; }

    public String getPhoneNumber() { return phoneNumber; }
}
