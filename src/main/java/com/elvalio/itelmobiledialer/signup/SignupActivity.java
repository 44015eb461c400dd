/*
 * Runs a two-step phone sign-up against the billing server. onSendCode stores the digits of the
 * number and requests a code; onVerify sends that stored number with the code. The code can also
 * arrive through the SMS consent result, which fills the code field. Both requests run on ApiTask
 * off the main thread, and onReply handles the JSON on the main thread. On a successful verify it
 * saves the credentials, asks for registration and moves to the start-up screen.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Phone sign-up: the billing server sends a code by SMS to the number; the code, typed or taken from
 * the SMS the user lets the app read (SmsVerificationReceiver, request code 2), gets the credentials.
 */
public class SignupActivity extends Activity
{
    static final int REQUEST_SMS_CONSENT = 2;
    private SharedPreferences pref;
    private EditText phoneView;
    private EditText codeView;
    /**
     * Set only by onSendCode and reused by onVerify, so verifying before sending a code sends an
     * empty mobile.
     */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_phone);
        pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        phoneView = (EditText) findViewById(R.id.phone_number);
        codeView = (EditText) findViewById(R.id.verification_code);
    }

    public void onSendCode(View view)
    {
        // Keeps digits only, so "+1 (555) 123" becomes "1555123".
        phone = phoneView.getText().toString().replaceAll("\\D", "");
        // The null sender means an SMS from any number may be offered to the user; the result
        // comes back through onActivityResult.
        SmsRetriever.getClient(this).startSmsUserConsent(null);
        new ApiTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "api/signupWithPhone.jsp?mobile=" + phone);
    }

    public void onVerify(View view)
    {
        new ApiTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "api/verifySignupCode.jsp?mobile=" + phone
                + "&code=" + codeView.getText().toString().replaceAll("\\D", ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SMS_CONSENT && resultCode == RESULT_OK && data != null)
        {
            // Takes the first standalone run of 4 to 8 digits, so "Your code is 123456." yields
            // "123456". A missing message becomes the text "null" through String.valueOf, which
            // does not match.
            Matcher m = Pattern.compile("\\b\\d{4,8}\\b").matcher(String.valueOf(data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)));
            if (m.find())
            {
                codeView.setText(m.group());
            }
        }
    }

    private void onReply(boolean verify, JSONObject reply)
    {
        // Success needs statusCode "0". A null reply (any request or parse error) or a missing key
        // (optString gives "") counts as failure. The verify flag picks which failure message is
        // shown.
        if (reply == null || !"0".equals(reply.optString("statusCode")))
        {
            Toast.makeText(this, verify ? R.string.wrong_code : R.string.signup_failed, Toast.LENGTH_SHORT).show();
        }
        else if (!verify)
        {
            Toast.makeText(this, R.string.code_sent, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // commit() writes synchronously, so the credentials and phone are stored before the
            // broadcast and the new activity start below.
            pref.edit().putString("username", reply.optString("pinNumber"))
                    .putString("password", reply.optString("password"))
                    .putString("phone", phone).commit();
            Toast.makeText(this, R.string.signup_successful, Toast.LENGTH_SHORT).show();
            // The empty start_registration extra works as a flag carried on the local broadcast.
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("start_registration", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            startActivity(new Intent(this, StartUpActivtiy.class).putExtra("loggedin", true));
            finish();
        }
    }

    private class ApiTask extends AsyncTask<String, Void, JSONObject>
    {
        /**
         * Carried from the button that started the request so onReply can tell the send step from
         * the verify step.
         */
        private final boolean verify;

        ApiTask(boolean verify)
        {
            this.verify = verify;
        }

        @Override
        protected JSONObject doInBackground(String... path)
        {
            try
            {
                // The path is appended directly to billingUrl, so that setting must end with the
                // separator the paths expect.
                HttpURLConnection conn = (HttpURLConnection) new URL(SIPProvider.getStunInfo().billingUrl + path[0]).openConnection();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8")))
                {
                    // Only the first line of the body is parsed. An empty body gives a null line,
                    // and JSONObject then throws into the catch, which returns null.
                    return new JSONObject(in.readLine());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply)
        {
            // Runs on the main thread, so onReply may show toasts and start activities.
            onReply(verify, reply);
        }
    }
}
