/*
 * Fetches the current Firebase Cloud Messaging registration token on the IntentService worker
 * thread and stores it under gcm_registration_id in the "MobileDialer" preferences. onHandleIntent
 * initializes Firebase and requests the token. The result arrives later in a completion listener,
 * which logs a failure or passes a non-null token to setTokenToPref. Exceptions from the request
 * and from inside the listener are caught and logged, so a failure leaves the stored token
 * unchanged.
 */
package com.elvalio.itelmobiledialer.pushhelper.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import timber.log.Timber;

public class FCMRegistrationIntentService extends IntentService {

    private static final String TAG = "FCM_PUSH";

    public FCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Initializing first ensures a default FirebaseApp exists in this process before
            // FirebaseMessaging.getInstance needs it.
            FirebaseApp.initializeApp(this);
            // The listener runs when the task completes, which can be after onHandleIntent has
            // returned, so its own try/catch is needed.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    if (!task.isSuccessful()) {
                        Timber.w(task.getException(), "Fetching FCM registration token failed");
                        return;
                    }

                    if (task.getResult() != null) {
                        String token = task.getResult();
                        Timber.i("FCM Registration Token: %s", token);
                        setTokenToPref(token);
                    }
                } catch (Exception ex) {
                    Timber.e(ex, "Failed");
                }

            });

        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);
        }
    }

    private void setTokenToPref(String token) {
        if (token != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
            // A missing key reads as "", so the first real token is always written; an unchanged
            // token causes no write, and apply saves asynchronously.
            if (!sharedPreferences.getString("gcm_registration_id", "").equals(token)) {
                sharedPreferences.edit().putString("gcm_registration_id", token).apply();
            }
        }
    }
}
