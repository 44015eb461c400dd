/*
 * Drives the call screen from the state strings that a SIPProvider reports. The starter puts the
 * provider into PROVIDERS under a tag and passes that tag as the "call" extra. onCreate looks the
 * provider up and registers itself with setCallScreen, after which the provider calls showState.
 * Connecting starts a duration tick every second. Any state other than calling, ringing, incoming
 * or connected detaches the screen from the provider and closes it two seconds later. onDestroy
 * stops the callbacks and ringing, releases the sensors and audio, and removes the PROVIDERS entry
 * only when the activity is truly finishing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.calllog.Utilities;
import com.elvalio.itelmobiledialer.media.Ringer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppSensorManager;
import com.elvalio.itelmobiledialer.util.AudioSourceSelectionManager;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.senatel.bbcall.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The call screen: number and name, the call's state and running duration, end, speaker, hold and
 * record; for an incoming call answer and reject, ringing until then. It follows the call of the
 * SIPProvider that started it.
 */
public class CallFrameGUIActivity extends Activity implements AudioSourceSelectionManager.AudioSourceSelectionCallback
{
    /** The speaker is on; Ringer leaves it on when it stops ringing. */
    public static boolean SPEAKER_FLAG = false;
    /** The providers of the calls whose screens are on, by the call's own tag (the screen's "call" extra). */
    public static final Map<String, SIPProvider> PROVIDERS = new ConcurrentHashMap<>();
    SIPProvider provider;
    /**
     * Cleared once the call ends, so onDestroy does not detach from the provider a second time.
     */
    private boolean following = true;
    private TextView stateText, durationText;
    private Ringer ringer;
    private AudioSourceSelectionManager audio;
    private AppSensorManager sensors;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Utilities utilities = new Utilities();
    /**
     * The elapsedRealtime at which the call connected; it stays 0 until then, which also keeps
     * hold and record disabled.
     */
    private long connectedAt;
    private boolean recording;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_frame);
        String number = getIntent().getStringExtra("number");
        String name = ContactEngine.getContactNamefromNumber(this, number);
        ((TextView) findViewById(R.id.call_number)).setText(number);
        ((TextView) findViewById(R.id.call_name)).setText(name == null ? getString(R.string.unknown) : name);
        stateText = findViewById(R.id.call_state);
        durationText = findViewById(R.id.call_duration);
        audio = new AudioSourceSelectionManager(this, this);
        audio.initAudioHandler();
        sensors = new AppSensorManager(this);
        sensors.registerProximitySensor();
        if (getIntent().getBooleanExtra("incoming", false))
        {
            ringer = new Ringer(this);
            ringer.ring();
        }
        provider = PROVIDERS.get(getIntent().getStringExtra("call"));
        provider.setCallScreen(this);
    }

    /** The call's state from the provider, as a string id. */
    public void showState(int state)
    {
        stateText.setText(state);
        // Answer and reject show only while the state is incoming; every other state shows the
        // in-call controls.
        boolean ringing = state == R.string.call_incoming;
        findViewById(R.id.incoming_controls).setVisibility(ringing ? View.VISIBLE : View.GONE);
        findViewById(R.id.call_controls).setVisibility(ringing ? View.GONE : View.VISIBLE);
        if (ringer != null && !ringing)
        {
            // Leaving the incoming state stops the ringer once, passing true only when the call
            // was answered. Setting ringer to null keeps onDestroy from stopping it again.
            ringer.stopRinging(state == R.string.call_connected);
            ringer = null;
        }
        // connectedAt == 0 makes the audio routing and the tick start only on the first connected
        // report, so a repeated report does not post a second tick.
        if (state == R.string.call_connected && connectedAt == 0)
        {
            connectedAt = SystemClock.elapsedRealtime();
            audio.handleChangeAudio();
            tick.run();
        }
        else if (!ringing && state != R.string.call_calling && state != R.string.call_ringing && state != R.string.call_connected)
        {
            // The call is over: the screen shows how it ended for a moment.
            following = false;
            provider.setCallScreen(null);
            handler.removeCallbacks(tick);
            // Delayed so the end state stays readable; removeCallbacksAndMessages in onDestroy
            // drops this if the screen is destroyed first.
            handler.postDelayed(this::finish, 2000);
        }
    }

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            durationText.setText(utilities.milliSecondsToTimer(SystemClock.elapsedRealtime() - connectedAt));
            // Reposts itself every second. The text is the time since connectedAt; for example,
            // 65000 ms shows 1:05.
            handler.postDelayed(this, 1000);
        }
    };

    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.call_answer)
        {
            provider.answerCall();
        }
        else if (id == R.id.call_end || id == R.id.call_reject)
        {
            provider.endCall();
        }
        else if (id == R.id.call_speaker)
        {
            audio.showAudioDialog();
        }
        else if (id == R.id.call_hold && connectedAt > 0)
        {
            provider.sendHoldFlag = !provider.sendHoldFlag;
            ((Button) view).setText(provider.sendHoldFlag ? R.string.call_resume : R.string.call_hold);
            // The button label shows the next action and the state line shows the hold state; hold
            // itself only flips sendHoldFlag on the provider.
            stateText.setText(provider.sendHoldFlag ? R.string.call_on_hold : R.string.call_connected);
        }
        else if (id == R.id.call_record && connectedAt > 0)
        {
            recording = !recording;
            provider.setRecording(recording);
            ((Button) view).setText(recording ? R.string.call_stop_recording : R.string.call_record);
        }
    }

    @Override
    public void onAudioSourceSelected(AudioSourceSelectionManager.AudioSource source)
    {
        // Only the speaker source sets SPEAKER_FLAG; any other route clears it.
        SPEAKER_FLAG = source == AudioSourceSelectionManager.AudioSource.SPEAKER;
        ((Button) findViewById(R.id.call_speaker)).setText(SPEAKER_FLAG ? R.string.call_speaker_off : R.string.call_speaker);
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        if (ringer != null)
        {
            ringer.stopRinging(false);
        }
        if (following)
        {
            provider.setCallScreen(null);
        }
        // A configuration change recreates the screen without finishing, so the entry stays in the
        // map for the new instance to look up.
        if (isFinishing())
        {
            PROVIDERS.remove(getIntent().getStringExtra("call"));
        }
        sensors.unRegisterProximitySensor();
        audio.resetAudioSource();
        SPEAKER_FLAG = false;
        super.onDestroy();
    }
}
