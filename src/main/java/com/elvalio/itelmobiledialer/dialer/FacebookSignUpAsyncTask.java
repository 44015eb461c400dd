/*
 * Runs a social sign-up request in the background and reports the outcome by local broadcast. The
 * constructor reads the stored access token and the app id, and chooses the billing URL from
 * SIPProvider's STUN info or a fixed default. doInBackground sends a GET with accountType,
 * accessToken, appID and mobile parameters and reads the whole response. onPostExecute parses the
 * JSON status. On "1" it recovers the password with the phone number, stores it and broadcasts
 * pin_received; on "0" or on unparseable output it broadcasts facebook_failed. A progress dialog
 * stays up from onPreExecute until the result is handled.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignUpAsyncTask extends AsyncTask<String, Void, String>
{
    private static final String TAG = "FacebookSignUpAsyncTask";
    /**
     * Field initializers run before the constructor body, which then assigns baseUrl again in both
     * branches.
     */
    private String baseUrl =  SIPProvider.getStunInfo().billingUrl.toString()+"api/signupWithFacebook.jsp?";

    private String phoneNumber;
    private String accessToken;
    private String appId;
    private ProgressDialog progressDialog;
    private String accountType;
    private final SharedPreferences preferences;
    private final LocalBroadcastManager localBroadcastManager;

    public FacebookSignUpAsyncTask(String phoneNumber, Activity activity)
    {
        this.phoneNumber = phoneNumber;
        this.preferences = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        this.accessToken = preferences.getString("facebook_access_token","");
        this.appId = activity.getString(R.string.FACEBOOK_APP_ID);
        // The account type is fixed at "1" for every request this task sends.
        this.accountType = "1";
        // This dialog's context is also used in onPostExecute to look up the failure message
        // string.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.verifying_token));
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // An empty billingUrl selects the built-in default; otherwise the API path is appended to
        // billingUrl with no separator added.
        if (SIPProvider.getStunInfo().billingUrl.isEmpty()){
            Log.i(TAG, "billingUrl using default");
            baseUrl = "http://203.0.113.10/billing/api/signupWithFacebook.jsp?";
        }else {
            Log.i(TAG, "billingUrl using from rims");
            baseUrl = SIPProvider.getStunInfo().billingUrl.toString() + "api/signupWithFacebook.jsp?";
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @Override
    protected String doInBackground(String... params)
    {
        // The execute arguments are ignored; the URL is built entirely from fields set in the
        // constructor.
        String url =  buildUrl();
        Log.d(TAG, "doInBackground: "+baseUrl);
        // Returns an empty string when the connection or read throws IOException.
        return connectUrlAndReadStream(url);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        hideProgressDialog();
        Log.d(TAG, "onPostExecute: "+result);
        try {
            // An empty or non-JSON result, or a missing status or description, throws
            // JSONException and leads to the signup_failed broadcast; a status other than "0" or
            // "1" broadcasts nothing.
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            String description = jsonObject.getString("description");
            String password = jsonObject.optString("password");
            if (status.equalsIgnoreCase("0"))
            {
                sendIntentMessageToSignup("facebook_failed", description);
            }
            else if (status.equalsIgnoreCase("1"))
            {
                sendPasswordBroadcast(password);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            sendIntentMessageToSignup("facebook_failed", progressDialog.getContext().getString(R.string.signup_failed));
        }
    }

    private void sendPasswordBroadcast(String password)
    {
        // The API returns the password XOR-ed with the phone number
        String decryptedPass = xorEncrypt(password, phoneNumber);
        Log.d(TAG, "got SIP password form API...");
        // Stored under the same "password" key that FanytelWebActivity reads and that logout in
        // AccountSettingsActivity clears.
        preferences.edit().putString("password", decryptedPass).commit();
        sendIntentMessageToSignup("requesttype", "pin_received");
    }

    private void sendIntentMessageToSignup(String name, String value)
    {
        // Receivers of this action tell results apart by the extra key: facebook_failed carries a
        // message, requesttype carries pin_received.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(name, value);
        localBroadcastManager.sendBroadcast(intent);
    }

    private String buildUrl()
    {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);
        // Parameters are appended in a fixed order: accountType, accessToken, appID, mobile.
        urlBuilder.append("accountType=" + accountType);
        urlBuilder.append("&accessToken=" + accessToken);
        urlBuilder.append("&appID=" + appId);
        urlBuilder.append("&mobile=" + phoneNumber);
        Log.d(TAG, "buildUrl: "+baseUrl);
        return urlBuilder.toString();
    }

    private String connectUrlAndReadStream(String urlPath)
    {
        try
        {
            URL url = new URL(urlPath);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            return readStreamFirstRequest(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    private String readStreamFirstRequest(InputStream in)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = "";
        String result = "";
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line terminators, so a multi-line body is joined into one string
                // without newlines.
                result += line;
            }
            Log.d(TAG, "readStreamFirstRequest: "+result);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    private void showProgressDialog()
    {
        if(progressDialog != null && !progressDialog.isShowing())
        {
            progressDialog.show();
        }
    }
    private void hideProgressDialog()
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
    /**
     * The key repeats cyclically, so it must be non-empty whenever input is non-empty, or i % 0
     * throws ArithmeticException.
     */
    private static String xorEncrypt(String input, String key) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            // For example, input "ab" with key "1": 'a' (97) ^ '1' (49) = 80 'P' and 'b' (98) ^ 49
            // = 83 'S', so the output is "PS", and XOR-ing "PS" with "1" gives "ab" again.
            output.append((char) (input.charAt(i) ^ key.charAt(i % key.length())));
        }
        return output.toString();
    }
}
