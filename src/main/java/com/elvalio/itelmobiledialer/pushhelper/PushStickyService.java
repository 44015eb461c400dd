/*
 * Keeps this service coming back by scheduling one-shot alarms that start it again. onStartCommand
 * and onDestroy both call setWakeUpAlarm. That method sets an alarm 5 seconds ahead, but only when
 * the last recorded due time in the "MobileDialer" preferences has passed. onTaskRemoved skips
 * that check, stores key_protected_apps_flag = 100 and sets a 30-second alarm. Both paths build
 * the PendingIntent from the same request code 1001 and the same intent, so AlarmManager treats
 * them as one alarm and a later set replaces a pending one.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class PushStickyService extends Service {

    public PushStickyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setWakeUpAlarm();
        // START_STICKY asks the system to recreate the service after it is killed for memory,
        // which calls onStartCommand again and so re-arms the alarm.
        return START_STICKY;
    }

    /**
     * An alarm is scheduled only when the current wall time is at or past key_alarm_time, the time
     * the last one was due. A missing key defaults to now, so the first call always schedules one.
     */
    private void setWakeUpAlarm() {
        long timeMillis = System.currentTimeMillis();
        if (timeMillis >= (getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getLong("key_alarm_time", timeMillis))) {
            Intent service = new Intent(getApplicationContext(), PushStickyService.class);
            PendingIntent pendingIntent = PendingIntent.getService(
                    getApplicationContext(), 1001, service,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // restart this service shortly through a one-shot alarm
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 1000L,
                    pendingIntent);
            // Storing now + 5 s throttles repeat calls: if this runs at t=10000 it stores 15000, a
            // call at 12000 only logs, and a call at 15000 schedules again.
            getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putLong("key_alarm_time", timeMillis + 5 * 1000L).commit();
        } else {
            Log.e("alarm", " time not expired yet");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
        intentFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
        Log.e("push", " on create  called");
    }


    @Override
    public void onDestroy() {
        Log.e("push", " on destroy command  called");
        // Scheduling before super.onDestroy means a stopped service still gets restarted 5 seconds
        // later, subject to the key_alarm_time check.
        setWakeUpAlarm();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("push", " on task removed  called");
        // commit writes synchronously, so the flag reaches disk before the process may be torn
        // down after task removal.
        getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putInt("key_protected_apps_flag", 100).commit();
        Intent service = new Intent(getApplicationContext(), PushStickyService.class);
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), 1001, service,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // This 30-second alarm neither checks nor updates key_alarm_time, so it is set even while
        // the 5-second throttle is active.
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30 * 1000L,
                pendingIntent);
    }


    @Override
    public void onTrimMemory(int level) {
        // Only logs; memory pressure changes no alarms or preferences.
        super.onTrimMemory(level);
        Log.e("push", " on trim memory  called");

    }
}
