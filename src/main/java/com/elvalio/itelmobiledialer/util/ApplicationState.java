/*
 * Holds two process-wide flags in static fields: whether an activity is visible, toggled by
 * activityResumed and activityPaused, and an initialization flag set by the caller; both read
 * false until set.
 */
package com.elvalio.itelmobiledialer.util;

public class ApplicationState {
    private static boolean activityVisible;
    private static boolean initialized;


    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    // This will return whether our application in background or not.
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void setInitializationState(boolean updateState) {
        initialized = updateState;
    }

    public static boolean getInitializationState() {
        return initialized;
    }

}
