/*
 * Tests the contacts screens over a contacts provider installed by TestContactsProvider. Before
 * each test 21 contacts are added: 20 have numbers and one has none, and the username is stored.
 * The tests open the list through the launcher's contacts tab, or start PhoneBookFragmentActivity
 * directly as a number picker, and wait with GoogleSignUpTest.await for the list to load. The row
 * helpers only find rows that are currently laid out.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static com.elvalio.itelmobiledialer.dialer.GoogleSignUpTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.senatel.bbcall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Host;
import start.TestContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
    /**
     * Eighteen names, each given the number "555 01" followed by its length, so "Anna" gets "555
     * 014". With Amy and Bob this makes the 20 listed contacts.
     */
    private static final String NAMES = "Anna Carl Dora Eve Finn Gail Hugo Ivy Jack Kim Liam Mia Ned Omar Pia Rosa Sam Tom";
    private final Host host = new Host();
    private long amy;
    private String bob;

    @Before
    public void contacts() {
        TestContactsProvider.install();
        for (String name : NAMES.split(" ")) {
            TestContactsProvider.add(name, "555 01" + name.length());
        }
        // Amy has two numbers; the picker test returns her second, "555 0199". Her id is kept to
        // check which contact the details screen opens.
        amy = TestContactsProvider.add("Amy", "555 0100", "555 0199");
        bob = String.valueOf(TestContactsProvider.add("Bob", "555 0103"));
        TestContactsProvider.add("Nonumber");
        // A static flag, so it is reset here for each test.
        PhoneBookFragmentActivity.forContactPick = false;
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").commit();
    }

    /** From the launcher to the contacts tab, with the list loaded. */
    private ListView openContacts() throws Exception {
        host.launch().tap("tab_contacts");
        ListView list = (ListView) host.find("list");
        await(() -> list.getCount() == 20);
        assertEquals(20, list.getCount()); // not "Nonumber", who has no number
        return list;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tvName)).getText().toString();
    }

    /**
     * Fails the test with the name when no laid-out row shows it.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name(list.getChildAt(i)).equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    @Test
    public void browseSearchAndJumpByTheSideIndex() throws Exception {
        ListView list = openContacts();
        assertEquals("Amy", name(list.getChildAt(0)));
        View index = host.find("side_index");
        // The eighth letter of the side index, "H"; a touch at its vertical middle must scroll the
        // list so Hugo comes first.
        View s = ((android.view.ViewGroup) index).getChildAt(7);
        assertEquals("H", ((TextView) s).getText().toString());
        long t = SystemClock.uptimeMillis();
        index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, s.getTop() + s.getHeight() / 2, 0));
        host.settle();
        assertEquals("Hugo", name(list.getChildAt(0)));

        // "Mi" matches only Mia among the names.
        host.type("searchText", "Mi");
        await(() -> list.getCount() == 1);
        host.settle();
        assertEquals(1, list.getCount());
        assertEquals("Mia", name(list.getChildAt(0)));
    }

    @Test
    public void aPickedNumberGoesBackToTheScreenThatAskedForIt() throws Exception {
        // Started with for_number_pickup, so choosing a number must finish the picker with that
        // number as its result.
        Activity picker = host.start(new Intent(RuntimeEnvironment.getApplication(), PhoneBookFragmentActivity.class)
                .putExtra("for_number_pickup", true)).top();
        ListView list = (ListView) host.find("list");
        await(() -> list.getCount() == 20);
        row(list, "Amy").findViewById(R.id.content).performClick();
        host.settle();
        // Tapping Amy opens a details screen whose intent carries her contact id as "_id".
        assertEquals(amy, host.top().getIntent().getLongExtra("_id", 0));
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Amy", "555 0100", "555 0199")));
        ListView numbers = (ListView) host.find("numbers");
        // Position 1 is Amy's second number, "555 0199".
        numbers.performItemClick(numbers.getChildAt(1), 1, 0);
        host.settle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("555 0199", shadowOf(picker).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void aContactAddedToFavouritesIsListedThereUntilRemoved() throws Exception {
        ListView contacts = openContacts();
        host.tap("favorite_tab_layout");
        host.tap("add_contact_button");
        // Bob is picked from the contacts list while the favourites tab is open, which adds him to
        // the favourites.
        row(contacts, "Bob").findViewById(R.id.content).performClick();
        ListView favourites = (ListView) host.find("favorite");
        await(() -> favourites.getChildCount() == 1);
        assertTrue(ContactEngine.isFavourite(host.top(), bob));
        // Delete mode makes the remove button of each favourite row visible.
        host.tap("delete_fav_button");
        View remove = row(favourites, "Bob").findViewById(R.id.delete_from_fav);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        await(() -> favourites.getCount() == 0);
        assertFalse(ContactEngine.isFavourite(host.top(), bob));
    }

    @Test
    public void addContactOpensTheSystemInsertScreen() throws Exception {
        openContacts();
        host.tap("add_contact_button");
        Intent insert;
        // Skips the other activities started before, until the insert intent comes up.
        do {
            insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_INSERT.equals(insert.getAction()));
        assertEquals(Contacts.CONTENT_URI, insert.getData());
    }
}
