/*
 * Takes the sign-in path from the launcher to the dial pad and checks how DialerService registers
 * with the switch server that the StandInRule provides. setUp creates alice with password secret
 * and balance 12.50. logIn builds StartUpActivtiy, starts the DialerService and SignupMainActivity
 * it launches, opens the log-in screen, fills it and taps sign in. The controllers are kept in
 * fields so tests can pause or resume screens later and tearDown can destroy the service. The last
 * test skips the screens and drives the service through broadcasts on its GUI intent action.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Rule
    public StandInRule standIns = new StandInRule();
    /**
     * Set only once a test builds the service; tearDown checks for null because some paths never
     * get that far.
     */
    private ServiceController<DialerService> service;
    private ActivityController<StartUpActivtiy> start;
    private ActivityController<SignupLoginActivity> loginScreen;

    @Before
    public void setUp()
    {
        standIns.servers.accounts.create("alice", "secret", "12.50");
    }

    @After
    public void tearDown()
    {
        if (service != null)
        {
            service.destroy();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 200 rounds of 50 ms, about 10 s, running the main looper each round. It then
        // asserts, so a condition that never holds fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** From the launcher to the log-in screen, types the credentials and taps sign in. */
    private SignupLoginActivity logIn(String user, String password)
    {
        start = Robolectric.buildActivity(StartUpActivtiy.class).setup();
        // The launcher's first started service and next started activity are taken in this order
        // and built by hand, since Robolectric does not start them itself.
        service = Robolectric.buildService(DialerService.class, shadowOf(start.get()).getNextStartedService()).create();
        SignupMainActivity main = Robolectric.buildActivity(SignupMainActivity.class, shadowOf(start.get()).getNextStartedActivity()).setup().get();
        // The launcher is paused here so a test can resume it later and read the activity it
        // starts after sign-in.
        start.pause();
        main.findViewById(R.id.login_button).performClick();
        loginScreen = Robolectric.buildActivity(SignupLoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SignupLoginActivity login = loginScreen.get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin_button).performClick();
        return login;
    }

    @Test
    public void logInRegistersAndTheDialPadShowsRegisteredAndTheBalance() throws Exception
    {
        SignupLoginActivity login = logIn("alice", "secret");
        await(login::isFinishing);
        // Finishing the log-in screen is awaited first, and by then the switch server has a
        // registration for alice.
        assertTrue(standIns.servers.switchServer.registrations.containsKey("alice"));
        // Resuming the launcher after sign-in makes it start the next screen, which is built as
        // RootActivity.
        start.resume();
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        RootActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        assertEquals(root.getString(R.string.registered), ((TextView) root.findViewById(R.id.registration_status)).getText().toString());
        // The dial pad shows the seeded balance 12.50 with a dollar sign.
        assertEquals("$12.50", ((TextView) root.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsInvalidLoginAndClearsTheCredentials() throws Exception
    {
        logIn("alice", "wrong");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Invalid Login. Please try again.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The default is x, so the assertion passes only if the username key is stored as an empty
        // string, not merely absent.
        assertEquals("", pref.getString("username", "x"));
        assertFalse(SIPProvider.registrationFlag);
        assertTrue(standIns.servers.switchServer.registrations.isEmpty());
    }

    @Test
    public void anAnswerThatComesWhileTheScreenIsAwayStillEndsTheSpinner() throws Exception
    {
        SignupLoginActivity login = logIn("alice", "secret");
        // One main-looper task runs so sign-in starts. The loop then waits in real time for the
        // server to record the registration, without running the looper, so the answer stays
        // queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        for (int i = 0; i < 200 && !standIns.servers.switchServer.registrations.containsKey("alice"); i++)
        {
            Thread.sleep(50);
        }
        // The log-in screen is paused before the queued answer is handled, so that answer arrives
        // while the screen is away.
        loginScreen.pause();
        await(login::isFinishing);
        // No progress dialog may still be showing after the screen finishes, even though the
        // answer came while it was paused.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void emptyFieldsAskForUserAndPassword()
    {
        logIn("", "");
        // With blank fields the toast appears at once, with no looper run or server call.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedCredentialsRegisterAtServiceStartAndStopAndUnregisterDoWhatTheySay() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the credentials synchronously, so they are there when the service is
        // created on the next line.
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", "alice").putString("password", "secret").commit();
        service = Robolectric.buildService(DialerService.class).create();
        // Creating the service alone registers with the stored credentials and fetches the balance
        // 12.50.
        await(() -> SIPProvider.registrationFlag && "12.50".equals(SIPProvider.currentBalance));
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(context);
        bus.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("stop_registration", ""));
        ShadowLooper.idleMainLooper();
        // stop_registration clears the local flag but sends nothing, so the server still holds
        // alice's registration.
        assertFalse(SIPProvider.registrationFlag);
        assertTrue(standIns.servers.switchServer.registrations.containsKey("alice"));
        bus.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("send_unregister", ""));
        // send_unregister removes the registration on the server side.
        await(() -> standIns.servers.switchServer.registrations.isEmpty());
        bus.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("restart_sip_provider", ""));
        // restart_sip_provider registers again, setting the flag and recreating alice's
        // registration on the server.
        await(() -> SIPProvider.registrationFlag && standIns.servers.switchServer.registrations.containsKey("alice"));
    }
}
