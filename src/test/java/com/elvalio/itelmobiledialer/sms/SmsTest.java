/*
 * Tests the SMS feature end to end under Robolectric, with the app signed in as alice against
 * servers the rule starts on free ports. Each test either drives the screens through Host or
 * writes rows with DataHelper, then checks the sms_log rows for each number through types and,
 * where money moves, alice's balance on the account server. The before method registers alice with
 * the switch before any test body runs, and the after method stops the dialer service.
 */
package com.elvalio.itelmobiledialer.sms;

import static com.elvalio.itelmobiledialer.dialer.GoogleSignUpTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.newsms.SMSProvider;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.senatel.bbcall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.Accounts;
import standin.BillingServer;
import standin.StandInRule;
import start.Host;
import start.TestContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    @Rule
    public StandInRule standIns = new StandInRule();
    private final Host host = new Host();
    private final Context app = RuntimeEnvironment.getApplication();
    private Accounts.Account alice;

    @Before
    public void signedIn() throws Exception {
        // services that earlier tests left running still listen on the app's bus: a new bus for this test
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        // The field is static, so the target is null, and the next getInstance call builds a fresh
        // manager.
        bus.set(null, null);
        alice = standIns.servers.accounts.create("alice", "secret", "1.00");
        // Saves credentials in the app's MobileDialer preferences, so the launch starts signed in
        // as alice.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "secret").commit();
        host.launch();
        await(() -> standIns.servers.switchServer.registrations.containsKey("alice"));
    }

    @After
    public void stop() {
        // Host.settle sees this stop request and calls onDestroy on the service instance it
        // created.
        app.stopService(new Intent(app, DialerService.class));
        host.settle();
    }

    /** The sms_log type of each message with the number: 0 sent (or received), 1 failed, 2 sending. */
    private List<Integer> types(String number) {
        List<Integer> types = new ArrayList<>();
        try (Cursor c = DataHelper.getInstance(app).getSmsLogsByContact(number)) {
            while (c.moveToNext()) {
                types.add(c.getInt(c.getColumnIndexOrThrow("type")));
            }
        }
        return types;
    }

    @Test
    public void anSmsToATypedAndAPickedNumberIsSentAndCharged() throws Exception {
        // Puts a contacts provider in place, so the phone book has Amy with one number to pick.
        TestContactsProvider.install();
        TestContactsProvider.add("Amy", "+8801811111111");
        host.tap("tab_sms");
        host.tap("new_sms");
        host.type("recipient_number", "+8801711111111");
        // The first tap takes the typed number as a recipient and leaves the field empty, which is
        // what makes the second tap open the phone book.
        host.tap("add_contact");
        host.tap("add_contact"); // with the number field empty: the phone book to pick from
        ListView contacts = (ListView) host.find("list");
        // Waits for Amy's single row to appear before touching it.
        await(() -> contacts.getCount() == 1);
        host.settle();
        contacts.getChildAt(0).findViewById(R.id.content).performClick();
        host.settle();
        ListView numbers = (ListView) host.find("numbers");
        numbers.performItemClick(numbers.getChildAt(0), 0, 0);
        host.settle();
        host.type("message_body", "hello");
        host.tap("send_sms");
        await(() -> types("+8801711111111").equals(List.of(0)) && types("+8801811111111").equals(List.of(0)));
        assertEquals(List.of(0), types("+8801711111111"));
        assertEquals(List.of(0), types("+8801811111111"));
        // The two messages took 0.08 in all from the 1.00 balance; compareTo matches 0.92 whatever
        // the scale of the stored value.
        assertEquals(0, new BigDecimal("0.92").compareTo(alice.balance));
    }

    @Test
    public void anSmsTheSwitchRefusesIsMarkedFailedAndNotCharged() throws Exception {
        // Opens the conversation screen directly, with the destination passed in the to1 extra
        // instead of typed.
        host.start(new Intent(app, SMSHistoryFragmentActivity.class).putExtra("to1", "+442012345678"));
        host.type("message_body", "hello");
        host.tap("send_sms");
        await(() -> types("+442012345678").equals(List.of(1)) && "Failed To Send".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(1), types("+442012345678"));
        assertEquals("Failed To Send", ShadowToast.getTextOfLatestToast());
        assertEquals(0, BigDecimal.ONE.compareTo(alice.balance));
    }

    @Test
    public void aReplyForSeveralRequestsMarksTheSmsOfEach() throws Exception {
        // Two pending messages to one number, each with its send time as the id the reply later
        // lists.
        for (long id : new long[]{1766000000001L, 1766000000002L}) {
            SmsLogEntry e = sms("5550100", "hi", id, (short) 0);
            e.status = 2;
            // The reference keeps the id modulo ten billion: 1766000000001 gives
            // 5550100_6000000001.
            e.senderRefId = "5550100_" + (id % 10000000000L);
            DataHelper.getInstance(app).createSmsLog(e);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        // The reply is built by hand: a short result code, then for each field a short field id, a
        // short length and the ASCII bytes.
        reply.writeShort(SMSProvider.SMS_RESPONSE_SUCCESS);
        for (Object[] field : new Object[][]{{SMSProvider.DESTINATION_ID, "5550100"}, {SMSProvider.REQUEST_ID, "1766000000001,1766000000002"}}) {
            reply.writeShort((Integer) field[0]);
            reply.writeShort(((String) field[1]).length());
            reply.writeBytes((String) field[1]);
        }
        // The reply goes straight to the SMS provider's parser with no network, and both rows must
        // come out as type 0.
        new SIPProvider(app).smsProvider.processSmsResponse(new ByteArray(bytes.toByteArray()));
        assertEquals(List.of(0, 0), types("5550100"));
    }

    private static SmsLogEntry sms(String number, String content, long time, short type) {
        SmsLogEntry e = new SmsLogEntry();
        e.number = number;
        e.content = content;
        e.time = time;
        e.type = type;
        return e;
    }

    /**
     * Calls the list's long-click listener directly with the row's view, position and id, as a
     * long press on row i delivers them.
     */
    private static void longPress(ListView list, int i) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    @Test
    public void historyByDayOpensAConversationWhereAMessageIsCopiedAndABroadcastDeleted() throws Exception {
        DataHelper db = DataHelper.getInstance(app);
        long now = System.currentTimeMillis();
        db.createCallLogForBroadCast(sms("5550199", "see you", now, (short) 3)); // _id 1 in sms_log
        // Both tables now hold an _id 1, so the call log check at the end shows that deleting the
        // broadcast removed only its sms_log row.
        db.createCallLog(new CallLogEntry()); // _id 1 in the call log
        db.createSmsLog(sms("5550199", "hi", now - 1000, (short) 0));
        // Three days back lands before today, which gives the list a second day header.
        db.createSmsLog(sms("5550100", "old news", now - 3 * 86400000L, (short) 0));
        host.tap("tab_sms");
        ListView list = (ListView) host.find("sms_history_list");
        assertEquals(4, list.getCount()); // Today, 5550199, the older day, 5550100
        assertTrue(host.texts().containsAll(List.of("Today", "5550199", "5550100", "old news")));
        list.getChildAt(1).performClick();
        host.settle();
        ListView messages = (ListView) host.find("sms_details_list");
        // The broadcast and the received hi; row 0 is hi, as the copy check shows.
        assertEquals(2, messages.getCount());
        longPress(messages, 0);
        // PopupWindow here is the app's own class in this package, whose copy and delete buttons
        // are fields.
        PopupWindow popup = (PopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.btnCopy.performClick();
        assertEquals("hi", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        longPress(messages, 1);
        popup.btnDelete.performClick();
        host.settle();
        // Only hi remains in the conversation, and the one row left in the database for 5550199 is
        // type 0.
        assertEquals(1, messages.getCount());
        assertEquals(List.of(0), types("5550199"));
        try (Cursor calls = db.getCallLogs()) {
            assertEquals(1, calls.getCount());
        }
    }

    @Test
    public void smsToTheUsersDidAreAddedOnceAtAnyHourWithoutSendingThePassword() throws Exception {
        alice.data.put("dids", "8801700000001");
        Field handlers = BillingServer.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        // Reads the billing server's existing handler for the SMS history API by reflection, so
        // the replacement can call it.
        BillingServer.Handler history = ((Map<String, BillingServer.Handler>) handlers.get(standIns.servers.billing)).get("api/smsHistoryAPI.jsp");
        List<String> passwords = new ArrayList<>();
        // The replacement records the password parameter of each history request, then answers as
        // before.
        standIns.servers.billing.on("api/smsHistoryAPI.jsp", p -> {
            passwords.add(p.get("password"));
            return history.handle(p);
        });
        // The switch server holds an SMS from bob to alice's DID, sent a minute ago, for the
        // history request to return.
        standIns.servers.switchServer.sms.carry("bob", "8801700000001", "hi alice", System.currentTimeMillis() - 60000);
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is afternoon now: the history's end time must not come out twelve hours early
        int offset = Math.floorMod(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        // Example: at 20:00 UTC the offset is floorMod(-5, 24) = 19, above 12, so the zone becomes
        // GMT-05:00, where it is 15:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        try {
            host.tap("tab_sms");
            await(() -> types("bob").size() == 1);
            // Leaving and reopening the SMS tab fetches the history again, and that second fetch
            // must not add bob's message twice.
            host.back();
            host.tap("tab_sms");
            host.waitFor(1000);
            assertEquals(List.of(0), types("bob"));
            assertTrue(host.texts().contains("hi alice"));
            assertFalse(passwords.contains("secret"));
        } finally {
            // The default zone is shared by the whole JVM, so it is put back even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
