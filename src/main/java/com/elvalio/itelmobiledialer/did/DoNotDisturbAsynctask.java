/*
 * Runs one do-not-disturb call off the main thread. The constructor reads the stored credentials.
 * doInBackground sends didID and status through DIDAsyncTask.request and reduces the reply to
 * success when statusCode is 0. onPostExecute then picks the listener method from that result and
 * the requested status.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;

/**
 * Sets do-not-disturb on one of the user's DIDs through the billing server's DID API (request type 7):
 * status 0 turns it on, 1 turns it off. The listener hears onEnable, onDisable or onFailed with the
 * flag the task was given.
 */
public class DoNotDisturbAsynctask extends AsyncTask<Void, Void, Boolean>
{
    private static final String TAG = "DoNotDisturbAsynctask";

    private final int requestType;
    private final int status;
    private final OnDoNotDisturbListener listener;
    private final String didId;
    /**
     * Passed unchanged to whichever listener method is called; the task itself never reads it.
     */
    private final boolean show;
    private final String user;
    private final String password;

    public DoNotDisturbAsynctask(int requestType, int status, Activity activity, OnDoNotDisturbListener listener, String didId, boolean show)
    {
        this.requestType = requestType;
        this.status = status;
        this.listener = listener;
        this.didId = didId;
        this.show = show;
        SharedPreferences preferences = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        user = preferences.getString("username", "");
        password = preferences.getString("password", "");
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            // The request type comes from the caller and is not fixed here. A null didId makes
            // encode throw, which counts as a failure.
            return DIDAsyncTask.request(user, password, "&requestType=" + requestType + "&didID=" + URLEncoder.encode(didId, "UTF-8")
                    + "&status=" + status).getInt("statusCode") == 0;
        }
        catch (Exception e)
        {
            Log.e(TAG, "do-not-disturb request failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean done)
    {
        if (!done)
        {
            listener.onFailed(show);
        }
        else if (status == 0)
        {
            listener.onEnable(show);
        }
        else
        {
            listener.onDisable(show);
        }
    }
}
