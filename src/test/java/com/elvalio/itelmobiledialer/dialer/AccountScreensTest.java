/*
 * Robolectric tests of the account screens driven through the Host: the balance shown after
 * registration and after a new registration, the profile screen reading and saving the server's
 * data and opening its rows, and the caller-id list re-registering and logout clearing the
 * account. A receiver records the extra keys of each broadcast sent to the dialer's GUI intent
 * action.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.dialer.AccountRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @Rule
    public AccountRule rule = new AccountRule();
    private final List<String> requests = new ArrayList<>();

    private String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void balanceComesWithRegistrationAndFollowsUpdateBalance() throws Exception {
        // With the balance cleared, the $10.00 shown can only come from registration, not from the
        // value AccountRule set.
        SIPProvider.currentBalance = null;
        Host host = rule.host.launch();
        until(host, () -> text(host, "balance").equals("$10.00"));
        host.start(new Intent(rule.app, TransferCreditActivity.class));
        rule.servers.accounts.credit(rule.alice, new BigDecimal(2));
        // After the server credit of 2, this start_registration broadcast is what the test relies
        // on to bring $12.00 to the open transfer screen's info field.
        LocalBroadcastManager.getInstance(rule.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("start_registration", ""));
        until(host, () -> text(host, "info").equals("$12.00"));
        host.back();
        // Back on the first screen, the balance shows the new value as well.
        assertEquals("$12.00", text(host, "balance"));
    }

    @Test
    public void profileIsReadAndSavedAndRowsOpenTheirScreens() throws Exception {
        rule.alice.data.put("name", "Ann Lee");
        rule.alice.data.put("emailID", "ann@example.org");
        Host host = rule.host.start(new Intent(rule.app, UserActivity.class));
        until(host, () -> text(host, "full_name").equals("Ann Lee"));
        assertEquals("ann@example.org", text(host, "email_edit"));
        host.type("full_name", "Ann Smith");
        host.tap("save_button");
        // Saving sends the edited name to the server account.
        until(host, () -> "Ann Smith".equals(rule.alice.data.get("name")));
        host.tap("ivLogOut");
        assertTrue(host.texts().contains(rule.app.getString(R.string.log_out_confirmation)));
        // Cancel dismisses the logout confirmation so the next row can be tapped.
        host.tap("cancel_btn");
        host.tap("clBuyCredits");
        assertTrue(host.top() instanceof InAppPurchaseActivity);
    }

    @Test
    public void callerIdPickReRegistersAndLogoutClearsTheAccount() throws Exception {
        rule.alice.data.put("dids", "15550001");
        LocalBroadcastManager.getInstance(rule.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only the extra keys, in the order the broadcasts arrive.
                requests.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        Host host = rule.host.start(new Intent(rule.app, AccountSettingsActivity.class));
        ListView list = (ListView) host.find("listView");
        // Waits for the list to fill to three rows before clicking the second one.
        until(host, () -> list.getCount() == 3);
        list.getChildAt(1).findViewById(R.id.root_layout).performClick();
        host.settle();
        SharedPreferences prefs = rule.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        assertEquals("15550001", prefs.getString("phone", ""));
        // Picking a caller id stores it as "phone" and asks for an unregister followed by a new
        // registration, in that order.
        assertEquals(List.of("send_unregister", "start_registration"), requests);

        host.tap("logout");
        host.tap("ok_btn");
        // Runs main-looper tasks due within the next second before the results are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.settle();
        // Logout empties the stored username, asks to stop registration, removes the caller ids
        // and opens GoogleSignInActivity.
        assertEquals("", prefs.getString("username", null));
        assertTrue(requests.contains("stop_registration"));
        assertFalse(DataHelper.getInstance(rule.app).getUserDIDs().moveToFirst());
        assertTrue(host.top() instanceof GoogleSignInActivity);
    }
}
