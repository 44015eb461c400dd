/* Stand-in for Facebook Account Kit (a retired sign-in service that no registry serves): only what the
 * app's unused phone-login path names, so that it compiles. No sign-in happens through it. */
package com.facebook.accountkit.ui;

import com.facebook.accountkit.PhoneNumber;

public final class AccountKitConfiguration implements java.io.Serializable {
    public static class AccountKitConfigurationBuilder {
        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) { }

        public AccountKitConfigurationBuilder setInitialPhoneNumber(PhoneNumber phoneNumber) { return this; }

        public AccountKitConfigurationBuilder setDefaultCountryCode(String countryCode) { return this; }

        public AccountKitConfiguration build() { return new AccountKitConfiguration(); }
    }
}
