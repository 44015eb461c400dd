/*
 * Posts a high-importance notification for an incoming message, keyed by the sender's number so a
 * newer message from the same sender replaces the older one, and tapping it opens
 * SendMessageActivity for that number. One instance is kept per application context, and on
 * Android O and later the "messages" channel is created before each post.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.senatel.bbcall.R;

/** The notification of a received message: one per sender, tapping it opens the chat. */
public class CustomNotification
{
    private static CustomNotification instance;
    private final Context context;

    private CustomNotification(Context context)
    {
        this.context = context;
    }

    public static synchronized CustomNotification getNotificationInstance(Context context)
    {
        // A new instance is made whenever the application context differs, and only the
        // application context is stored, never the caller's activity.
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new CustomNotification(context.getApplicationContext());
        }
        return instance;
    }

    public void showIMNotiication(String number, String text, String callId)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel("messages", context.getString(R.string.tab_messages),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent chat = new Intent(context, SendMessageActivity.class).putExtra("number", number)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the number's hash, so each sender gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent open = PendingIntent.getActivity(context, String.valueOf(number).hashCode(), chat,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tag and id together name the notification: the same number with id 1 replaces the
        // earlier one, and a null number becomes the tag "null".
        manager.notify(String.valueOf(number), 1, new NotificationCompat.Builder(context, "messages")
                .setSmallIcon(R.drawable.icon).setContentTitle(number).setContentText(text)
                .setContentIntent(open).setAutoCancel(true).build());
    }
}
