/*
 * Robolectric end-to-end tests of calls made through the app's screens against the test servers: a
 * switch server whose registrations the tests poll and a gateway for numbered calls. A shared Host
 * launches and taps screens, ShadowVoiceTrack keeps what each track played so heard and played can
 * check the tone and how much audio flowed, and a second SIPProvider with its own preferences acts
 * as the other user. signedIn creates the caller's account and stores its credentials before any
 * screen starts; stop ends the peer, DialerService and pending work after each test.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.calllog.CallDeatialsActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.media.Ringer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.senatel.bbcall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInRule;
import start.Host;
import start.ShadowVoiceTrack;

@RunWith(RobolectricTestRunner.class)
public class CallTest
{
    @Rule
    public StandInRule standIns = new StandInRule();
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private static final double RING_BACK_HZ = 425; // assets/rbt.g729
    /**
     * The second user's provider, if a test made one; stop ends it.
     */
    private SIPProvider peer;
    /**
     * The intent the peer's provider would start, captured instead of launched and cleared by
     * peerScreen once used.
     */
    private Intent peerScreen;

    @Before
    public void signedIn()
    {
        standIns.servers.accounts.create("alice", "secret", "10");
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "secret").commit();
    }

    @After
    public void stop()
    {
        if (peer != null)
        {
            peer.stop();
        }
        app.stopService(new Intent(app, DialerService.class));
        host.settle();
    }

    private void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 100 times, 100 ms apart, about ten seconds, then fails if the condition
        // still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            host.waitFor(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether every track played lately (its last 300 ms) is mostly the tone; false before any plays. */
    private static boolean heard(double hz)
    {
        // allMatch is true for an empty map, hence the isEmpty check.
        return !ShadowVoiceTrack.PLAYED.isEmpty() && ShadowVoiceTrack.PLAYED.values().stream().allMatch(t -> ShadowVoiceTrack.tone(t, 30, hz) > 0.5);
    }

    private static int played()
    {
        // Total entries over all tracks; it grows as audio plays, so tests compare it before and
        // after a wait.
        return ShadowVoiceTrack.PLAYED.values().stream().mapToInt(List::size).sum();
    }

    /** Another registered user: a second SIPProvider with its own preferences; its call screen is opened by the test. */
    private SIPProvider peer(String user) throws InterruptedException
    {
        standIns.servers.accounts.create(user, "secret", "10");
        // The wrapper gives the peer preferences named after its user, so the two providers do not
        // share credentials, and keeps its activity starts in peerScreen.
        peer = new SIPProvider(new ContextWrapper(app)
        {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode)
            {
                return super.getSharedPreferences(user, mode);
            }

            @Override
            public void startActivity(Intent intent)
            {
                peerScreen = intent;
            }
        });
        // The name passed here is ignored: the wrapper returns the user's own preferences.
        peer.getService().getSharedPreferences("", 0).edit().putString("username", user).putString("password", "secret").commit();
        peer.start();
        // Waits until the switch server lists the user before the peer is used.
        await(() -> standIns.servers.switchServer.registrations.containsKey(user));
        return peer;
    }

    /** From the launcher, registered, dials the number on the dial pad: the call screen. */
    private Activity dial(String number) throws InterruptedException
    {
        // Only the first dial launches the app and waits for registration; later dials start from
        // whatever screen is on top.
        if (host.top() == null)
        {
            host.launch();
            await(() -> standIns.servers.switchServer.registrations.containsKey("alice"));
        }
        host.type("number", number);
        host.tap("call_button");
        return host.top();
    }

    @Test
    public void dialRingsWithRingBackConnectsHearsItselfHoldsEndsAndTheLogAndBalanceShowIt() throws Exception
    {
        // Cleared so heard judges only this call's audio.
        ShadowVoiceTrack.PLAYED.clear();
        Activity screen = dial("8801712345678");
        await(() -> text(screen, R.id.call_state).equals("Ringing…") && heard(RING_BACK_HZ));
        // the gateway sends back what it gets: the microphone's tone
        await(() -> text(screen, R.id.call_state).equals("Connected") && heard(ShadowVoiceTrack.MICROPHONE_HZ));
        host.tap("call_hold");
        host.waitFor(300);
        // After a 300 ms pause, the played count must stay the same for the next 700 ms while the
        // call is held.
        int held = played();
        host.waitFor(700);
        assertEquals(held, played());
        host.tap("call_hold");
        // Taking the call off hold makes audio play again.
        await(() -> played() > held);
        await(() -> text(screen, R.id.call_duration).matches("0:0[1-9]"));
        host.tap("call_end");
        // The call's charge shows as a balance that is no longer "10"; it must then equal the
        // server's balance in plain form and the balance text on the root screen.
        await(() -> host.top() instanceof RootActivity && !SIPProvider.currentBalance.equals("10"));
        assertEquals(standIns.servers.accounts.get("alice").balance.toPlainString(), SIPProvider.currentBalance);
        assertEquals(UserActivity.getBalance(), text(host.top(), R.id.balance));
        host.tap("tab_calllog");
        // The call log lists the day header, then the number, then the direction with the
        // duration.
        assertEquals("Today", host.texts().get(0));
        assertEquals("8801712345678", host.texts().get(1));
        assertTrue(host.texts().get(2).matches("Dialed .* 0:0[1-9]"));
    }

    /** The other user's call screen, once their provider asks for it. */
    private Activity peerScreen() throws InterruptedException
    {
        await(() -> peerScreen != null);
        // Built by hand from the captured intent, since the peer's context never launches it.
        Activity screen = Robolectric.buildActivity(CallFrameGUIActivity.class, peerScreen).setup().get();
        peerScreen = null;
        return screen;
    }

    @Test
    public void theCalledUserRingsAnswersAndHangsUp() throws Exception
    {
        peer("bob");
        Activity caller = dial("bob");
        Activity callee = peerScreen();
        assertEquals("alice", text(callee, R.id.call_number));
        // The callee rings while unanswered: Ringer runs now and has stopped once both sides are
        // connected.
        assertTrue(Ringer.RUNNING);
        await(() -> text(caller, R.id.call_state).equals("Ringing…"));
        callee.findViewById(R.id.call_answer).performClick();
        // Cleared after answering so audio from the ringing period is not counted.
        ShadowVoiceTrack.PLAYED.clear();
        await(() -> text(caller, R.id.call_state).equals("Connected") && text(callee, R.id.call_state).equals("Connected"));
        assertFalse(Ringer.RUNNING);
        // no echo between users: each side's player plays the tone only if the other's microphone reaches it
        await(() -> ShadowVoiceTrack.PLAYED.size() == 2 && heard(ShadowVoiceTrack.MICROPHONE_HZ));
        callee.findViewById(R.id.call_end).performClick();
        await(() -> text(caller, R.id.call_state).equals("Call ended"));
        // The answered call is logged as received, with the caller's user name as its number.
        Cursor answered = DataHelper.getInstance(app).getReceivedCallLogs();
        assertTrue(answered.moveToFirst());
        assertEquals("alice", answered.getString(answered.getColumnIndex("number")));
    }

    /** The media options, each as its own call to the gateway: the caller hears the ring-back tone, then its own voice back. */
    @Test
    public void everyMediaModeCarriesTheVoiceThere() throws Exception
    {
        // The STUN info is one shared object; each mode below changes it, and finally puts every
        // option back off for later tests.
        StunInfo info = SIPProvider.getStunInfo();
        // Each mode is a list of words, and contains turns on one option per word: "tls prefix"
        // sets useTLSforRTP and rtpHeaderLength 20, while "Bypass" matches both udpBypass and
        // tcpBypass.
        String[] modes = {"byteSaver xor oneByte trailer prefix", "udpBypass", "tcpBypass byteSaver xor oneByte trailer prefix", "tls prefix", "random prefix"};
        try
        {
            for (String mode : modes)
            {
                info.byteSaver = mode.contains("byteSaver") ? 1 : 0;
                info.useXorRTP = mode.contains("xor") ? 1 : 0;
                info.useOneByteSequence = mode.contains("oneByte") ? 1 : 0;
                info.duplicateOutgoingPacket = mode.contains("trailer") ? 1 : 0;
                info.rtpHeaderLength = mode.contains("prefix") ? 20 : 0;
                info.enableSocialBypass = mode.contains("Bypass") ? 1 : 0;
                info.useTCPforRTP = mode.contains("tcp");
                info.useTLSforRTP = mode.contains("tls");
                info.randomOutgoingPacket = mode.contains("random");
                ShadowVoiceTrack.PLAYED.clear();
                // Each mode makes its own call from the root screen the previous mode returned to.
                Activity screen = dial("8801712345678");
                await(() -> text(screen, R.id.call_state).equals("Ringing…") && heard(RING_BACK_HZ));
                await(() -> text(screen, R.id.call_state).equals("Connected") && heard(ShadowVoiceTrack.MICROPHONE_HZ));
                if (mode.contains("trailer"))
                {
                    // a packet that is all trailer holds no audio: it is dropped
                    ((CallFrameGUIActivity) screen).provider.iMediaDataRecv.processMediaData(new DatagramPacket(new byte[] {(byte) 0xFD, (byte) 0xFE, (byte) 0xFF}, 3));
                }
                int connected = played();
                host.waitFor(1000);
                // The mode is the failure message, so a failure names the media option that
                // stopped the audio.
                assertTrue(mode, played() - connected > 50); // and goes on being heard
                host.tap("call_end");
                await(() -> host.top() instanceof RootActivity);
            }
        }
        finally
        {
            // Chained assignment sets every int option to 0.
            info.byteSaver = info.useXorRTP = info.useOneByteSequence = info.duplicateOutgoingPacket = info.rtpHeaderLength = info.enableSocialBypass = 0;
            info.useTCPforRTP = info.useTLSforRTP = info.randomOutgoingPacket = false;
        }
    }

    @Test
    public void rejectGivesTheCallerBusyAndNoAnswerLeavesAMissedCall() throws Exception
    {
        peer("bob");
        Activity caller = dial("bob");
        peerScreen().findViewById(R.id.call_reject).performClick();
        // A rejected call shows Busy to the caller and then returns it to the root screen.
        await(() -> text(caller, R.id.call_state).equals("Busy"));
        await(() -> host.top() instanceof RootActivity);
        dial("bob");
        Activity callee = peerScreen();
        // The caller hangs up before the callee answers, which ends the call on the callee's
        // screen too.
        host.tap("call_end");
        await(() -> text(callee, R.id.call_state).equals("Call ended"));
        // Two missed-call entries, one for each of the two calls that was not answered.
        assertEquals(2, DataHelper.getInstance(app).getMissedCallLogs().getCount());
    }

    @Test
    public void aRecordedCallIsListedShownPlayedSharedCalledBackAndDeleted() throws Exception
    {
        Activity screen = dial("8801712345678");
        await(() -> text(screen, R.id.call_state).equals("Connected"));
        host.tap("call_record");
        host.waitFor(1000);
        host.tap("call_end");
        await(() -> host.top() instanceof RootActivity);
        Cursor recorded = DataHelper.getInstance(app).getRecordedCallLogs();
        assertTrue(recorded.moveToFirst());
        // Column 0 is the entry id, used to find the recording's file path and, at the end, the
        // entry itself.
        long id = recorded.getLong(0);
        File wav = new File(DataHelper.getInstance(app).getFilePath(id));
        // The file may still be growing after the call ends, so the test waits until it holds more
        // than 44 + 8000 bytes.
        await(() -> wav.length() > 44 + 8000);
        // the call's audio: the microphone's tone, and the same tone heard back from the gateway
        short[] audio = new short[2000];
        // Reads the 4000 bytes after the first 44 as 2000 little-endian 16-bit samples.
        ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 44, 4000).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audio);
        // Arrays.asList of a short[] gives a one-element list holding the whole array.
        assertTrue(ShadowVoiceTrack.tone(Arrays.asList(audio), 1, ShadowVoiceTrack.MICROPHONE_HZ) > 0.5);

        host.tap("tab_calllog");
        host.tap("call_log_row");
        Activity details = host.top();
        assertTrue(details instanceof CallDeatialsActivity);
        assertTrue(host.texts().containsAll(Arrays.asList("Unknown", "8801712345678", "Dialed")));
        // ShadowMediaPlayer only plays a data source it has media info for; the 1000 ms duration
        // shows as 0:01.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.tap("play");
        host.waitFor(300);
        assertEquals("0:01", text(details, R.id.totalDuration));

        host.tap("cd_options_button");
        host.find("cd_send_button").performClick();
        // Robolectric records the share intent instead of opening it; the intent must carry
        // audio/wav and a content URI rather than a file path.
        Intent mail = shadowOf(details).getNextStartedActivity();
        assertEquals("audio/wav", mail.getType());
        assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        host.settle();

        host.tap("contactHolder");
        // Tapping the contact calls the number back; ending that call returns to the details
        // screen.
        assertEquals("8801712345678", text(host.top(), R.id.call_number));
        host.tap("call_end");
        await(() -> host.top() == details);
        host.tap("delete_call_log");
        host.tap("button2");
        // Deleting removes both the recording file and the log entry.
        assertFalse(wav.exists());
        assertEquals(0, DataHelper.getInstance(app).getCallLogsByID(id).getCount());
    }

    @Test
    public void aPushStartsTheServiceWhichRegistersAndTakesTheIncomingCall() throws Exception
    {
        // The got_push extra starts the service with no screen open; it must register on its own.
        app.startService(new Intent(app, DialerService.class).putExtra("got_push", ""));
        host.settle();
        await(() -> standIns.servers.switchServer.registrations.containsKey("alice"));
        peer("bob").makeCall("alice");
        // The incoming call shows up as an activity the application starts, with incoming set and
        // the caller's user name as the number.
        await(() -> shadowOf((Application) app).peekNextStartedActivity() != null);
        Intent incoming = shadowOf((Application) app).getNextStartedActivity();
        assertTrue(incoming.getBooleanExtra("incoming", false));
        assertEquals("bob", incoming.getStringExtra("number"));
    }
}
