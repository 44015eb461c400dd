/*
 * Shows the signed-in account screen. It loads the stored username, password, name, email and
 * caller ID from the "MobileDialer" preferences into the views, and starts a background fetch of
 * profile data from the billing server. Saving commits name and email locally; if the caller ID
 * changed, it also sends unregister and start-registration broadcasts. Both profile tasks first
 * request a nonce, derive an MD5 password from it and then send the real request, and they write
 * preferences only when the final status code is 0. Logout asks for confirmation, sends an
 * unregister broadcast, and one second later wipes local data and returns to the sign-in screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.AvenirBoldTextView;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "UserActivity";
    private SharedPreferences preferences;
    private EditText fullNameEdit;
    private EditText emailEdit;
    private String mUserPIN;
    private String mUserPass;
    /**
     * Built when the activity object is constructed, before onCreate, from the STUN info's billing
     * URL with "profilePictureHandler.do?" appended; both profile AsyncTasks post to it.
     */
    private String serverUri = SIPProvider.getStunInfo().billingUrl.toString() + "profilePictureHandler.do?";
    private ImageView copyUsername;
    private ImageView copyPassword;
    /**
     * Set by the caller ID spinner listener on each selection; performSave compares it with the
     * stored "phone" value to decide whether to re-register.
     */
    private String selectedCallerID;
    private TextView logout;
    private ImageView ivLogOut;
    /**
     * Keeps the logout text and icon from stacking several confirmation dialogs; the dialog's
     * dismiss listener clears it again.
     */
    private boolean isDialogVisible;
    private Handler handler;
    private TextView username;
    private TextView password;
    private String mFullName;
    private String mEmailId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        setContentView(R.layout.activity_user_fanytel);
        // Preferences and the stored credentials must be read before initView, which fills the
        // edits, starts the profile fetch with mUserPIN and mUserPass, and builds the caller ID
        // list.
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        mUserPIN = preferences.getString("username", "");
        mUserPass = preferences.getString("password", "");
        // Bound to the main looper so the delayed logout runnable runs on the UI thread.
        handler = new Handler(getMainLooper());
        initView();
        initNavigation();
        username.setText(preferences.getString("username", ""));
        password.setText(preferences.getString("password", ""));
        // Listeners are attached only after initView, because initView is what assigns these view
        // fields.
        copyUsername.setOnClickListener(this);
        copyPassword.setOnClickListener(this);
        logout.setOnClickListener(this);
        ivLogOut.setOnClickListener(this);
    }

    private void initNavigation() {
        // Each of the three tiles opens its own screen; nothing is passed in the intents.
        findViewById(R.id.clBuyCredits).setOnClickListener(view -> startActivity(new Intent(UserActivity.this, InAppPurchaseActivity.class)));
        findViewById(R.id.clBalanceTransfer).setOnClickListener(view -> startActivity(new Intent(UserActivity.this, TransferCreditActivity.class)));
        findViewById(R.id.clTransactionHistory).setOnClickListener(view -> startActivity(new Intent(UserActivity.this, RechargeReportActivity.class)));
    }

    private void initView() {
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        logout = findViewById(R.id.logout);
        ivLogOut = findViewById(R.id.ivLogOut);
        copyUsername = findViewById(R.id.copy_user_name);
        copyPassword = findViewById(R.id.copy_password);
        fullNameEdit = findViewById(R.id.full_name);
        emailEdit = findViewById(R.id.email_edit);

        // Cached values are shown at once; fetchProfileInfo may overwrite them when the server
        // answers with status 0.
        fullNameEdit.setText(preferences.getString("full_name", ""));
        emailEdit.setText(preferences.getString("email_info", ""));
        fetchProfileInfo();

        AvenirBoldTextView balanceView = findViewById(R.id.info);
        balanceView.setText(getBalance());

        // The registration icon is set only here, from the static flag; onResume refreshes only
        // the balance.
        if (SIPProvider.registrationFlag) {
            ((ImageView) findViewById(R.id.registration_status)).setImageResource(R.drawable.active);
        } else {
            ((ImageView) findViewById(R.id.registration_status)).setImageResource(R.drawable.inactive);
        }

        List<String> callerIDSpinnerItems;

        // Spinner order is fixed: index 0 is the no-caller-ID label, index 1 the username, and
        // each DID from the database follows in cursor order, so two DIDs give four items.
        List<String> didList = getUserDIDList();
        Log.i(TAG, "didList size " + didList.size());
        callerIDSpinnerItems = new ArrayList<>();
        callerIDSpinnerItems.add(getString(R.string.no_caller_id));
        callerIDSpinnerItems.add(preferences.getString("username", ""));
        if (didList.size() > 0) {
            for (int i = 0; i < didList.size(); i++) {
                callerIDSpinnerItems.add(didList.get(i));
            }
        }

        String currentCallerID = preferences.getString("phone", "");
        Log.i(TAG, "currentCallerID = " + currentCallerID);
        // The stored form of "no caller ID" is the unknown_callerid string; it is mapped back to
        // the display label so indexOf can find it, and performSave does the reverse mapping.
        if (currentCallerID.equalsIgnoreCase(getString(R.string.unknown_callerid))) {
            currentCallerID = getString(R.string.no_caller_id);
        }
        int spinnerIndex = callerIDSpinnerItems.indexOf(currentCallerID);
        Log.i(TAG, "currentCallerID index = " + spinnerIndex);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, callerIDSpinnerItems);
        adapter.setDropDownViewResource(R.layout.spinner_item);

        Spinner sItemsCallerId = findViewById(R.id.callerid_spinner);
        sItemsCallerId.setAdapter(adapter);
        sItemsCallerId.setSelection(spinnerIndex);
        // The separate dropdown arrow view opens the spinner by simulating a click on it.
        findViewById(R.id.callerid_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sItemsCallerId.performClick();
            }
        });
        sItemsCallerId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the selected item rather than using position i; the value is the text
                // shown, which is also what gets stored as "phone".
                selectedCallerID = (String) sItemsCallerId.getSelectedItem();
                Log.i(TAG, "selected_caller_id " + selectedCallerID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // English only
        List<String> languageSpinnerItems = new ArrayList<>();
        // The language spinner has no selection listener, so its choice is never stored.
        languageSpinnerItems.add("English");
        ArrayAdapter<String> adapterLang = new ArrayAdapter<>(this, R.layout.spinner_item, languageSpinnerItems);
        adapterLang.setDropDownViewResource(R.layout.spinner_item);

        Spinner sItems = findViewById(R.id.language_spinner);
        sItems.setAdapter(adapterLang);
        findViewById(R.id.language_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sItems.performClick();
            }
        });

        // USD only
        List<String> currencySpinnerItems = new ArrayList<>();
        // As with language, there is no selection listener here; performSave ignores the currency.
        currencySpinnerItems.add("USD");
        ArrayAdapter<String> adapterCur = new ArrayAdapter<>(this, R.layout.spinner_item, currencySpinnerItems);
        adapterCur.setDropDownViewResource(R.layout.spinner_item);

        Spinner sItemsCur = findViewById(R.id.currency_spinner);
        sItemsCur.setAdapter(adapterCur);
        findViewById(R.id.currency_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sItemsCur.performClick();
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSave();
            }
        });
    }

    @Override
    protected void onResume() {
        // Refreshed on every resume so that returning from the purchase or transfer screens shows
        // the current SIPProvider.currentBalance.
        AvenirBoldTextView balanceView = findViewById(R.id.info);
        balanceView.setText(getBalance());
        super.onResume();
    }

    /**
     * Returns "" when no balance is known; otherwise formats it with two decimals and a "$"
     * prefix. For example, "5" gives "$5.00", and text that does not parse is returned as "$" plus
     * the raw string.
     */
    public static String getBalance() {
        String balStr = SIPProvider.currentBalance;
        String showPrefix = "$";
        if (balStr == null) {
            return "";
        }
        try {
            Double balance = Double.parseDouble(balStr);
            // Locale.US fixes the decimal separator to ".", which the leading-dot check below
            // relies on.
            DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            df.applyPattern("#.00");
            String modifiedBalance = df.format(balance);

            // Pattern "#.00" prints no integer digit below one, so 0.5 formats as ".50" and
            // becomes "0.50" here.
            if(modifiedBalance.startsWith(".")) {
                modifiedBalance = "0" + modifiedBalance;
            }

            return showPrefix + modifiedBalance;
        } catch (NumberFormatException e) {
            return showPrefix + balStr;
        }
    }

    /**
     * Takes column index 2 of each row returned by getUserDIDs; a null cursor yields an empty
     * list, and the cursor is closed after the loop.
     */
    private ArrayList<String> getUserDIDList() {
        ArrayList<String> didList = new ArrayList<>();
        Cursor c = DataHelper.getInstance(this).getUserDIDs();
        if (c != null) {
            while (c.moveToNext()) {
                String dids = c.getString(2);
                didList.add(dids);
            }
            c.close();
        }
        return didList;
    }

    private void performSave() {
        // Name and email are committed locally first, whatever the server later returns.
        preferences.edit().putString("full_name", fullNameEdit.getText().toString()).
                putString("email_info", emailEdit.getText().toString()).commit();

        Log.i(TAG , "selectedCallerID "+selectedCallerID);
        Log.i(TAG , "pref callerID "+preferences.getString("phone", ""));
        // The case-insensitive comparison is against the stored "phone" value; only a differing
        // selection triggers the store-and-re-register path.
        if (!selectedCallerID.equalsIgnoreCase(preferences.getString("phone", ""))) {
            Log.i(TAG , "Change caller ID ");
            if (selectedCallerID.equalsIgnoreCase(getString(R.string.no_caller_id))) {
                // The display label is stored as the unknown_callerid string, mirroring the
                // mapping in initView.
                selectedCallerID = getString(R.string.unknown_callerid);
            }
            // Written synchronously with commit before changeCallerID sends its broadcasts.
            preferences.edit().putString("phone", selectedCallerID).commit();
            changeCallerID();
            Toast.makeText(UserActivity.this, "Information updated", Toast.LENGTH_LONG).show();
        } else {
            Log.i(TAG , "No Change caller ID ");
        }

        mFullName = fullNameEdit.getText().toString();
        mEmailId = emailEdit.getText().toString();
        // The server update is sent only when both fields are non-empty; empty values were still
        // saved locally above.
        if (mFullName.length() > 0 && mEmailId.length() > 0 ) {
            new UpdateProfileInfo().execute();
        }
    }

    /**
     * The order is an unregister broadcast, clearing the static registration flag, then a
     * start-registration broadcast.
     */
    private void changeCallerID() {
        unregisterSipProvider();
        SIPProvider.registrationFlag = false;
        restartRegistration();
    }

    public void onCancel(View view) {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing view identity; the logout text and icon share the confirmation
        // path.
        if(v == copyUsername){
            copyText(username.getText().toString());
        }else if(v == copyPassword){
            copyText(password.getText().toString());
        }else if(v == logout){
            showLogOutConfirmationDialog();
        }else if(v == ivLogOut){
            showLogOutConfirmationDialog();
        }
    }
    private void copyText(String text){
        // Any exception from the clipboard is printed and the toast is skipped.
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text",text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showLogOutConfirmationDialog() {
        if (isDialogVisible) {
            return;
        }
        isDialogVisible = true;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the purchase confirmation layout, blanking its number field and setting the
        // logout title.
        dialog.setContentView(R.layout.buy_confirmation_dialog);
        ((TextView) dialog.findViewById(R.id.number)).setText("");
        ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.log_out_confirmation));
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout runs before dismiss; the dismiss then triggers the listener that clears
                // isDialogVisible.
                doLogOut();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isDialogVisible = false;
            }
        });
        dialog.show();
    }

    private void doLogOut() {
        unregisterSipProvider();
        // The rest of the cleanup runs 1000 ms after the unregister broadcast, on the main thread
        // through handler.
        handler.postDelayed(logoutRunnable, 1000);
    }

    private Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the database, blanks the stored credentials, sets the flags that bring back
            // the login and first-settings pages, and resets the package count.
            DataHelper.getInstance(UserActivity.this).clearAllData();
            preferences.
                    edit().
                    putString("username", "").
                    putString("password", "").
                    putBoolean("show_login_page", true).
                    putBoolean("first_in_settings", true).
                    commit();
            preferences.edit().putInt("active_package_count", 0).apply();
            stopSIPRegistration();
            // Called last, after the stop-registration broadcast, so the sign-in screen opens with
            // the credentials already cleared.
            exit();
        }
    };

    private void exit() {
        Intent logoutIntent = new Intent(this, GoogleSignInActivity.class);
        startActivity(logoutIntent);
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return to the account screens.
        finishAffinity();
    }

    private synchronized void stopSIPRegistration() {
        // The three broadcast helpers share one action on LocalBroadcastManager and differ only in
        // the extra key, whose value is empty.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("stop_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private synchronized void unregisterSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private synchronized void restartRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void fetchProfileInfo() {
        // Runs on the thread pool executor, so it does not queue behind tasks on AsyncTask's
        // serial executor; UpdateProfileInfo uses plain execute.
        new GetProfileInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateUI() {
        // Reads from preferences, so it must run after saveProfileInfo has copied the fetched
        // values there.
        fullNameEdit.setText(preferences.getString("full_name", ""));
        emailEdit.setText(preferences.getString("email_info", ""));
    }

    private void saveProfileInfo() {
        // Copies the name and email held in the static
        // ProfileDataResponseHandler.ProfileDataHolder fields into preferences.
        preferences.edit().putString("full_name", ProfileDataResponseHandler.ProfileDataHolder.fullName).
                putString("email_info", ProfileDataResponseHandler.ProfileDataHolder.email).commit();
    }
    private void saveProfileInfoFromInput() {
        // Stores the values captured in performSave, which were already committed there from the
        // same edit texts.
        preferences.edit().putString("full_name", mFullName).
                putString("email_info", mEmailId).commit();
    }

    /**
     * Sends the edited name and email in two requests: a nonce request, then an update signed with
     * an MD5 password built from the nonce, PIN and password.
     */
    private class UpdateProfileInfo extends AsyncTask<String, Void, Integer> {
        private String type = "getNonce";
        private String updateData = "1";

        public UpdateProfileInfo() {
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... params) {
            // Stays -1 if no nonce response arrives; it becomes the nonce request's status, then
            // the update's status once the update is sent.
            int statusCode = -1;
            try {
                // get nonce
                ProfileDataResponseHandler.ResponseHolder responseHolder = ProfileDataResponseHandler.getNonceHttpPost(serverUri, type, mUserPIN);
                if (responseHolder != null) {
                    statusCode = responseHolder.statusCode;
                    if(responseHolder.nonce != null) {
                        // get md5 password
                        String md5Pass = ProfileDataResponseHandler.createMD5Password(responseHolder.nonce, mUserPIN, mUserPass);
                        // send updated profile data
                        ProfileDataResponseHandler.ResponseHolder updateHolder = ProfileDataResponseHandler.updateProfileInfo(serverUri, updateData, mUserPIN, responseHolder.nonce, md5Pass,
                                mFullName, "",
                                mEmailId, "",
                                "", "");
                        Log.d(TAG, "Response code and nonce After final Request: " + updateHolder.statusCode + " and " + updateHolder.nonce);
                        statusCode = updateHolder.statusCode;
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged, and the last status code assigned is returned.
                Log.v(TAG, e.getMessage());
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only status 0 counts as success and stores the submitted values.
            if (result == 0) {
                saveProfileInfoFromInput();
            }
        }
    }

    /**
     * Same two-step nonce handshake as UpdateProfileInfo, but it asks for the profile with the
     * "getProfileInfo" request type.
     */
    private class GetProfileInfo extends AsyncTask<String, Void, Integer> {
        private String type = "getNonce";
        private String requesttype = "getProfileInfo";

        public GetProfileInfo() {
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... params) {
            int statusCode = -1;
            try {
                ProfileDataResponseHandler.ResponseHolder responseHolder = ProfileDataResponseHandler.getNonceHttpPost(serverUri, type, mUserPIN);
                if (responseHolder != null) {
                    Log.d(TAG, "Status Code at First Request:" + responseHolder.statusCode + " Nonce :" + responseHolder.nonce);
                    statusCode = responseHolder.statusCode;
                    if(responseHolder.nonce != null) {
                        String md5Pass = ProfileDataResponseHandler.createMD5Password(responseHolder.nonce, mUserPIN, mUserPass);
                        // Unlike updateProfileInfo and getNonceHttpPost, getProfileData takes
                        // serverUri as its last argument.
                        ProfileDataResponseHandler.ResponseHolder infoHolder = ProfileDataResponseHandler.getProfileData(requesttype, mUserPIN, responseHolder.nonce, md5Pass, serverUri);
                        statusCode = infoHolder.statusCode;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On status 0 the fetched values are saved first and then shown, because updateUI
            // reads from preferences.
            if (result == 0) {
                saveProfileInfo();
                updateUI();
            }
        }
    }
}
