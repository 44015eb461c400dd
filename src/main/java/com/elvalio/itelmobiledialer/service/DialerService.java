/*
 * Runs as a foreground service that holds one SIPProvider and acts on requests from the screens.
 * onCreate posts the notification, creates the provider, and registers a local broadcast receiver.
 * It starts SIP only when credentials are saved, then starts the push helper services. Screens
 * send intents on the dialerguiintent action, and the extra present chooses the provider call. A
 * push start triggers a short registration, and onDestroy unregisters the receiver and stops the
 * provider.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.newsms.UserDataManager;
import com.elvalio.itelmobiledialer.ims.IMSStatusFragment;
import com.elvalio.itelmobiledialer.pushhelper.PushStickyService;
import com.elvalio.itelmobiledialer.pushhelper.firebase.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

/**
 * The background service: owns the SIPProvider and carries out the screens' requests.
 */
public class DialerService extends Service
{
    public static boolean signupActivityRunning = false;
    /** The SMS that SMSProvider is logging as it sends. */
    public static SmsLogEntry smsLogEntryNew;
    private SIPProvider sipProvider;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // startInForeground runs first, so the notification is up before the provider is created
        // or started.
        startInForeground();
        sipProvider = new SIPProvider(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        SharedPreferences pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // Sets static preferences shared with the SMS code before anything else can use them.
        UserDataManager.preferences = pref;
        // Without both a saved user name and password, SIP waits for a "start_registration"
        // broadcast.
        if (pref.getString("username", "").length() > 0 && pref.getString("password", "").length() > 0)
        {
            sipProvider.start();
        }
        startService(new Intent(this, PushStickyService.class));
        startService(new Intent(this, FCMRegistrationIntentService.class));
    }

    private void startInForeground()
    {
        // Notification channels exist from API 26 on, and the builder below always names the
        // "dialer_service" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("dialer_service", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, "dialer_service")
                .setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name)).build();
        // From API 29 on, the overload that takes a service type is used, declaring data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else
        {
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // After a sticky restart the intent can be null, so it is checked before reading extras.
        if (intent != null && intent.hasExtra("got_push"))
        {
            // a push: a call waits at the switch; registering now lets it send the INVITE here
            sipProvider.registration(60);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Matches the registration made in onCreate, so no broadcasts reach a stopped provider.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        sipProvider.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; screens reach the service only through local broadcasts.
        return null;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the first matching extra in this chain is handled, so one intent carries one
            // request.
            if (intent.hasExtra("start_registration"))
            {
                sipProvider.start();
            }
            else if (intent.hasExtra("stop_registration"))
            {
                sipProvider.stopRegistration();
            }
            else if (intent.hasExtra("send_unregister"))
            {
                sipProvider.unregister();
            }
            else if (intent.hasExtra("restart_sip_provider"))
            {
                // The old provider is stopped before it is replaced, and later requests go to the
                // new instance.
                sipProvider.stop();
                sipProvider = new SIPProvider(DialerService.this);
                sipProvider.start();
            }
            else if (intent.hasExtra("sendsms"))
            {
                // One request id per send; SMSProvider keys each recipient's log row by number and this id.
                String requestId = String.valueOf(System.currentTimeMillis());
                // Every number in "to1" gets the same "compose" text as a separate send.
                for (String to : intent.getStringArrayExtra("to1"))
                {
                    sipProvider.smsProvider.sendSms(to, intent.getStringExtra("compose"), 0, "", requestId, false);
                }
            }
            else if (intent.hasExtra("changestatus"))
            {
                // Presence is read from IMSStatusFragment's static fields, so the sender must set
                // them before broadcasting.
                sipProvider.publish(IMSStatusFragment.presence_status, IMSStatusFragment.presence_note);
            }
            else if (intent.hasExtra("sendim"))
            {
                // a chat screen's message to a number or (with "group") to a group
                sipProvider.getIMProcessor().pushFromUI(intent.getStringExtra("sendim"), intent.getStringExtra("content"),
                        System.currentTimeMillis(), intent.getBooleanExtra("group", false));
            }
            else if (intent.hasExtra("startcall"))
            {
                // The "startcall" extra is the number to dial.
                sipProvider.makeCall(intent.getStringExtra("startcall"));
            }
        }
    };
}
