/*
 * Entry screen for signing up. Two buttons open SignupActivity or SignupLoginActivity and close
 * this screen. startFacebookLoginActivity launches Account Kit phone verification.
 * onActivityResult saves the token or authorization code, shows a wait dialog, and starts the
 * server signup through FacebookSignUpAsyncTask or a "signup_facebook" broadcast. While resumed,
 * mMessageReceiver waits on the signupintent action. On "pin_received" it closes the dialog,
 * requests SIP registration and finishes; on "facebook_failed" it shows the failure text.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.ButtonType;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.facebook.accountkit.ui.TextPosition;
import com.facebook.appevents.AppEventsLogger;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.senatel.bbcall.R;

public class SignupFanyTelActivity extends Activity {

    private static final String TAG = "SignupFanyTelActivity";
    private SharedPreferences pref;
    /**
     * This is fixed to true, so the builder always asks for PHONE login, never EMAIL.
     */
    private static final boolean SIGN_UP_FACEBOOK_HTTP = true;
    /**
     * onActivityResult checks this code to ignore results of any other request.
     */
    private static final int REQUEST_CODE_FACEBOOK_ACTIVITY = 101;
    /**
     * Set true in onResume and false in onPause. hideProgressDialog does nothing while it is
     * false.
     */
    private boolean isActivityRunning = false;
    private TextView termsTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_activity_main);

        pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        Button signupButton = (Button) findViewById(R.id.signup);

        Typeface typeface = Typeface.createFromAsset(getAssets(),  "fonts/Avenir_Light.otf");
        signupButton.setTypeface(typeface);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignupFanyTelActivity.this, SignupActivity.class));
                // Finishing here means that going back from the next screen does not return to
                // this one.
                SignupFanyTelActivity.this.finish();
            }
        });


        Button loginButton = (Button) findViewById(R.id.login_button);

        typeface = Typeface.createFromAsset(getAssets(),  "fonts/Avenir_Light.otf");
        loginButton.setTypeface(typeface);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignupFanyTelActivity.this, SignupLoginActivity.class));
                SignupFanyTelActivity.this.finish();
            }
        });

        termsTextView = (TextView) findViewById(R.id.terms_text);

        // Html.fromHtml turns the anchor into a link span. The movement method on the next line is
        // what makes that link react to taps.
        termsTextView.setText(Html.fromHtml(getResources().getString(R.string.agree_terms) + " <a href=\"https://dialer.example/terms-privacy-policy/\" >" + getResources().getString(R.string.terms_of_service) + "</a> "));
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setLinkTextColor(Color.parseColor("#ffffff"));
    }

    public void startFacebookLoginActivity()
    {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        // Asks for PHONE login with a TOKEN response, so the access-token branch in
        // onActivityResult is the expected one.
        final AccountKitConfiguration.AccountKitConfigurationBuilder builder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        SIGN_UP_FACEBOOK_HTTP? LoginType.PHONE: LoginType.EMAIL,
                        AccountKitActivity.ResponseType.TOKEN);

        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();

        // Only an absent SIM changes the setup: the form is pre-filled with the fixed country code
        // and an empty national number. Any other SIM state leaves the number to Account Kit.
        switch (simState) {
            case (TelephonyManager.SIM_STATE_ABSENT):
                Log.d(TAG, "onCreate: has sim no");
                PhoneNumber phoneNumber = new PhoneNumber("961", "", null);
                builder.setInitialPhoneNumber(phoneNumber);

                break;
            default:
                Log.d(TAG, "onCreate: has sim yes");
                break;
        }

        new MyAdvancedUIManager(ButtonType.CONFIRM, ButtonType.NEXT,
                LoginType.PHONE, TextPosition.BELOW_BODY, R.style.AppLoginTheme);
        final SkinManager skinManager = new SkinManager(SkinManager.Skin.CLASSIC,
                getResources().getColor(R.color.colorPrimaryDark),
                R.drawable.signup_bg, SkinManager.Tint.BLACK, 5.0);

        skinManager.setThemeId(R.style.AppLoginTheme);
        // The same country code as the pre-filled number above.
        builder.setDefaultCountryCode("961");

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, builder.build());
        startActivityForResult(intent, REQUEST_CODE_FACEBOOK_ACTIVITY);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result Intent, or a result for any other request code, is ignored.
        if (data == null || requestCode != REQUEST_CODE_FACEBOOK_ACTIVITY) {
            return;
        }

        final AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
        String toastMessage;
        // An error shows Account Kit's message. A cancel does nothing, leaving the screen
        // unchanged.
        if (loginResult.getError() != null) {
            Toast.makeText(this, loginResult.getError().getErrorType().getMessage(), Toast.LENGTH_SHORT).show();
        } else if (loginResult.wasCancelled()) {

        } else {
            if (loginResult.getAccessToken() != null) {
                final String userId = loginResult.getAccessToken().getAccountId();
                Log.v("DevUser", "Access Token received");
                String accessToken = loginResult.getAccessToken().getToken();
                // update shared preference
                pref.edit().putString("facebook_access_token", accessToken).commit();

                // The token has already been committed synchronously before this lookup. The
                // callback then reads the verified phone number from the account.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        String accountId = account.getId();
                        Log.d(TAG, "onSuccess: " + account.getPhoneNumber().getPhoneNumber());
                        // save country code in pref
                        pref.edit().putString("signup_country_code", account.getPhoneNumber().getCountryCode()).commit();
                        // The country code and national number are joined, then every non-digit is
                        // stripped. For example, "1" and "555-0100" become "15550100", which is
                        // stored as both username and phone and given to the sign-up task.
                        String username = account.getPhoneNumber().getCountryCode() + account.getPhoneNumber().getPhoneNumber();
                        Log.d(TAG, "onSuccess: username = " + username);
                        pref.edit().putString("username", username.replaceAll("\\D", "")).
                                putString("phone", username.replaceAll("\\D", "")).
                                commit();
                        // The dialog stays up until mMessageReceiver gets "pin_received" or
                        // "facebook_failed".
                        showProgressDialog(getString(R.string.please_wait));

                        // Runs on the thread pool executor, so the task does not queue behind
                        // other AsyncTasks on the serial executor.
                        new FacebookSignUpAsyncTask(username.replaceAll("\\D", ""),
                                SignupFanyTelActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The event is logged right after the task starts, before any server
                        // reply.
                        facebookEventRegistration();
                    }

                    @Override
                    public void onError(AccountKitError accountKitError) {
                        // Only logged. On this path the wait dialog was never shown, so there is
                        // nothing to close.
                        Log.d(TAG, "onError: " + accountKitError.getUserFacingMessage());
                    }
                });
            } else {
                toastMessage = String.format(
                        "Success:%s...",
                        loginResult.getAuthorizationCode());
                String authorizationCode = loginResult.getAuthorizationCode();
                Log.v("DevUser", "Authorization Code received");
                // Authorization-code path: there is no local account lookup. The dialer is sent
                // requesttype "signup_facebook" by local broadcast instead.
                pref.edit().putString("facebook_authorization_code", authorizationCode).commit();
                showProgressDialog(getString(R.string.please_wait));

                sendIntentMessageToDialer("requesttype", "signup_facebook");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With the receiver removed, signup broadcasts sent while this screen is paused are not
        // handled.
        isActivityRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityRunning = true;
        // The receiver is registered only while the screen is resumed, and this call pairs with
        // the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
    }

    @Override
    protected void onDestroy() {

        // Dismisses the dialog directly here, because hideProgressDialog's isActivityRunning check
        // is already false after onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        if (pD != null) {
            pD.dismiss();
            pD = null;
        }

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Created through showDialog(EXIT). The yes label sits on the negative button, which
            // calls exit; the no button only closes the dialog.
            case EXIT:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title).setNegativeButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                }).setPositiveButton(R.string.no_button, null);
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Logs "Registration Successful" with the username read back from the preferences that
     * onSuccess has just committed.
     */
    private void facebookEventRegistration()
    {
        Log.i(TAG, " facebookEventRegistration ++");

        final AppEventsLogger facebookEventLogger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("userName", pref.getString("username", ""));
        facebookEventLogger.logEvent("Registration Successful", params);

        Log.i(TAG, " facebookEventRegistration --");
    }

    private void sendIntentMessageToDialer(String key, String value)
    {
        // Sent on the dialer GUI action. This screen listens separately, on the signupintent
        // action, in mMessageReceiver.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
    /*
     * Receives signup progress broadcasts while the activity is resumed.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
                Bundle extra = intent.getExtras();

                if (extra != null)
                {
                    // The two checks are independent, so a broadcast with either the pin result or
                    // a facebook_failed text is acted on.
                    if ("pin_received".equalsIgnoreCase(extra.getString("requesttype"))) {
                        hideProgressDialog();
                        restartSipRegistration();
                        // Signup is complete at this point: the dialog is closed, SIP registration
                        // is requested, and the screen closes.
                        finish();
                    }
                    if (extra.containsKey("facebook_failed"))
                    {
                        String text = extra.getString("facebook_failed");
                        hideProgressDialog();
                        Toast.makeText(SignupFanyTelActivity.this, text, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    };

    // ===================== Alert Progress Dialog ===========================
    private static final int EXIT = 3;
    /**
     * Used by showProgressDialog, hideProgressDialog and onDestroy; null means no dialog is open.
     */
    private ProgressDialog pD;

    private void hideProgressDialog() {
        // While paused, the dialog and pD are kept, so onDestroy can still dismiss them.
        if (!isActivityRunning) {
            return;
        }
        if (pD != null) {
            pD.dismiss();
            pD = null;
        }
    }

    private void showProgressDialog(String message) {
        pD = ProgressDialog.show(this, "", message, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the exit dialog instead of leaving the screen. The method returns false for
        // every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(EXIT);
        }
        return false;
    }

    /**
     * Sends the "start_registration" extra, with an empty value, on the dialer GUI action.
     */
    private synchronized void restartSipRegistration() {
        Intent okintent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        okintent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(SignupFanyTelActivity.this).sendBroadcast(okintent);

    }

    private void exit() {

        // Broadcasts an "exit" extra on the "splash_intent" action, then finishes this screen.
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(SignupFanyTelActivity.this).sendBroadcast(intent);

        SignupFanyTelActivity.this.finish();
    }
}
