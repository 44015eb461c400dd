/*
 * Fetches package data from the billing server in the background and reports it to one
 * OnPackageApiResponse listener. The constructor builds an optional progress dialog, which
 * onPreExecute shows and onPostExecute dismisses. doInBackground reads the saved credentials,
 * makes the nonce request, then makes the signed request, and returns the reply JSON, or null on
 * any failure. onPostExecute sorts that reply into exactly one listener call. The operation string
 * chooses both the API path and which list callback receives the packages.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Calls the billing server's package API, api/&lt;operation&gt;.jsp: first with user and password for a
 * nonce (statusCode 110), then with the nonce and md5(nonce + user + password). Operations:
 * getSubscribedPackages, getAvailablePackages and subscribePackage (the package id is the execute
 * parameter). Replies are {"statusCode":"0","data":[packages]} or {"statusCode":"0",
 * "subscribedPackageID":id}; anything else, an empty list included, goes to onFailed.
 */
public class PackageAsyncTask extends AsyncTask {
    private static final String TAG = "PackageAsyncTask";
    private final Activity activity;
    private final String operation;
    private final OnPackageApiResponse listener;
    private ProgressDialog progressDialog;

    public PackageAsyncTask(Activity activity, String operation, boolean showProgress, OnPackageApiResponse listener) {
        this.activity = activity;
        this.operation = operation;
        this.listener = listener;
        // The dialog exists only when showProgress is set, so both onPreExecute and onPostExecute
        // check it for null before using it.
        if (showProgress) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.please_wait));
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Missing credentials read as empty strings and are still sent; the server's reply then
        // decides the outcome.
        SharedPreferences preferences = activity.getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);
        String user = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        try {
            // The billing URL is used as it is, with "api/" appended directly, so it has to end
            // with a separator. Only the user name is URL-encoded here.
            String url = SIPProvider.getStunInfo().billingUrl + "api/" + operation + ".jsp?user=" + URLEncoder.encode(user, "UTF-8");
            // If the reply has no "nonce" key, getString throws, control lands in the catch below,
            // and the task returns null.
            String nonce = new JSONObject(read(url + "&password=" + URLEncoder.encode(password, "UTF-8"))).getString("nonce");
            // For example, nonce "n1", user "u" and password "p" hash "n1up". The %032x format
            // keeps leading zeros that BigInteger would drop, so the digest is always 32 lowercase
            // hex digits.
            url += "&nonce=" + URLEncoder.encode(nonce, "UTF-8") + "&password=" + md5(nonce + user + password);
            // Only subscribePackage passes an execute parameter; it is appended as packageID
            // exactly as given.
            return new JSONObject(read(params.length > 0 ? url + "&packageID=" + params[0] : url));
        } catch (Exception e) {
            // A network, JSON or encoding failure all end in null, which onPostExecute reports as
            // onFailed("").
            Log.e(TAG, operation + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        JSONObject reply = (JSONObject) result;
        try {
            // A null result has no server message, so the listener gets an empty string and shows
            // its own fallback text.
            if (reply == null || !"0".equals(reply.optString("statusCode"))) {
                listener.onFailed(reply == null ? "" : reply.optString("message"));
            } else if (reply.has("subscribedPackageID")) {
                listener.onPackageSubscribed(reply.getString("subscribedPackageID"));
            } else {
                // If "data" is missing or holds something other than an array, getJSONArray
                // throws, and the catch below reports onFailed("").
                ArrayList<Package> packages = parse(reply.getJSONArray("data"));
                if (packages.isEmpty()) {
                    listener.onFailed("");
                } else if (operation.equals("getAvailablePackages")) {
                    listener.onAvailablePackageResponse(packages);
                } else {
                    listener.onSubscribedPackageResponse(packages);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, operation + " reply", e);
            listener.onFailed("");
        }
    }

    /** Each JSON key that names a Package field is set through its setter. */
    private static ArrayList<Package> parse(JSONArray data) throws Exception {
        ArrayList<Package> packages = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            Package aPackage = new Package();
            for (Method setter : Package.class.getMethods()) {
                // The key comes from the method name: for example, "setPackageName" gives
                // "packageName". Names of three characters or fewer give "", and the
                // startsWith("set") test skips getters. Values are always read with getString, so
                // numbers arrive as text.
                String key = setter.getName().length() > 3 ? Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4) : "";
                if (setter.getName().startsWith("set") && item.has(key)) {
                    setter.invoke(aPackage, item.getString(key));
                }
            }
            packages.add(aPackage);
        }
        return packages;
    }

    private static String read(String url) throws Exception {
        // The "\\A" delimiter makes next() return the whole body. An empty body gives "", which
        // then fails JSON parsing in the caller.
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
