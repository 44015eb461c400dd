package com.elvalio.itelmobiledialer.firebase;

public interface OnFirebaseVerifyListener
{
    void onVerifySuccess(String number, String password, String key);

    void onVerifySuccess(String number, String password, String key, String toastMessage);

    void onVerifyFailed(String message);
}
