package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import timber.log.Timber;

/**
 * Records the app's events; they go to the log.
 */
public class EventTracker
{
    public static void registrationEventTracker(Context context, String username)
    {
        Timber.tag("EventTracker").i("registration: %s", username);
    }
}
