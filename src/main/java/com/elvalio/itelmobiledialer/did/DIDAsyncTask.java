/*
 * Runs one DID API call off the main thread and hands the result back on the main thread. The
 * constructor reads the stored credentials. doInBackground builds the query from the request
 * fields, passes it to the static request helper, which makes its HTTP GETs through get, and
 * parses the data array into DID objects. onPostExecute routes the list to the listener method
 * that matches the request type. DoNotDisturbAsynctask shares the static request helper.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.ProfileDataResponseHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Calls the billing server's DID API (api/didAPI.jsp) for the signed-in user: a nonce first, then the
 * request signed with md5(nonce + user + password). Request type 2 lists the user's DIDs and ends in
 * onUsersDidListResponse; the list is empty when the call fails. Request type 6 forwards the DID didNumber
 * to forwardedNumber and ends in onForwardedNumberSet (null when it fails).
 */
public class DIDAsyncTask extends AsyncTask<Void, Void, ArrayList<DID>>
{
    public static final int REQUEST_USERS_DIDS = 2;
    public static final int REQUEST_SET_FORWARDING = 6;
    private static final String TAG = "DIDAsyncTask";

    private final int requestType;
    private final int serviceType;
    private final String didNumber;
    private final String forwardedNumber;
    private final OnDidResponseListener listener;
    private final String user;
    private final String password;

    public DIDAsyncTask(int requestType, int serviceType, String didNumber, Activity activity, OnDidResponseListener listener)
    {
        // This form sends an empty forwardedNumber, which suits a list request.
        this(requestType, serviceType, didNumber, "", activity, listener);
    }

    public DIDAsyncTask(int requestType, int serviceType, String didNumber, String forwardedNumber, Activity activity, OnDidResponseListener listener)
    {
        this.requestType = requestType;
        this.serviceType = serviceType;
        this.didNumber = didNumber;
        this.forwardedNumber = forwardedNumber;
        this.listener = listener;
        SharedPreferences preferences = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Empty strings when nobody is signed in; both are read once here, so later credential
        // changes don't reach this task.
        user = preferences.getString("username", "");
        password = preferences.getString("password", "");
    }

    @Override
    protected ArrayList<DID> doInBackground(Void... params)
    {
        ArrayList<DID> dids = new ArrayList<>();
        try
        {
            // Every request sends all four parameters, encoded so that numbers with '+' or spaces
            // survive the query string. A null didNumber or forwardedNumber makes encode throw,
            // and the result is an empty list.
            JSONObject reply = request(user, password, "&requestType=" + requestType + "&serviceType=" + serviceType
                    + "&didNumber=" + URLEncoder.encode(didNumber, "UTF-8") + "&forwardedNumber=" + URLEncoder.encode(forwardedNumber, "UTF-8"));
            // Any non-zero statusCode leaves the list empty, the same as a network or parse
            // failure.
            if (reply.getInt("statusCode") == 0)
            {
                JSONArray data = reply.getJSONArray("data");
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject d = data.getJSONObject(i);
                    // didID, didOwner and didNumber are required, and a missing one stops the
                    // parse but keeps the entries already added; the last two fields fall back to
                    // an empty string.
                    dids.add(new DID(d.getString("didID"), d.getString("didOwner"), d.getString("didNumber"),
                            d.optString("forwardedNumber"), d.optString("expireDate")));
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "DID request failed: " + e);
        }
        return dids;
    }

    @Override
    protected void onPostExecute(ArrayList<DID> dids)
    {
        if (requestType == REQUEST_USERS_DIDS)
        {
            listener.onUsersDidListResponse(dids);
        }
        else if (requestType == REQUEST_SET_FORWARDING)
        {
            // For forwarding, the first returned entry carries the new number. An empty list, from
            // a failure or an empty data array, becomes null. Other request types get no callback.
            listener.onForwardedNumberSet(dids.isEmpty() ? null : dids.get(0).getForwardedNumber());
        }
    }

    /** A signed DID API request: a nonce for the user first, then the query with md5(nonce + user + password). */
    static JSONObject request(String user, String password, String query) throws Exception
    {
        // The nonce call and the signed call share this base URL, so the user parameter is sent
        // both times.
        String url = SIPProvider.getStunInfo().billingUrl + "api/didAPI.jsp?user=" + URLEncoder.encode(user, "UTF-8");
        String nonce = new JSONObject(get(url)).getString("nonce");
        String md5 = ProfileDataResponseHandler.createMD5Password(nonce, user, password);
        // The query suffix is appended as given, so callers must encode their own values; the md5
        // is appended without encoding.
        return new JSONObject(get(url + "&nonce=" + URLEncoder.encode(nonce, "UTF-8") + "&password=" + md5 + query));
    }

    private static String get(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second limits on the connect and on each read keep a dead server from holding the
        // background thread indefinitely. An HTTP error status makes getInputStream throw, and
        // callers see that as a failed request.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        StringBuilder body = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                // Line breaks are dropped, which is harmless because the body is parsed as JSON.
                body.append(line);
            }
        }
        return body.toString();
    }
}
