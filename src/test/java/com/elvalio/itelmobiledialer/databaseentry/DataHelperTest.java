/*
 * Robolectric tests for DataHelper on the test application's database. One test writes each kind
 * of entry, reads it back through the query methods and checks what clearAllData removes; one
 * checks subscriber matching by number; one covers group messages, group members and the creator
 * flag. Each test object takes the helper from getInstance, and the helper is closed after every
 * test.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.did.DID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest
{
    private final DataHelper db = DataHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void close()
    {
        db.closeDbOpenHelper();
    }

    private static String first(Cursor c, String column)
    {
        // Fails the test on an empty cursor instead of letting the read throw; the column must
        // exist, or getColumnIndexOrThrow throws.
        assertTrue(c.moveToFirst());
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void entriesAreStoredReadBackAndClearedOnLogout()
    {
        CallLogEntry call = new CallLogEntry();
        call.number = "+880 1712-345678";
        call.type = 2;
        call.time = 1000;
        call.duration = 65000;
        db.createCallLog(call);
        Cursor missed = db.getMissedCallLogs();
        // The spaces and the dash are gone from the stored number, and a call of type 2 is listed
        // among the missed calls.
        assertEquals("+8801712345678", first(missed, "number"));
        // Column 0 is used as the entry's id; a call without a recording has an empty file path.
        assertEquals("", db.getFilePath(missed.getLong(0)));

        SmsLogEntry sms = new SmsLogEntry();
        sms.number = "01712345678";
        sms.time = 2000;
        sms.content = "hello";
        sms.status = 2;
        sms.senderRefId = "01712345678_5";
        db.createSmsLog(sms);
        db.updateSMSStatusBySenderRefId("01712345678_5", 0);
        assertEquals("0", first(db.getSmsLogsByContact("01712345678"), "type"));

        SmsLogEntry broadcast = new SmsLogEntry();
        broadcast.number = "operator";
        broadcast.type = 3;
        broadcast.callId = "push-1";
        broadcast.content = "news";
        db.createCallLogForBroadCast(broadcast);
        assertTrue(db.doesMessageExist("push-1"));
        assertEquals(1, db.getUnreadMessageCount());

        db.createSubscriber("01712345678");
        // A new subscriber starts with presence state "4".
        assertEquals("4", first(db.getSubsciber(), "presencestate"));

        db.createUserDidEntry(new DID("7", "alice", "8801900000001", "01711111111", "2030-01-01"));
        db.createUserDidEntry(new DID("7", "alice", "8801900000001", "01722222222", "2030-01-01"));
        Cursor dids = db.getUserDIDs();
        // Both entries share id "7", so the second replaces the first: one row, holding the later
        // forwarded number.
        assertEquals(1, dids.getCount());
        assertEquals("01722222222", first(dids, "forwardedNumber"));

        TopUpLogEntry topUp = new TopUpLogEntry();
        topUp.topupid = 42;
        topUp.number = "01712345678";
        topUp.amount = "10";
        topUp.status = 2;
        db.createTopUpLog(topUp);
        // Status 2 lists the top-up as pending, with its id as text; the update then stores status
        // 1.
        assertArrayEquals(new String[]{"42"}, db.getPendingTopUpID());
        db.updateTopUpLog(42, 1);
        assertEquals(1, db.getTopUpStatus("42"));

        InAppPurchaseLogEntry purchase = new InAppPurchaseLogEntry();
        purchase.amount = "5";
        purchase.token = "tok";
        purchase.product_id = "credit5";
        db.createInappLog(purchase);
        assertEquals("tok", first(db.getInAppLogs(), "token"));

        db.clearAllData();
        for (Cursor c : new Cursor[]{db.getCallLogs(), db.getSmsLogs(), db.getSubsciber(), db.getUserDIDs(), db.getTopUpLogs()})
            assertEquals(0, c.getCount());
        // a purchase not yet credited by the server outlives the logout
        assertTrue(db.hasPendingPurchase());
    }

    @Test
    public void subscriberIsFoundByALongerFormOfItsNumber()
    {
        db.createSubscriber("01712345678");
        // The stored "01712345678" matches the number with the country code in front, and the
        // lookup returns the stored form.
        assertTrue(db.checkForSubscriber("+8801712345678"));
        assertEquals("01712345678", db.getSubscribedNumber("+8801712345678"));
        assertFalse(db.checkForSubscriber("01799999999"));
    }

    @Test
    public void groupMessagesMembersAndCreator()
    {
        MessageEntry m = new MessageEntry();
        m.number = "bob";
        m.callerId = "call-9";
        m.content = "hi";
        db.createMessageLog(m);
        m.groupId = "g1";
        db.createGroupMessageLog(m);
        db.createGroupMessageLog(m);
        // Adding the same message to the group twice still leaves a single row in it.
        assertEquals(1, db.getGroupMessages("g1", 10).getCount());

        db.createSubscriber("0171");
        Cursor members = db.getGroupMembers(new String[]{"0171", "0199"});
        int number = members.getColumnIndex("number");
        // Members come back for each number asked, in the order given, including a number that is
        // not a subscriber.
        assertTrue(members.moveToPosition(1));
        assertEquals("0199", members.getString(number));

        // 1 marks the group we created, as IMMessageProcessor passes it
        db.createGroup("t", "g1", "G", "bob;0171", 1);
        assertEquals(1, db.checkIfCreator("g1"));
        assertEquals(0, db.checkIfCreator("unknown"));
    }
}
