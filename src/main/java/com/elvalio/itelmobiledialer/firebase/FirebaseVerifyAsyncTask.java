/*
 * Signs the user up with the billing server after a Firebase phone verification, off the main
 * thread. The constructor resolves the server base URL, falling back to the configured billing URL
 * when the signalling one is blank, and prepares a progress dialog. onPreExecute shows the dialog.
 * doInBackground builds a query from the phone number, the request token and a XOR-scrambled uid,
 * then reads the reply body as UTF-8 text. onPostExecute hides the dialog, parses that text as
 * JSON and reports to the listener through onVerifySuccess with password, PIN and uid, or
 * onVerifyFailed with an empty message.
 */
package com.elvalio.itelmobiledialer.firebase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.newsms.Config;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseVerifyAsyncTask extends AsyncTask<String, Void, String> {

    private String TAG = "FirebaseTask";
    /**
     * This initial value is replaced in the constructor, which trims it and falls back to the
     * configured URL when it is blank.
     */
    private String baseUrl = SIPProvider.getStunInfo().billingUrl.toString();
    /**
     * Ends with '?' so buildUrl can append the query parameters directly.
     */
    private String endpointUrl = "/api/v2/signupWithFirebase.jsp?";
    private String idToken, phoneNumber, uid;
    private Activity activity;
    private ProgressDialog progressDialog;
    private OnFirebaseVerifyListener onFirebaseVerifyListener;

    public FirebaseVerifyAsyncTask(String idToken, String phoneNumber, String uid, Activity activity,
                                   OnFirebaseVerifyListener onFirebaseVerifyListener) {
        // A billing URL made only of spaces trims to empty and is then replaced by
        // Config.getBillingUrl().
        baseUrl = SIPProvider.getStunInfo().billingUrl.toString().trim();
        if(TextUtils.isEmpty(baseUrl)){
            baseUrl = Config.getBillingUrl();
        }
        this.idToken = idToken;
        this.phoneNumber = phoneNumber;
        this.uid = uid;
        this.activity = activity;
        // The dialog is bound to the given activity here but is only shown in onPreExecute.
        this.progressDialog = new ProgressDialog(activity);
        this.onFirebaseVerifyListener = onFirebaseVerifyListener;
        progressDialog.setMessage("Please wait");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    private void showProgressDialog() {
        // Skipping while the activity is finishing avoids attaching a dialog window to an activity
        // that is being torn down.
        if (activity.isFinishing()) return;
        if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
    }

    private void hideProgressDialog() {
        if (activity.isFinishing()) return;
        // The isShowing check means a dialog that was never shown, or is already dismissed, is
        // left alone.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Arguments passed to execute are ignored; every input comes from the constructor.
        String url = buildUrl();
        Log.d(TAG, "doInBackground: " + baseUrl + endpointUrl);
        String result = connectUrlAndReadStream(url);
        return result;
    }

    private String buildUrl() {
        //xor encrypted uid
        String encryptedUid = xorEncrypt(uid, phoneNumber);
        Log.i(TAG, "encryptedUid -> " + encryptedUid);
        String url = "";
        try {
            Log.i(TAG, "UID URL encode -> " + URLEncoder.encode(encryptedUid, "utf-8"));
            // Mobile number and scrambled uid are percent-encoded, the request token is appended
            // as is, and accountType is sent empty. If UTF-8 were unavailable the URL would stay
            // empty, the connection would fail, and the reply would be an empty string.
            url = baseUrl + endpointUrl
                    + "mobileNumber=" + URLEncoder.encode(phoneNumber, "utf-8")
                    + "&requestID=" + idToken
                    + "&uid=" + URLEncoder.encode(encryptedUid, "utf-8")
                    + "&accountType=";
            Log.d(TAG, "buildUrl: " + baseUrl + endpointUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        hideProgressDialog();
        Log.d(TAG, "onPostExecute: response of " + result.length() + " characters");
        Log.d(TAG, "UID -> " + uid);
        try {
            // An empty reply from a failed request is not valid JSON, so it lands in the
            // JSONException branch and reports failure.
            JSONObject jsonObject = new JSONObject(result);
            String statusCode = jsonObject.getString("statusCode");
            // pinNumber is read before the status check, so a reply without it fails even when
            // statusCode is "0".
            String pinNumber = jsonObject.getString("pinNumber");
            // Only the string "0" counts as success; any other status reports failure with an
            // empty message.
            if (statusCode.equals("0")) {
                // A Base64 password is preferred. The plain password field is read only when that
                // is absent, and if it is missing too the JSON failure path runs.
                if(jsonObject.has("passwordBase64")) {
                    String base64Password = jsonObject.getString("passwordBase64");
                    Log.d(TAG, "base64password received from server");
                    byte[] passwordDecoded = Base64.decodeToByteArray(base64Password);
                    Log.d(TAG,"passwordDecoded");
                    Log.i(TAG, "[FirebaseVerifyAsyncTask] calling onVerifySuccess 1 ->");
                    // The decoded bytes become a String using the platform default charset.
                    onFirebaseVerifyListener.onVerifySuccess(new String(passwordDecoded), pinNumber, uid);
                }else {
                    Log.i(TAG, "[FirebaseVerifyAsyncTask] calling onVerifySuccess 2 ->");
                    String password = jsonObject.getString("password");
                    onFirebaseVerifyListener.onVerifySuccess(password, pinNumber, uid);
                }
            } else {
                onFirebaseVerifyListener.onVerifyFailed("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "onPostExecute: failed to parse");
            onFirebaseVerifyListener.onVerifyFailed("");
        }
    }

    private String connectUrlAndReadStream(String strUrl) {
        InputStream is;
        HttpURLConnection conn;

        try {

            URL url = new URL(strUrl);
            // HttpURLConnection defaults to GET. getInputStream throws IOException on connection
            // failures and error statuses, which turns into an empty result.
            conn = (HttpURLConnection) url.openConnection();
            is = new BufferedInputStream(conn.getInputStream());
            return readStreamFirstRequest(is);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The key must be non-empty, since i % 0 throws ArithmeticException. The key repeats
     * cyclically: with key "12", characters 0, 2 and 4 are XOR-ed with '1' and characters 1 and 3
     * with '2'. Applying the same key again restores the input.
     */
    private static String xorEncrypt(String data, String key) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            output.append((char) (data.charAt(i) ^ key.charAt(i % key.length())));
        }
        return output.toString();
    }

    /**
     * Reads to end of stream in 8 KB chunks, decoding as UTF-8. A read error returns an empty
     * string rather than a partial body.
     */
    private String readStreamFirstRequest(InputStream is) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(is, "utf-8");
            StringWriter sw = new StringWriter();
            char[] chars = new char[8 * 1024];
            int read = 0;
            while ((read = inputStreamReader.read(chars)) != -1) {

                sw.write(chars, 0, read);
            }

            Log.d(TAG, "readStreamFirstRequest: " + sw.getBuffer().length() + " characters");

            return sw.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
