/*
 * Callback contract for a verification step: success returns an encrypted password, a PIN and a
 * key, with an optional message; failure returns a message.
 */
package com.elvalio.itelmobiledialer.firebase;

public interface OnFirebaseVerifyListener
{
    void onVerifySuccess(String encryptedPassword, String pinNumber, String key);

    void onVerifySuccess(String encryptedPassword, String pinNumber, String key, String toastMessage);

    void onVerifyFailed(String message);
}
