/*
 * Receives the SMS Retriever broadcast for an incoming verification message. On success it
 * launches the consent prompt from the app's current activity with the signup request code, so the
 * user's choice comes back to that activity's onActivityResult. Timeout, error and any other
 * status are only logged.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.elvalio.itelmobiledialer.util.MyApplication;

public class SmsVerificationReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsVerificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // Missing extras and a missing status both end up as null and are handled by the
            // single branch below.
            Status status = (Status) (extras != null ? extras.get(SmsRetriever.EXTRA_STATUS) : null);

            if (status == null) {
                Log.d(TAG, "Status is null or extras are null");
            } else {
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        Log.d(TAG, "CommonStatusCodes.SUCCESS: got sms. asking for consent");

                        // Let the user consent to sharing the message from the current activity
                        try {
                            // MyApplication supplies the activity that opens the prompt.
                            // REQUEST_SMS_CONSENT lets SignupActivity tell this result apart. Any
                            // exception, for example a null current activity or a failed launch,
                            // is caught and logged, so the receiver returns normally without a
                            // prompt.
                            Intent contentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                            if (contentIntent != null) {
                                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                                myApplication.getCurrentActivity().startActivityForResult(contentIntent, SignupActivity.REQUEST_SMS_CONSENT);
                            } else {
                                Log.w(TAG, "contentIntent is null");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // The retriever stopped waiting without receiving a matching message, so no
                    // prompt is started.
                    case CommonStatusCodes.TIMEOUT:
                        Log.d(TAG, "CommonStatusCodes.TIMEOUT: \uD83D\uDE12");
                        break;
                    case CommonStatusCodes.ERROR:
                        Log.d(TAG, "CommonStatusCodes.ERROR: \uD83D\uDE12");
                        break;
                    default:
                        Log.d(TAG, "Unhandled status code: " + status.getStatusCode());
                }
            }
        }
    }

}
