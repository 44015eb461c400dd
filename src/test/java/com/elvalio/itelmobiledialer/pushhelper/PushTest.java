/*
 * Drives the push service directly by calling onMessageReceived with RemoteMessages whose data
 * give the type, the fixed sender "operator", the text and a CallID. Results are read from the
 * DataHelper database, the shadowed notification manager, the service intents the application
 * started and the "MobileDialer" preferences. The file test also reads the attachment that ImApi
 * returns, as written to the app's external files directory.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.pushhelper.firebase.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import standin.ImApi;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    @Rule
    public StandInRule standIns = new StandInRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReveFirebaseMessagingService service;

    @Before
    public void setUp()
    {
        standIns.servers.accounts.create("alice", "a", "5");
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", "alice").putString("password", "a").commit();
        // Builds and creates the service so its handlers can be called without a real push.
        service = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
    }

    private void push(String type, String message, String callId)
    {
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("type", type).addData("number", "operator")
                .addData("message", message).addData("CallID", callId).build());
    }

    @Test
    public void aMessagePushIsStoredAndNotifiedACallPushStartsTheServiceAndTheTokenIsKept()
    {
        // Type "1" is a message push: it is stored under its CallID as one unread message and
        // shown as a notification with the same text.
        push("1", "10% bonus today", "p1");
        assertTrue(DataHelper.getInstance(app).doesMessageExist("p1"));
        assertEquals(1, DataHelper.getInstance(app).getUnreadMessageCount());
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("10% bonus today", shadowOf(shown).getContentText());
        // Type "0" must start DialerService with a "got_push" extra instead of storing a message.
        push("0", "", "c1");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DialerService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("got_push"));
        // A new token is kept as gcm_registration_id.
        service.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", ""));
    }

    @Test
    public void aFilePushFetchesTheAttachment() throws Exception
    {
        // The attachment named in the push text is served with 3 bytes, so the saved file must
        // have exactly 3 bytes.
        ImApi.attachments.put("a.jpg", new byte[]{1, 2, 3});
        push("1", "photo {x} file:{{a.jpg}}", "p2");
        // The attachment is fetched off the main thread, so this sleeps and drains the main looper
        // up to 100 times until the message is stored.
        for (int i = 0; i < 100 && !DataHelper.getInstance(app).doesMessageExist("p2"); i++)
        {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        File file = new File(app.getExternalFilesDir(null), "dialer/a.jpg");
        assertEquals(3, Files.readAllBytes(file.toPath()).length);
        Cursor row = DataHelper.getInstance(app).getSmsLogs();
        assertTrue(row.moveToFirst());
        // The file marker is replaced by " [file]:" and the saved path; the space before the
        // marker is kept, which gives the double space.
        assertEquals("photo {x}  [file]:" + file.getPath(), row.getString(row.getColumnIndexOrThrow("content")));
    }
}
