/*
 * Posts an in-app purchase to the billing server on an android.os.AsyncTask and reports a status
 * code: 0 on success, the server's code on a refusal, and -1 when the request or the parsing
 * fails. The request and the reply parsing run in doInBackground. onPostExecute then runs on the
 * main thread: on success it deletes the purchase log entry and broadcasts start_registration, it
 * shows an optional toast with the outcome, and it always calls the listener last.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.senatel.bbcall.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the billing server (api/rechargeByAPI.jsp) that a store purchase was paid and consumed, so that
 * it credits the account: paymentType=inAppPurchase with the purchase token as the transaction
 * reference, signed with md5(token + user + password). A reply "0<br/>..." is success, otherwise
 * "statusCode=<code>". On success the purchase log entry is removed and registration is renewed, which
 * brings the new balance.
 */
public class GoogleInAppPurchaseRechargeHelper
{
    public interface OnRechargeResponseListener
    {
        void onResponse(int statusCode);
    }

    private static final String TAG = "InAppRecharge";
    private final OnRechargeResponseListener listener;

    public GoogleInAppPurchaseRechargeHelper(OnRechargeResponseListener listener)
    {
        this.listener = listener;
    }

    public void rechargeAccountWithInAppPurchase(String serverUri, String user, String password, String amount, String purchaseToken,
                                                 String productId, String currency, boolean showResult, Activity activity)
    {
        new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                try
                {
                    // The signature from createMD5Password covers the token, user and password, so
                    // the password field carries that hash and not the plain password.
                    String body = "paymentType=inAppPurchase&CustomerID=" + URLEncoder.encode(user, "UTF-8")
                            + "&password=" + ProfileDataResponseHandler.createMD5Password(purchaseToken, user, password)
                            + "&Transaction_Ref=" + URLEncoder.encode(purchaseToken, "UTF-8") + "&productId=" + URLEncoder.encode(productId, "UTF-8")
                            + "&Amount=" + URLEncoder.encode(amount, "UTF-8") + "&Currency=" + currency;
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUri).openConnection();
                    // With doOutput set, HttpURLConnection sends the body as a POST.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(body.getBytes("UTF-8"));
                    }
                    StringBuilder reply = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
                    {
                        String line;
                        while ((line = in.readLine()) != null)
                        {
                            // Lines are joined without separators, because the reply is split on
                            // its markers below and not on line breaks.
                            reply.append(line);
                        }
                    }
                    String[] parts = reply.toString().trim().split("<br/>");
                    // Exactly two parts with "0" first counts as success, e.g. "0<br/>done".
                    // Otherwise the code sits after "=" in the first comma-separated field, e.g.
                    // "statusCode=12,..." gives 12. A reply with no "=" in that field throws and
                    // ends as -1.
                    return parts.length == 2 && parts[0].equals("0") ? 0 : Integer.parseInt(parts[0].split(",")[0].split("=")[1]);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "In-app recharge failed: " + e);
                    // Network errors and unreadable replies both return -1, which onPostExecute
                    // treats as a failure.
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer statusCode)
            {
                if (statusCode == 0)
                {
                    // Runs only on success, so a failed purchase stays in the log.
                    DataHelper.getInstance(activity).deleteInappLog(purchaseToken, productId);
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("start_registration", "");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                if (showResult)
                {
                    Toast.makeText(activity, statusCode == 0 ? R.string.recharge_success : R.string.recharge_failed, Toast.LENGTH_LONG).show();
                }
                listener.onResponse(statusCode);
            }
        }.execute();
    }
}
