/*
 * Drives the Google sign-up screen under Robolectric and checks what it does with each answer from
 * the servers that the StandInRule provides. signUp sets the Firebase identity through system
 * properties, builds the activity, ticks the terms box, taps sign in, and answers the captured
 * sign-in request with a Google account for the same email. Each test then polls the main looper
 * with await until an outcome shows. The outcomes are a finished activity with stored credentials,
 * or the verification-failure toast. forgetFirebaseAccount clears the properties after every test,
 * so no identity carries over to the next one.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.senatel.bbcall.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignUpTest
{
    /**
     * Supplies the servers the screens talk to; the tests read and seed its account store through
     * standIns.servers.accounts.
     */
    @Rule
    public StandInRule standIns = new StandInRule();

    @After
    public void forgetFirebaseAccount()
    {
        // System properties outlive a single test, so without this a later test would start with
        // the last test's Firebase account already set.
        System.clearProperty("firebase.email");
        System.clearProperty("firebase.uid");
    }

    /** Runs the main looper (clock included) until done holds, up to 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException
    {
        // The loop gives up silently after 100 rounds, about 10 s of looper time. Callers
        // therefore assert the outcome themselves afterwards rather than rely on await to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            // idleFor advances the paused looper's clock as well as running due tasks, so delayed
            // posts fire. The short real sleep lets background network threads make progress
            // between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Ticks the terms, taps sign in and answers Google's sign-in with the account Firebase is set to. */
    private GoogleSignInActivity signUp(String email, String uid)
    {
        // Both properties must be set before the activity is built and the button tapped, because
        // the sign-in answer is matched against them.
        System.setProperty("firebase.email", email);
        System.setProperty("firebase.uid", uid);
        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        // The terms box is ticked first; the test relies on that tick coming before the sign-in
        // tap.
        activity.findViewById(R.id.terms_check).performClick();
        activity.findViewById(R.id.sign_in_button).performClick();
        // The sign-in request is taken from the started-for-result queue so that the reply below
        // goes back to the same request.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        // The account travels under the extra key googleSignInAccount with RESULT_OK, which is the
        // shape the activity's result handler is given here.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        return activity;
    }

    @Test
    public void googleSignUpCreatesTheAccountAndStoresItsCredentials() throws Exception
    {
        GoogleSignInActivity activity = signUp("ann@example.com", "uid-ann-1");
        await(activity::isFinishing);
        SharedPreferences pref = activity.getSharedPreferences("MobileDialer", 0);
        assertEquals("ann_example.com", pref.getString("username", ""));
        assertEquals(standIns.servers.accounts.get("ann_example.com").password, pref.getString("password", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartUpActivtiy.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("loggedin", false));
        // No log line may carry the uid-derived token or the text passwordBase64, so credentials
        // must not appear in the log output.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("token-uid-ann-1") || log.msg.contains("passwordBase64")));
    }

    @Test
    public void refusedSignUpShowsTheFailureToast() throws Exception
    {
        standIns.servers.accounts.create("bob_example.com", "pw", "0").data.put("uid", "someone-else");
        GoogleSignInActivity activity = signUp("bob@example.com", "uid-bob-1");
        String failed = "Google Sign In Verification failed from iTel Server";
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // After the refusal nothing is written, so the username read falls back to its empty
        // default.
        assertEquals("", activity.getSharedPreferences("MobileDialer", 0).getString("username", ""));
    }

    @Test
    public void withTheBillingServerDownSignUpShowsTheFailureToast() throws Exception
    {
        // Port 0 binds a free port; closing the socket at the end of the block leaves that port
        // with nothing listening, so billing calls are refused at once.
        try (ServerSocket closed = new ServerSocket(0))
        {
            SIPProvider.getStunInfo().billingUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/billing/";
        }
        signUp("cy@example.com", "uid-cy-1");
        String failed = "Google Sign In Verification failed from iTel Server";
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
