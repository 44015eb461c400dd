/*
 * Rings and vibrates for an incoming call, then puts the audio setup back when stopped. ring()
 * saves the current audio mode, switches to ringtone mode, makes the ring stream solo and turns
 * the speaker on. stopRinging undoes these steps, and the static RUNNING flag lets only one ring
 * run at a time.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public class Ringer {

    private Ringtone ringtone;
    private Context activity;
    private AudioManager audioManager;
    private int audioMode;
    private Vibrator vibrator;
    /**
     * Static, so it is shared by every Ringer; a second ring() while one is active does nothing.
     */
    public static boolean RUNNING = false;
    /**
     * With repeat index 0 it waits 0 ms, buzzes 200, pauses 500, buzzes 500 and pauses 200,
     * cycling until vibrator.cancel().
     */
    private static final long[] pattern = {0, 200, 500, 500, 200};

    public Ringer(Context c) {
        activity = c;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void ring() {
        if (RUNNING) {
            return;
        }

        RUNNING = true;
        audioManager.setStreamSolo(AudioManager.STREAM_RING, true);
        ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // Read before setMode, so this is the mode in use before ringing began.
        audioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        // getRingtone gives null when no default ringtone can be played; the phone then only vibrates.
        if (ringtone != null) {
            ringtone.play();
        }

        // Vibrates only when the system ringer setting asks for it.
        if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
            vibrator.vibrate(pattern, 0);
        }
        audioManager.setSpeakerphoneOn(true);
    }

    public void stopRinging(boolean actionRequired) {
        // ring() made the ring stream solo: the other streams, the call's among them, play again.
        audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
        // true switches to in-communication mode for a call. false restores the saved mode, which
        // is still 0 (MODE_NORMAL) if ring() never ran.
        if (actionRequired) {//yield
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {//resume
            audioManager.setMode(audioMode);
        }

        RUNNING = false;

        // Leaves the speaker on when the call screen's speaker flag is set.
        if (!CallFrameGUIActivity.SPEAKER_FLAG) {
            audioManager.setSpeakerphoneOn(false);
        }

        vibrator.cancel();
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
