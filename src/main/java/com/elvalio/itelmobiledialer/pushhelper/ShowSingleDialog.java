/*
 * Shows a brand-specific, cancelable dialog when PushStaticData.shouldShowPushNotificationPopup
 * approves. Its header, body and button label come from the DeviceMessages entry keyed by the
 * upper-cased Build.BRAND. Pressing the button clears key_is_first_run_protected in the
 * "MobileDialer" preferences. It then opens the package and activity named in that entry.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.senatel.bbcall.R;

public class ShowSingleDialog {

    public ShowSingleDialog(){

    }

    public void showSinglePopup(Context context) {
        String deviceName = Build.MODEL;
        // Upper-casing makes the map key independent of how the brand is cased, e.g. a brand
        // reported as "xiaomi" looks up "XIAOMI".
        String mobileType = Build.BRAND.toUpperCase();
        Log.e("push: ", "device name: " + deviceName + " brand" + mobileType);
        if (PushStaticData.shouldShowPushNotificationPopup(context)) {
            showPopUp(context, mobileType);
        }
    }

    private void showPopUp(final Context context, String mobileType) {
        // Assumes the map holds an entry for mobileType, since its getters are called directly on
        // the result below.
        final DeviceMessages deviceMessages = PushStaticData.mapDeviceMessages.get(mobileType);
        Log.e("push"," mobile type: "+mobileType);
        AlertDialog.Builder myAlertBuilder =
                new AlertDialog.Builder(context);
        myAlertBuilder.setIcon(
                android.R.drawable.ic_dialog_alert);
        myAlertBuilder.setTitle(
                deviceMessages.getDeviceHeader());
        // The body is a format string that receives the app name, e.g. a body "Allow %s to start"
        // becomes "Allow " followed by the app name and " to start".
        myAlertBuilder.setMessage(String.format(deviceMessages.getMessagebody(), context.getString(R.string.app_name)));
        myAlertBuilder.setPositiveButton(deviceMessages.getAppTypeName(),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is cleared with a synchronous commit before leaving for another
                        // app's screen. A dismissed dialog leaves it untouched.
                        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                                .edit().putBoolean("key_is_first_run_protected", false).commit();
                        moveToActivity(context, deviceMessages);
                    }
                });
        // Back press or an outside tap dismisses the dialog without changing preferences or
        // launching anything.
        myAlertBuilder.setCancelable(true);
        myAlertBuilder.show();
    }


    private void moveToActivity(Context context, DeviceMessages deviceMessage) {

        String deviceName = Build.MODEL;
        try {
            Intent intent = new Intent();
            // An explicit component needs no intent filter; if the target is not installed,
            // ActivityNotFoundException is caught and only printed.
            intent.setComponent(new ComponentName(
                    deviceMessage.getPackageName(),
                    deviceMessage.getActvityName()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
