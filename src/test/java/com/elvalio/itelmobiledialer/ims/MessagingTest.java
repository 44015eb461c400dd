/*
 * Exercises instant messaging end to end against local account and switch servers run by
 * StandInRule. Before each test alice is signed in through the launched Host and the messages tab
 * is opened once the switch has her registration. Bob is either a second SIPProvider started in
 * the same process, or raw SIP MESSAGE packets sent over UDP to the switch port. Results are read
 * from the screen texts and from the DataHelper database shared by both providers, through await,
 * which polls while letting the Host run.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import standin.StandInRule;
import start.Host;

/** Alice uses the app; bob is a second SIPProvider (own preferences, the same database) or raw SIP. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest
{
    /**
     * Runs the account and switch servers that this test's accounts, registrations and switch port
     * come from.
     */
    @Rule
    public StandInRule standIns = new StandInRule();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * DataHelper is taken as a single instance per application, so this is the same database that
     * alice's and bob's providers write.
     */
    private final DataHelper db = DataHelper.getInstance(app);
    private Host host;
    private SIPProvider bob;

    @Before
    public void setUp() throws Exception
    {
        // The third argument is the account balance, as the package tests show by reading it back.
        standIns.servers.accounts.create("alice", "a", "5");
        standIns.servers.accounts.create("bob", "b", "5");
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "a").commit();
        host = new Host().launch();
        // Waits for alice's registration at the switch, so no test starts before she can send or
        // receive.
        await(() -> standIns.servers.switchServer.registrations.containsKey("alice"));
        host.tap("tab_messages");
    }

    @After
    public void tearDown()
    {
        // bob is only set by startBob, so tests that never start him skip the stop.
        if (bob != null)
        {
            bob.stop();
        }
        // Stops the dialer service that the launch started, so its SIP work does not run into the
        // next test.
        app.stopService(new Intent(app, DialerService.class));
        host.settle();
    }

    /**
     * Polls the condition up to 100 times, waiting 100 ms through the host each time, so about 10
     * seconds at most. The final assertTrue turns a timeout into a test failure.
     */
    private void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            host.waitFor(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void startBob()
    {
        // Prefixing every preferences name with "bob" gives bob the file "bobMobileDialer", so his
        // credentials do not overwrite alice's.
        bob = new SIPProvider(new ContextWrapper(app)
        {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode)
            {
                return super.getSharedPreferences("bob" + name, mode);
            }
        });
        bob.getService().getSharedPreferences("MobileDialer", 0).edit().putString("username", "bob").putString("password", "b").commit();
        bob.start();
    }

    /** The friends list row of the user, or null. */
    private View friend(String user)
    {
        // Looks only at the rows the list currently has as children, so a friend scrolled out of
        // view counts as absent.
        ListView list = (ListView) host.find("friend_list");
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(user))
            {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the content of the newest of up to 10 messages logged for the number, or null when
     * there are none. Messages that bob receives from alice are logged under "alice", so this
     * reads what reached him.
     */
    private String lastFrom(String number)
    {
        Cursor c = db.getMessages(number, 10);
        return c.moveToLast() ? c.getString(c.getColumnIndexOrThrow("messagecontent")) : null;
    }

    @Test
    public void aMessageWaitsForTheAwayFriendIsDeliveredAndALongOneArrivesWhole() throws Exception
    {
        startBob();
        host.tap("ims_tab_friends");
        await(() -> friend("bob") != null);
        friend("bob").performClick();
        host.settle();
        // Bob unregisters before the message is sent, so it can only reach "Sent". "Delivered"
        // must appear only after bob starts again.
        bob.unregister();
        await(() -> !standIns.servers.switchServer.registrations.containsKey("bob"));
        host.type("message_text", "hello bob :)");
        host.tap("send_message");
        await(() -> host.texts().contains("Sent"));
        bob.start();
        await(() -> host.texts().contains("Delivered"));
        assertEquals("hello bob :)", lastFrom("alice"));
        // 1000 characters; the check needs it back in one logged message, and the count of 2 below
        // rules out extra fragments.
        String text = "0123456789".repeat(100);
        host.type("message_text", text);
        host.tap("send_message");
        await(() -> text.equals(lastFrom("alice")));
        assertEquals(2, db.getMessages("alice", 10).getCount());
    }

    /**
     * Writes one message straight into the database. callerId joins the number and the time to
     * keep rows apart, and unread 1 is stored as status 0, any other value as status 1.
     */
    private void message(String number, String text, int type, long time, int unread)
    {
        MessageEntry e = new MessageEntry();
        e.number = number;
        e.content = text;
        e.callerId = number + time;
        e.type = type;
        e.time = time;
        e.status = unread == 1 ? 0 : 1;
        db.createMessageLog(e);
    }

    @Test
    public void historyHasOneRowPerNumberUnderDayHeadersWithUnreadCountsAndASearch() throws Exception
    {
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        // Carol gets two messages; only the newer one may appear, since history keeps one row per
        // number.
        message("carol", "old news", 1, now - day - 60000, 0);
        // The single unread message, which gives the "1" count and a visible unread marker.
        message("carol", "latest", 1, now - 1000, 1);
        message("dave", "hi dave", 0, now - 2000, 0);
        // Exactly one day old, so it falls under the "Yesterday" header while dave's message falls
        // under "Today".
        message("erin", "see you", 1, now - day, 0);
        await(() -> host.texts().contains("latest"));
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Today", "Yesterday", "hi dave", "see you", "1")));
        assertFalse(host.texts().contains("old news"));
        assertEquals(View.VISIBLE, host.find("ims_unread").getVisibility());
        host.type("searchText", "dave");
        await(() -> !host.texts().contains("latest"));
        assertTrue(host.texts().contains("hi dave"));
    }

    @Test
    public void presenceAndNoteReachTheFriend() throws Exception
    {
        startBob();
        host.tap("ims_tab_status");
        host.tap("ims_status_layout");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("in a meeting");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.tap("ims_status_busy_chek");
        host.tap("ims_tab_friends");
        // Bob's provider must show alice with the note and with the busy presence icon, and the
        // database must hold her state as 2.
        await(() -> friend("alice") != null && host.texts().contains("in a meeting") && android.R.drawable.presence_busy
                == shadowOf(friend("alice").findViewById(R.id.state).getBackground()).getCreatedFromResId());
        assertEquals(2, db.getPresenceStateByNumber("alice"));
    }

    /**
     * Counts the group packets so that each one gets its own Call-ID: g1, g2 and so on.
     */
    private int sequence;

    /** Bob's group request or message through the switch, at SIP level. */
    private void group(String action, String members, String subject, String body) throws Exception
    {
        // X-GroupAction is left out when action is null, which makes the packet a plain group
        // message carrying the body.
        String m = "MESSAGE sip:team@127.0.0.1 SIP/2.0\r\nFrom: <sip:bob@127.0.0.1>;tag=1\r\nTo: <sip:team@127.0.0.1>\r\n"
                + "Call-ID: g" + (++sequence) + "\r\nCSeq: 1 MESSAGE\r\nTimestamp: " + System.currentTimeMillis() + "\r\nX-GroupID: team\r\n"
                + (action == null ? "" : "X-GroupAction: " + action + "\r\n") + "X-Members: " + members + "\r\nSubject: " + subject
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
        try (DatagramSocket socket = new DatagramSocket())
        {
            // The packet goes to the switch over UDP, which forwards it to alice.
            socket.send(new DatagramPacket(m.getBytes(), m.length(), new InetSocketAddress("127.0.0.1", standIns.servers.switchPort)));
        }
    }

    @Test
    public void groupRequestsFromTheSwitchKeepTheGroupAndItsMessagesShowInHistory() throws Exception
    {
        group("create", "bob;alice;carol", "Team", "");
        await(() -> "bob;alice;carol".equals(db.getConcatedGroupNumbers("team")));
        group("subject", "", "Friends", "");
        await(() -> "Friends".equals(db.getGroupName("team")));
        group("add", "dave", "", "");
        await(() -> "bob;alice;carol;dave".equals(db.getConcatedGroupNumbers("team")));
        group("remove", "carol", "", "");
        await(() -> "bob;alice;dave".equals(db.getConcatedGroupNumbers("team")));
        // A leave request from bob removes the sender, so "bob;alice;dave" becomes "alice;dave".
        group("leave", "", "", "");
        await(() -> "alice;dave".equals(db.getConcatedGroupNumbers("team")));
        group(null, "", "", "hello team");
        await(() -> host.texts().contains("hello team"));
        assertTrue(host.texts().contains("Friends"));
        // Alice is still a member, but bob created the group, so she is not its creator.
        assertEquals(1, db.checkIfMember("team"));
        assertEquals(0, db.checkIfCreator("team"));
    }
}
