/*
 * Lets a signed-in user send part of their balance to another account. onCreate reads the stored
 * username, fills the balance and registration indicator from the static state of SIPProvider, and
 * registers mMessageReceiver. That receiver refreshes the display on balance updates, clears the
 * form after a successful transfer and can prefill the target. onSubmit checks registration and
 * the form, then passes the billing addFundAPI URL, the stored username and password, the target
 * and the amount to RechargeHelper.transferBalance. The target can also be picked from the phone
 * book through onActivityResult, and the form is cleared on every pause.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.senatel.bbcall.R;
import com.elvalio.itelmobiledialer.customview.AvenirBoldTextView;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookFragmentActivity;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeHelper;
import com.elvalio.itelmobiledialer.util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class TransferCreditActivity extends Activity {
    private static final String TAG = "TransferCreditActivity";
    private String mUser;
    /**
     * Built once, when the activity object is constructed, from the billing URL that SIPProvider
     * holds at that moment, with the endpoint path and a trailing "?" for query parameters
     * appended.
     */
    private String mServeruri = SIPProvider.getStunInfo().billingUrl.toString() + "api/addFundAPI.jsp?";

    private EditText targetPin;
    private EditText amount;
    private EditText password;

    private TextView balanceView;
    private SharedPreferences preferences;
    /**
     * Request code that onActivityResult matches for the phone-book pick started by
     * onContactClick.
     */
    public static final int PHONEBOOK_REQUEST_FOR_CONTACT = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.senatel.bbcall.R.layout.activity_transfer_credit_new_resize);
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);

        // Empty string when no username is stored; it is read only in onCreate, so it stays the
        // user who was signed in when this screen opened.
        mUser = preferences.getString("username", "");
        init();

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Requests focus at once, then waits 500 ms on the view's handler before forcing the soft
     * keyboard open; nothing happens if targetPin is not bound yet.
     */
    private void openKeyboardForTargetPin() {
        if (targetPin != null) {
            targetPin.requestFocus();
            targetPin.postDelayed(new Runnable() {
                                      @Override
                                      public void run() {

                                          InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                                          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                                      }
                                  }, 500
            );
        }

    }

    private void init() {
        balanceView = (TextView) findViewById(com.senatel.bbcall.R.id.balance);
        targetPin = (EditText) findViewById(com.senatel.bbcall.R.id.target_pin);
        amount = (EditText) findViewById(com.senatel.bbcall.R.id.amount);
        password = (EditText) findViewById(com.senatel.bbcall.R.id.password);

        // The balance view and the info view both show the same formatted text.
        balanceView.setText(getBalance());
        ((AvenirBoldTextView) findViewById(R.id.info)).setText(getBalance());

        // The registration indicator is set once here; mMessageReceiver makes the same choice
        // again on each balance update.
        if (SIPProvider.registrationFlag)
            ((ImageView) findViewById(com.senatel.bbcall.R.id.registration_status)).setImageResource(com.senatel.bbcall.R.drawable.active);
        else
            ((ImageView) findViewById(com.senatel.bbcall.R.id.registration_status)).setImageResource(com.senatel.bbcall.R.drawable.inactive);
        Button button = (Button)findViewById(com.senatel.bbcall.R.id.send_button);
        button.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Avenir_Black.otf"));

    }

    /**
     * Formats SIPProvider.currentBalance as dollars with two decimals: "12.5" becomes "$12.50",
     * and "0.5" formats as ".50" under the "#.00" pattern, gets a leading zero and becomes
     * "$0.50". Text that does not parse, such as "n/a", is shown as "$n/a", and a null balance
     * gives an empty string.
     */
    private String getBalance() {
        String string = SIPProvider.currentBalance;
        if (string == null)
            return "";

        try {
            Double balance = Double.parseDouble(string);

            // Locale.US fixes the decimal separator to a period, which the leading-period check
            // below relies on.
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            formatter.applyPattern("#.00");
            string = formatter.format(balance);
            if (string.startsWith(".")) {
                string = "0" + string;
            }

            string = "$" + string;

        } catch (NumberFormatException e) {
            string = "$" + string;

        }


        return string;
    }

    public void onClick(View view) {
        onBackPressed();
    }

    /**
     * When hosted inside a RootActivity, asks that parent to switch to the dial pad; with no
     * parent it falls back to back navigation.
     */
    private void switchToDialPad() {
        RootActivity ra = (RootActivity) getParent();

        if (ra != null)
            ra.switchToDialPad();
        else {
            onBackPressed();
        }
    }

    public void onAddCreditClick(View view) {
        startActivity(new Intent(this,RechargeOptionMoreActivity.class));
    }

    /**
     * Registration state is the connectivity test here, as it is in onSubmit.
     */
    public void onHistoryClick(View view) {
        boolean isConnected = SIPProvider.registrationFlag;
        if (!isConnected) {
            Util.showNoInternetDialog(this);
            return;
        }
        startActivity(new Intent(this,RechargeReportActivity.class));
    }

    /**
     * The for_number_pickup extra asks the phone book for a number, and the chosen number comes
     * back through onActivityResult.
     */
    public void onContactClick(View view) {
        Intent intent = new Intent(this, PhoneBookFragmentActivity.class);
        intent.putExtra("for_number_pickup",true);
        startActivityForResult(intent,PHONEBOOK_REQUEST_FOR_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("jordan-contact-pick","TransferCreditActivity onActivityResult ");
        switch(requestCode)
        {
            case PHONEBOOK_REQUEST_FOR_CONTACT:
                Log.i("jordan-contact-pick","requestCode == PHONEBOOK_REQUEST_FOR_CONTACT ");
                if(resultCode == RESULT_OK)
                {
                    // Results other than RESULT_OK leave the target unchanged, and a returned
                    // intent without "result" shows a toast instead.
                    String number = data.getStringExtra("result");
                    Log.d(TAG, "onActivityResult: "+number);
                    if(number != null) {
                        targetPin.setText(number);
                    }else {
                        Toast.makeText(this,com.senatel.bbcall.R.string.no_number_found,Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                // Keys are checked in this order, and an intent carrying several is handled only
                // for the first match: balance update, then successful_transfer, then
                // transfer_credit_number.
                if(extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
                {
                    balanceView.setText(getBalance());
                    ((AvenirBoldTextView) findViewById(R.id.info)).setText(getBalance());

                    if (SIPProvider.registrationFlag)
                        ((ImageView) findViewById(com.senatel.bbcall.R.id.registration_status)).setImageResource(com.senatel.bbcall.R.drawable.active);
                    else
                        ((ImageView) findViewById(com.senatel.bbcall.R.id.registration_status)).setImageResource(com.senatel.bbcall.R.drawable.inactive);


    }
                else if(extras.containsKey("successful_transfer"))
                {
                    resetEditTexts();
                }
                else if(extras.containsKey("transfer_credit_number"))
                {
                    targetPin.setText(extras.getString("transfer_credit_number"));
                    // Places the cursor after the inserted number.
                    targetPin.setSelection(targetPin.length());
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears target, amount and password whenever the screen leaves the foreground, including
        // when the phone-book picker opens; onActivityResult then fills in the target.
        resetEditTexts();
        Log.i(TAG,"onPause TransferCreditActivity");
    }

    /**
     * Reads the data1 column of the first row at the given content URI; any exception, such as an
     * empty cursor, is printed and yields an empty string.
     */
    private String contactPicked(Intent data) {
        try {
            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();

            // retrieve the phone number
            int columnIndex = cursor.getColumnIndex("data1");
            cursor.getColumnIndex("display_name");
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return "";

        }
    }

    /**
     * Checks run in order: registration, then that target and amount are non-empty, then that the
     * amount is not the text "0"; each failure shows a message and returns.
     */
    public void onSubmit(View view) {
        boolean isConnected = SIPProvider.registrationFlag;

        if (!isConnected) {
            Util.showNoInternetDialog(this);
            return;
        }

        // Every '@' in the target becomes '_', so "bob@host" is sent as "bob_host".
        String targetpin = targetPin.getText().toString().replace("@", "_");
        String amount1 = amount.getText().toString();

        // The password sent is the one stored at sign-in, read again on each submit.
        String pass = preferences.getString("password", "");
        if (targetpin.length() == 0 || amount1.length() == 0) {

            Toast.makeText(this, getString(com.senatel.bbcall.R.string.fill_out_all_info), Toast.LENGTH_SHORT).show();
            return;
        }
        if(amount1.equalsIgnoreCase("0"))
        {
            Toast.makeText(this, getString(com.senatel.bbcall.R.string.amount_must_be_greater_than_zero), Toast.LENGTH_SHORT).show();
            return;
        }

        new RechargeHelper(this).transferBalance(mServeruri, mUser, pass, targetpin, amount1);

    }

    private void resetEditTexts() {
        targetPin.setText("");
        amount.setText("");
        password.setText("");

    }

    /**
     * Converts the screen height to dp before comparing it with 592: 1920 px at density 3.0 is 640
     * dp and keeps the panel, while 1600 px at 3.0 is about 533 dp and hides it.
     */
    protected void onShowKeyboard() {
        Log.i(TAG, "onShowKeyboard");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        Log.i(TAG, "height " + height);
        Log.i(TAG, "width " + width);

        float dpHeight = metrics.heightPixels / metrics.density;
        float dpWidth = metrics.widthPixels / metrics.density;

        Log.i(TAG, "dpHeight " + dpHeight);
        Log.i(TAG, "dpWidth " + dpWidth);
        // Hide the balance panel on short screens to make room for the keyboard
        if (dpHeight < 592){
            findViewById(com.senatel.bbcall.R.id.credity_display_layout).setVisibility(View.GONE);
        }

    }

    /**
     * Restores the balance panel every time, whether or not onShowKeyboard hid it.
     */
    protected void onHideKeyboard() {
        Log.i(TAG, "onHideKeyboard");
        findViewById(com.senatel.bbcall.R.id.credity_display_layout).setVisibility(View.VISIBLE);

    }

}
