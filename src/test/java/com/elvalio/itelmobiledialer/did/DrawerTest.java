/*
 * Drives the navigation drawer of RootActivity against the account held by AccountRule. Each test
 * stores a comma-separated DID list on alice's account, opens the drawer and waits for the
 * caller-ID list to load, then taps rows of the caller-ID list or the menu list. Results are read
 * from the top activity, from the fragment in page_container, from toasts, from the "MobileDialer"
 * preferences and from the data stored on alice's account. The host field is set by openDrawer, so
 * every test calls it first.
 */
package com.elvalio.itelmobiledialer.did;

import static com.elvalio.itelmobiledialer.dialer.AccountRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.dialer.AccountRule;
import com.elvalio.itelmobiledialer.dialer.FanytelWebActivity;
import com.elvalio.itelmobiledialer.dialer.RateListActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeOptionMoreActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.UserActivity;
import com.elvalio.itelmobiledialer.dialer.WebViewFragment;
import com.elvalio.itelmobiledialer.packages.PackageActivity;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.topup.MobileTopUpMainActivity;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.senatel.bbcall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import start.ShadowWebPage;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public AccountRule rule = new AccountRule();
    private Host host;
    /**
     * Field initializers run in declaration order, so rule and its app already exist when this
     * line reads the preferences.
     */
    private final SharedPreferences prefs = rule.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

    /**
     * Stores the DIDs on the account, launches RootActivity and opens the drawer, then waits for
     * the caller-ID list to fill. For "15550001,15550002" the split gives 2 entries, so it waits
     * for 4 rows.
     */
    private ListView openDrawer(String dids) throws Exception {
        rule.alice.data.put("dids", dids);
        host = rule.host.start(new Intent(rule.app, RootActivity.class));
        host.tap("menu_button");
        ListView callerIds = (ListView) host.find("listView");
        // "No Caller ID", the DIDs and the footer
        until(host, () -> callerIds.getCount() == dids.split(",").length + 2);
        return callerIds;
    }

    /**
     * Clicks one child view of a row by building that row fresh from the adapter with no recycled
     * view, so any adapter position works, visible or not. It settles afterwards so that the
     * activities or dialogs the click starts are in place before the caller checks them.
     */
    private void tap(String listId, int row, int viewId) {
        ListView list = (ListView) host.find(listId);
        list.getAdapter().getView(row, null, list).findViewById(viewId).performClick();
        host.settle();
    }

    /**
     * Returns the fragment shown in page_container of the top activity, or null once it has been
     * popped.
     */
    private Object page() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        openDrawer("15550001");
        assertTrue(host.texts().contains("User: alice"));
        // Indexed by menu row. The null rows are checked separately below: row 2 opens a dialog
        // and row 4 shows a fragment instead of starting an activity.
        Class<?>[] screens = {UserActivity.class, RechargeOptionMoreActivity.class, null, PackageActivity.class, null,
                MobileTopUpMainActivity.class, RechargeReportActivity.class, RateListActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                tap("listViewMore", i, R.id.menu_layout);
                assertEquals(screens[i], host.top().getClass());
                // Closes each opened screen and settles so that the next tap lands on the drawer
                // activity again.
                host.top().finish();
                host.settle();
            }
        }
        tap("listViewMore", 4, R.id.menu_layout);
        assertTrue(page() instanceof GlobalNumberSettingsFragment);
        host.back();
        assertNull(page());

        // The menu button is tapped again before each further menu row is used.
        host.tap("menu_button");
        tap("listViewMore", 2, R.id.menu_layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
        host.settle();
        assertTrue(page() instanceof WebViewFragment);
        host.back();
        assertNull(page());

        host.tap("menu_button");
        ListView menu = (ListView) host.find("listViewMore");
        // Clicked directly without settling, because only the intent it starts is checked, against
        // the drawer's WHATSAPP_SUPPORT_LINK.
        menu.getAdapter().getView(8, null, menu).findViewById(R.id.menu_layout).performClick();
        assertEquals(NavDrawerFragment.WHATSAPP_SUPPORT_LINK, shadowOf(rule.app).getNextStartedActivity().getDataString());
        // With registrationFlag false, row 7, which opened RateListActivity above, shows the
        // no-internet message instead.
        SIPProvider.registrationFlag = false;
        tap("listViewMore", 7, R.id.menu_layout);
        assertTrue(host.texts().contains(rule.app.getString(R.string.no_internet_title)));
    }

    @Test
    public void callerIdIsChosenFromTheFetchedDids() throws Exception {
        openDrawer("15550001,15550002");
        // Row 0 is "No Caller ID", so row 2 is the second DID, which gives did_id "2" and phone
        // "15550002".
        tap("listView", 2, R.id.radio_image);
        assertEquals("15550002", prefs.getString("phone", ""));
        assertEquals("2", prefs.getString("did_id", ""));
        assertEquals("Called ID changed to: 15550002", ShadowToast.getTextOfLatestToast());
        // Choosing row 0 clears the caller ID: phone becomes "Unknown" and did_id "-1".
        tap("listView", 0, R.id.radio_image);
        assertEquals("Unknown", prefs.getString("phone", ""));
        assertEquals("-1", prefs.getString("did_id", ""));
        assertEquals("Called ID removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doNotDisturbIsSetOnEveryDid() throws Exception {
        openDrawer("15550001,15550002");
        host.tap("do_not_disturb_switch");
        until(host, () -> prefs.getBoolean("do_not_disturb", false));
        assertEquals("true", rule.alice.data.get("dnd.1"));
        assertEquals("true", rule.alice.data.get("dnd.2"));
        assertEquals("'Do not Disturb' enabled ", ShadowToast.getTextOfLatestToast());
        // Changing the server-side password makes the second toggle fail. The stored preference
        // must then stay true rather than follow the switch.
        rule.alice.password = "changed";
        host.tap("do_not_disturb_switch");
        until(host, () -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs.getBoolean("do_not_disturb", false));
    }

    @Test
    public void globalNumberForwardsADid() throws Exception {
        openDrawer("15550001");
        host.tap("global_number");
        ListView dids = (ListView) host.find("did_list");
        until(host, () -> dids.getCount() == 1);
        dids.performItemClick(null, 0, 0);
        host.settle();
        host.tap("ok_btn");
        assertEquals("Number cannot be empty", ShadowToast.getTextOfLatestToast());
        host.tap("country_layout");
        int uk = CountryCodes.getIndexOfArrayFromCountryName("United Kingdom");
        ((ListActivity) host.top()).getListView().performItemClick(null, uk, uk);
        host.settle();
        host.type("number", "07700900123");
        host.tap("ok_btn");
        until(host, () -> dids.getAdapter().getItem(0).toString().endsWith("Forwarded to +447700900123"));
        assertEquals("+447700900123", rule.alice.data.get("forward.1"));
    }

    @Test
    public void historyOpensTheUsersReports() throws Exception {
        openDrawer("15550001");
        rule.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", "se&cret#").commit();
        host.tap("number_layout");
        WebView web = host.top().findViewById(R.id.webView1);
        assertEquals(FanytelWebActivity.class, host.top().getClass());
        assertEquals("POST https://reports.dialer.example/report/home/index.jsp username=alice&password=se%26cret%23", ((ShadowWebPage) Shadow.extract(web)).page);
    }
}
