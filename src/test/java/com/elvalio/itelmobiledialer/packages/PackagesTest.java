/*
 * Tests the package screens against a local account server: openPackages creates alice with a
 * given balance, launches the Host and starts PackageActivity on top of it. The tests then wait on
 * toasts or on-screen texts and read alice's balance from the server, checking both a purchase
 * that succeeds and one that is refused.
 */
package com.elvalio.itelmobiledialer.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

import standin.StandInRule;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
    @Rule
    public StandInRule standIns = new StandInRule();
    private Host host;

    @Before
    public void signedIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "alice").putString("password", "secret").commit();
    }

    /**
     * The account must exist before launch, because the launch signs in with the stored
     * credentials.
     */
    private Host openPackages(String balance) {
        standIns.servers.accounts.create("alice", "secret", balance);
        host = new Host().launch();
        return host.start(new Intent(RuntimeEnvironment.getApplication(), PackageActivity.class));
    }

    /**
     * Polls up to 200 times with 50 ms waits, about 10 seconds, then asserts so a timeout fails
     * the test.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            host.waitFor(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void noSubscribedPackages() throws Exception {
        openPackages("10");
        until(() -> "You have no active packages".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void buyPackage() throws Exception {
        openPackages("10");
        host.tap("add_package");
        until(() -> host.texts().contains("World 100 - 100 min"));
        assertTrue(host.texts().contains("$5"));
        host.tap("visible_layout");
        assertTrue(host.texts().contains("* Valid for 30 days"));
        // The package costs $5, so a balance of 10 must drop to 5 and the app must return to
        // PackageActivity.
        host.tap("buy_btn");
        until(() -> host.texts().contains("World 100"));
        assertEquals(PackageActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("Add more packages"));
        assertEquals(new BigDecimal("5"), standIns.servers.accounts.get("alice").balance);
    }

    @Test
    public void tooLittleBalanceIsRefused() throws Exception {
        openPackages("4");
        host.tap("add_package");
        until(() -> host.texts().contains("World 100 - 100 min"));
        // A balance of 4 is below the $5 price, so the purchase is refused, the buy screen stays
        // on top and the balance is unchanged.
        host.tap("buy_btn");
        until(() -> "Insufficient balance".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PackageBuyActivity.class, host.top().getClass());
        assertEquals(new BigDecimal("4"), standIns.servers.accounts.get("alice").balance);
    }
}
