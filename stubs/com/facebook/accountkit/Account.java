/* Stand-in for Facebook Account Kit (a retired sign-in service that no registry serves): only what the
 * app's unused phone-login path names, so that it compiles. No sign-in happens through it. */
package com.facebook.accountkit;

public final class Account {
    private final String id;
    private final PhoneNumber phoneNumber;

    public Account(String id, PhoneNumber phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() { return id; }

    public PhoneNumber getPhoneNumber() { return phoneNumber; }
}
