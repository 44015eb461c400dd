/*
 * Signs a user in with a username and password by handing them to the SIP layer and waiting for
 * its answer over a local broadcast. onOk stores the entered credentials in the "MobileDialer"
 * preferences, broadcasts a start_registration request and shows a progress dialog.
 * mMessageReceiver then watches status updates: a registered status finishes the screen with
 * RESULT_OK, and an invalid-login status clears the credentials and broadcasts stop_registration.
 * The receiver and onPause share getSwitchResponse, so pausing before any status arrives blanks
 * the saved credentials. The back key asks for confirmation before broadcasting an exit request.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.Util;
import com.senatel.bbcall.R;

public class SignupLoginActivity extends Activity {
    private static final String TAG = SignupLoginActivity.class.getSimpleName();
    private EditText userNameTextView;
    private EditText passwordTextView;
    private static final int EXIT = 3;
    private ProgressDialog pD;
    /**
     * Starts true, so showProgressDialog does nothing before the first onResume; onResume and
     * onPause flip it.
     */
    private boolean isPaused = true;
    private SharedPreferences preferences;
    /**
     * Set to true by mMessageReceiver as soon as any display-status update arrives, and reset to
     * false in onCreate and on every sign-in attempt; onPause reads it to decide whether the
     * stored credentials survive.
     */
    private boolean getSwitchResponse = false;
    /**
     * Makes repeated invalid-login broadcasts for one attempt produce a single alert, credential
     * wipe and stop request; onOk resets it for the next attempt.
     */
    private boolean is_message_shown = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_fanytel_login);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Avenir_Light.otf"));

        Button btn = (Button) findViewById(R.id.signin_button);
        btn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Avenir_Black.otf"));


        userNameTextView = (EditText) findViewById(R.id.username);
        passwordTextView = (EditText) findViewById(R.id.password);
        getSwitchResponse = false;

        // Registered here and removed only in onDestroy, so status broadcasts still reach the
        // receiver while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));


    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;


    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Credentials are kept only once the switch has answered the registration attempt
        if (!getSwitchResponse) {
            Log.i("jordan-test", "make credentials empty");
            preferences.edit().putString("username", "").putString("password", "").commit();
        } else {
            Log.i("jordan-test", "make credentials not empty");

        }

    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Click handler for the sign-in button; it stops early with a dialog when there is no
     * connection, then with a toast when either field is empty, in that order.
     */
    public void onOk(View view) {

        if (!Util.hasConnection(this)) {
            Util.showNoInternetDialog(this);
            return;
        }


        String userName = userNameTextView.getText().toString();
        String password = passwordTextView.getText().toString();

        if (userName.length() == 0 || password.length() == 0) {

            Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        // Saved with commit, which writes synchronously, before the registration broadcast below;
        // that broadcast carries no username or password itself, and phone is set to the
        // unknown-caller-id string.
        preferences.edit().putString("username", userName)
                .putString("password", password)
                .putString("phone", getString(R.string.unknown_callerid)).commit();

        // Resetting both flags makes the first status update of this attempt count afresh, so a
        // new invalid login can show its alert again.
        is_message_shown = false;
        getSwitchResponse = false;

        restartSipProvider();

        showProgressDialog();


    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                // Only display-status updates are handled; the message is compared
                // case-insensitively with the registered and invalid-login strings, and any other
                // status text only marks that the switch has answered.
                if(extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    getSwitchResponse = true;
                    String message = extras.getString("com.elvalio.itelmobiledialer.message.update_display_status");
                    if (message.equalsIgnoreCase(getResources().getString(R.string.registered))) {
                        hideProgressDialog();
                        // Clearing FIRST_RUN and persisting it as first_launch=false records that
                        // sign-in has completed once.
                        ITelMobileDialerGUI.FIRST_RUN = false;
                        preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.FIRST_RUN).commit();
                        finishActivity();
                    } else if (message.equalsIgnoreCase(getResources().getString(R.string.invalid_login))) {

                        getSwitchResponse = true;
                        if(!is_message_shown) {
                            is_message_shown = true;
                            hideProgressDialog();

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignupLoginActivity.this);
                            alertDialog
                                    .setMessage("Invalid Login. Please try again.")
                                    .setCancelable(false)
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                            preferences.edit().putString("username", "")
                                    .putString("password", "").commit();

                            // Broadcasts stop_registration only after the stored username and
                            // password have been blanked.
                            stopSIPRegistration();
                        }
                    }
                }
            }
        }
    };

    /**
     * Does nothing when no dialog is showing; nulling pD keeps a second call from dismissing the
     * same dialog again.
     */
    private void hideProgressDialog(){
        if (pD != null) {
            pD.dismiss();
            pD = null;
        }
    }

    /**
     * Skips the dialog while isPaused is true, which holds until the first onResume and again
     * after each onPause.
     */
    private void showProgressDialog(){
        if (!isPaused) {
            pD = ProgressDialog.show(this, "",
                    getString(R.string.please_wait), true);
        }
    }



    public void onBack(View view) {
        if(view.getId() == R.id.back_button){
            startActivity(new Intent(this, GoogleSignInActivity.class));
            finish();
        }

    }

    /**
     * The presence of the start_registration extra on the dialer GUI action is the request; its
     * empty value carries nothing, and synchronized makes it wait on the same lock as
     * stopSIPRegistration.
     */
    private synchronized void restartSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    private synchronized void stopSIPRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("stop_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }




    /**
     * The back key opens the EXIT confirmation; showDialog builds it through onCreateDialog on
     * first use and reuses the same dialog afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showDialog(EXIT);
        }

        return false;
    }



    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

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

    /**
     * Broadcasts the exit extra on the "splash_intent" action, then finishes this activity.
     */
    private void exit() {

        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();


    }

    /**
     * RESULT_OK tells a caller that started this activity for a result that sign-in succeeded.
     */
    private void finishActivity(){
        setResult(RESULT_OK);
        finish();
    }

}
