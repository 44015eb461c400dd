/*
 * JUnit rule over the test servers: it creates two accounts with balances, stores the first one's
 * credentials in the "MobileDialer" preferences and marks SIPProvider as registered with balance
 * "10", so screens open signed in. Afterwards it stops DialerService and lets the host settle
 * before the servers go down.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.StandInRule;
import start.Host;

/** The stand-ins and the app's host, with alice (secret, 10.00) signed in and registered, and bob (pw, 1.00). */
public class AccountRule extends StandInRule {
    public Accounts.Account alice, bob;
    public final Application app = RuntimeEnvironment.getApplication();
    public final Host host = new Host();

    @Override
    protected void before() throws Throwable {
        super.before();
        alice = servers.accounts.create("alice", "secret", "10.00");
        bob = servers.accounts.create("bob", "pw", "1.00");
        // commit writes at once, so the app can read the credentials as soon as it starts.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("password", "secret").commit();
        SIPProvider.registrationFlag = true;
        SIPProvider.currentBalance = "10";
    }

    @Override
    protected void after() {
        app.stopService(new Intent(app, DialerService.class));
        host.settle();
        super.after();
    }

    public static void until(Host host, BooleanSupplier done) throws InterruptedException {
        // Up to 100 waits of 100 ms, about ten seconds, before failing with the texts on screen.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.waitFor(100);
        }
        assertTrue("timed out on " + host.texts(), done.getAsBoolean());
    }

    public static boolean is(Accounts.Account a, String balance) {
        // compareTo ignores scale, so "10.00" matches a balance of 10, which equals would not.
        return a.balance.compareTo(new BigDecimal(balance)) == 0;
    }
}
