/* Stand-in for Facebook Account Kit (a retired sign-in service that no registry serves): only what the
 * app's unused phone-login path names, so that it compiles. No sign-in happens through it. */
package com.facebook.accountkit;

public final class AccountKitError {
    private final String message;

    public AccountKitError(String message) { this.message = message; }

    public ErrorType getErrorType() { return new ErrorType(message); }

    public String getUserFacingMessage() { return message; }

    public static final class ErrorType {
        private final String message;

        ErrorType(String message) { this.message = message; }

        public String getMessage() { return message; }
    }
}
