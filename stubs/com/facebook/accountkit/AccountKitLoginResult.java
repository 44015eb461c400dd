/* Stand-in for Facebook Account Kit (a retired sign-in service that no registry serves): only what the
 * app's unused phone-login path names, so that it compiles. No sign-in happens through it. */
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitLoginResult implements Parcelable {
    public AccountKitError getError() { return new AccountKitError("Account Kit is not available"); }

    public boolean wasCancelled() { return true; }

    public AccessToken getAccessToken() { return null; }

    public String getAuthorizationCode() { return null; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override public AccountKitLoginResult createFromParcel(Parcel in) { return new AccountKitLoginResult(); }

        @Override public AccountKitLoginResult[] newArray(int size) { return new AccountKitLoginResult[size]; }
    };

    public static final class AccessToken {
        public String getAccountId() { return null; }

        public String getToken() { return null; }
    }
}
