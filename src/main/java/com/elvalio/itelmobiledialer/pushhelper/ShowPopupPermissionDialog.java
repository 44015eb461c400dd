/*
 * Shows a non-cancelable alert that asks the user to allow pop-up windows, but only on device
 * models listed in PushStaticData.popupRequestList. The alert's single button opens the system
 * details page for this app, where the permission can be changed. showSinglePopup is the public
 * entry point. Matching is on the exact Build.MODEL string, so a model missing from the list gets
 * no dialog.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.senatel.bbcall.R;

public class ShowPopupPermissionDialog {



    public ShowPopupPermissionDialog() {

    }

    public void showSinglePopup(Context context) {
        String deviceName = Build.MODEL;
        Log.e("push: ", "device name: " + deviceName);
        // contains compares whole strings, so the model must appear in the list exactly as
        // Build.MODEL reports it.
        if (PushStaticData.popupRequestList.contains(deviceName)) {
            showPopUp(context);
        }
    }


    private void showPopUp(final Context context) {
        AlertDialog.Builder myAlertBuilder =
                new AlertDialog.Builder(context);
        myAlertBuilder.setIcon(
                android.R.drawable.ic_dialog_alert);
        myAlertBuilder.setTitle(
                context.getString(R.string.app_name));
        myAlertBuilder.setMessage(String.format("To enable bubble notification please select Other permissions->Display pop-up window "));

        myAlertBuilder.setPositiveButton(context.getString(R.string.settings),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme with this app's own package name makes the settings
                        // screen open on this app rather than a list of apps.
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                });
        // With no negative button and cancel disabled, back presses and outside taps do nothing,
        // so the user must choose Settings to leave the dialog.
        myAlertBuilder.setCancelable(false);
        myAlertBuilder.show();
    }


    private void moveToActivity(Context context, DeviceMessages deviceMessage) {

        String deviceName = Build.MODEL;

        try {
            Intent intent = new Intent();
            // Builds an explicit intent from the message's package and activity names; if that
            // component is absent, the ActivityNotFoundException is caught and printed so the
            // caller carries on.
            intent.setComponent(new ComponentName(
                    deviceMessage.getPackageName(),
                    deviceMessage.getActvityName()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }




}
