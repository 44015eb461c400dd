/*
 * Entry screen that offers sign-in or sign-up. onClick sends the login button to
 * SignupLoginActivity and the signup button to GoogleSignInActivity, and in both cases finishes
 * itself so this screen is not left underneath. The back key opens a Yes/No exit dialog; Yes
 * broadcasts an exit request on "splash_intent" and then finishes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.senatel.bbcall.R;

public class SignupMainActivity extends Activity {
    private static final int EXIT = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_fanytel_main);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shared click handler, and ids other than the two buttons are ignored. setFlags replaces any
     * existing flags with NO_ANIMATION before addFlags adds NEW_TASK, so the sign-up intent
     * carries exactly those two.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_button) {
            startActivity(new Intent(this, SignupLoginActivity.class));
            finish();
        } else if (id == R.id.signup_button) {
            Intent intent = new Intent(this, GoogleSignInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap keyCharMap = KeyCharacterMap.load(event.getDeviceId());
        keyCharMap.getNumber(keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // showDialog creates the EXIT dialog through onCreateDialog once and then reuses it.
            showDialog(EXIT);
        }

        return false;

    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Only EXIT gets a dialog and other ids return null; the No button has a null listener, so
        // pressing it only dismisses the dialog.
        if (id == EXIT) {
            dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                    .setMessage(R.string.exit_confirmation)
                    .setTitle(R.string.exit_title).setPositiveButton
                            (R.string.yes_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            exit();
                                        }
                                    }
                            ).setNegativeButton(R.string.no_button, null)
                    .create();
        }

        return dialog;
    }

    private void exit() {

        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();


    }


}
