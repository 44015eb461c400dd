/*
 * Checks mobile top-up against a local top-up server in three cases. A request charges alice and
 * shows in the report; a report built from stored log rows shows day headers; and a toast appears
 * when the server port refuses connections. Each test signs in through requestTopUp, which
 * launches a new Host, waits for SIP registration and opens the top-up screen, so anything a test
 * changes before calling it applies from the start.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.TopUpLogEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInRule;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class MobileTopUpTest {
    @Rule
    public StandInRule standIns = new StandInRule();
    private Host host;

    @Before
    public void signedIn() {
        standIns.servers.accounts.create("alice", "secret", "10");
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "alice").putString("password", "secret").commit();
    }

    private void requestTopUp(String button) throws InterruptedException {
        host = new Host().launch();
        until(() -> SIPProvider.registrationFlag);
        host.start(new Intent(RuntimeEnvironment.getApplication(), MobileTopUpMainActivity.class));
        host.tap(button);
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Allows at most 200 rounds of 50 ms, about ten seconds; the final assert fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            host.waitFor(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void topUpThroughTheServer() throws Exception {
        requestTopUp("request_topup_layout");
        until(() -> host.texts().contains("Price: 1.20"));
        assertTrue(host.texts().containsAll(Arrays.asList("Bangladesh", "Mobi One", "100")));
        host.type("mobile_number", "8801711000000");
        host.tap("topup_button");
        until(() -> host.texts().contains("Top-up of 100 to 8801711000000 done, 1.20 charged"));
        // 10 less 1.20 leaves 8.80; assertEquals on BigDecimal also compares scale, so the balance
        // must read 8.80, not 8.8.
        assertEquals(new BigDecimal("8.80"), standIns.servers.accounts.get("alice").balance);
        // button1 is not an app id, so Host falls back to Android's id, which is the dialog's
        // positive button.
        host.tap("button1");
        host.tap("topup_report_layout");
        assertTrue(host.texts().containsAll(Arrays.asList("Today", "8801711000000", "100", "Done")));
    }

    @Test
    public void reportHasDayHeaders() throws Exception {
        long day = 24 * 3600 * 1000L;
        // One entry is a day old and one is at a fixed earlier time, each with its own number
        // built from its time.
        for (long time : new long[]{System.currentTimeMillis() - day, 1700000000000L}) {
            TopUpLogEntry entry = new TopUpLogEntry();
            entry.number = "91" + time;
            entry.amount = "250";
            entry.time = time;
            entry.status = 4;
            DataHelper.getInstance(RuntimeEnvironment.getApplication()).createTopUpLog(entry);
        }
        requestTopUp("topup_report_layout");
        List<String> texts = host.texts();
        assertTrue(texts.containsAll(Arrays.asList("Yesterday", "14, Nov 2023", "Failed")));
        // Newer days come first in the report.
        assertTrue(texts.indexOf("Yesterday") < texts.indexOf("14, Nov 2023"));
    }

    @Test
    public void failedConnectionIsShown() throws Exception {
        // Port 0 picks a free port; the socket closes at the end of the try, so connections to
        // that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            SIPProvider.getStunInfo().topupPort = closed.getLocalPort();
        }
        requestTopUp("request_topup_layout");
        until(() -> "Could not reach the top-up server. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
