/* Stand-in for Facebook Account Kit (a retired sign-in service that no registry serves): only what the
 * app's unused phone-login path names, so that it compiles. No sign-in happens through it. */
package com.facebook.accountkit;

public final class AccountKit {
    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        callback.onError(new AccountKitError("Account Kit is not available"));
    }
}
