/*
 * Sets up logging and an uncaught-exception handler when the process starts, then listens to every
 * activity's lifecycle to remember the last resumed activity and to report each resume and pause
 * to ApplicationState.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elvalio.logger.Logger;
import com.elvalio.logger.UncaughtExceptionHandler;

/**
 * The application: sets up logging and keeps track of the activity in front.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * The last resumed activity; it stays set while that activity is paused or stopped and is
     * cleared only when that same activity is destroyed, so it may be null.
     */
    private Activity currentActivity;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.INSTANCE.configureTimber(this, true, true);
        UncaughtExceptionHandler.INSTANCE.registerExceptionHandler();
        registerActivityLifecycleCallbacks(this);
    }

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        currentActivity = activity;
        ApplicationState.activityResumed();
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        ApplicationState.activityPaused();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // Compared by identity, so destroying an older activity after a newer one has resumed
        // leaves the newer one in place.
        if (currentActivity == activity)
        {
            currentActivity = null;
        }
    }
}
