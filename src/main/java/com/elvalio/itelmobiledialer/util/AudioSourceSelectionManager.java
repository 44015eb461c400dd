/*
 * Chooses the call audio route among Bluetooth SCO, wired headset, loudspeaker and earpiece
 * through AudioManager. It reports each choice to the supplied callback and remembers it as the
 * last used source. On API 23 and later, initAudioHandler registers a device callback so that each
 * added or removed device reruns handleChangeAudio, which picks a route from what is connected.
 * showAudioDialog lets the user pick when Bluetooth is present and otherwise toggles the speaker.
 * resetAudioSource dismisses the dialog, unregisters the device callback, restores normal mode and
 * drops the AudioManager, after which the switch methods and handleChangeAudio do nothing.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class AudioSourceSelectionManager {
    private static final String TAG = "BluetoothConnection";
    private final AudioSourceSelectionCallback sourceSelectionCallback;
    private final Activity activity;
    private AlertDialog audioDialog;
    private AudioManager audioManager;
    /**
     * Starts as NONE, which switchToPreviousAudioSource treats like the earpiece.
     */
    private AudioSource lastUsedAudioSource = AudioSource.NONE;
    private AudioDeviceCallback audioDeviceCallback;

    public AudioSourceSelectionManager(Activity activity, AudioSourceSelectionCallback sourceSelectionCallback) {
        this.activity = activity;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.sourceSelectionCallback = sourceSelectionCallback;
    }

    /**
     * resetAudioSource() unregisters the callback. Below API 23, nothing is registered.
     */
    public void initAudioHandler() {
        Log.d(TAG, "initAudioHandler: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    super.onAudioDevicesAdded(addedDevices);
                    Log.d(TAG, "onAudioDevicesAdded: ");
                    handleChangeAudio();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    super.onAudioDevicesRemoved(removedDevices);
                    Log.d(TAG, "onAudioDevicesRemoved: ");
                    handleChangeAudio();
                }
            };
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }
    }

    public void handleChangeAudio() {
        Log.d(TAG, "handleChangeAudio: ");
        // nothing to route after resetAudioSource()
        if (audioManager == null) {
            return;
        }
        // Priority is Bluetooth A2DP, then a wired headset, then keeping the speaker if it is
        // already on, and the earpiece otherwise. For example, plugging in a headset while the
        // speaker is on moves the audio to the headset.
        if (audioManager.isBluetoothA2dpOn()) {
            switchToBluetoothDevice();
        } else if (audioManager.isWiredHeadsetOn()) {
            switchToWeiredHeadset();
        } else if (audioManager.isSpeakerphoneOn()) {
            switchToSpeaker();
        } else {
            switchToEarPiece();
        }
    }

    public void switchToBluetoothDevice() {
        Log.d(TAG, "switchToBluetoothDevice: ");
        if (audioManager != null) {
            // Call audio reaches a Bluetooth headset over SCO, so SCO is started and turned on,
            // and the speaker is switched off.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // The callback runs before the last used source is updated, so getLastUsedAudioSource
            // still returns the previous route inside it; every switch method uses this same
            // order.
            sourceSelectionCallback.onAudioSourceSelected(AudioSource.BLUETOOTH);
            setLastUsedAudioSource(AudioSource.BLUETOOTH);
        }
    }

    public void switchToWeiredHeadset() {
        Log.d(TAG, "switchToHeadphones: ");
        if (audioManager != null) {
            // Each non-Bluetooth switch stops SCO first, so audio leaves a Bluetooth headset that
            // may still be connected.
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            sourceSelectionCallback.onAudioSourceSelected(AudioSource.WIRED_HEADSET);
            setLastUsedAudioSource(AudioSource.WIRED_HEADSET);
        }
    }

    public void switchToSpeaker() {
        Log.d(TAG, "switchToSpeaker: ");
        if (audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            sourceSelectionCallback.onAudioSourceSelected(AudioSource.SPEAKER);
            setLastUsedAudioSource(AudioSource.SPEAKER);
        }
    }

    public void switchToEarPiece() {
        Log.d(TAG, "switchToEarPiece: ");
        if (audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            // Only the earpiece route sets MODE_IN_CALL; the other three routes use
            // MODE_IN_COMMUNICATION.
            audioManager.setMode(AudioManager.MODE_IN_CALL);

            sourceSelectionCallback.onAudioSourceSelected(AudioSource.HEADSET_EARPIECE);
            setLastUsedAudioSource(AudioSource.HEADSET_EARPIECE);
        } else {
            Log.d(TAG, "switchToEarPiece: " + audioManager);
        }
    }

    public void showAudioDialog() {
        final List<String> options = getAvailableAudioSources();
        // A chooser appears only when Bluetooth audio is on. Otherwise this acts as a speaker
        // toggle: if the speaker is off it is turned on, and if it is on, audio falls back to a
        // wired headset if one is plugged in, or else to the earpiece.
        if (options.contains(AudioSource.BLUETOOTH.name)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Select audio route")
                    .setItems(options.toArray(new CharSequence[0]), (dialog, which) -> {
                        // The index which points into the same options list the dialog was built
                        // from, so each label maps back to its route by its name string.
                        String selectedSource = options.get(which);
                        if (selectedSource.equals(AudioSource.BLUETOOTH.name)) {
                            switchToBluetoothDevice();
                        } else if (selectedSource.equals(AudioSource.WIRED_HEADSET.name)) {
                            switchToWeiredHeadset();
                        } else if (selectedSource.equals(AudioSource.HEADSET_EARPIECE.name)) {
                            switchToEarPiece();
                        } else if (selectedSource.equals(AudioSource.SPEAKER.name)) {
                            switchToSpeaker();
                        } else {
                            Log.d(TAG, "showAudioDialog: Handle unknown route");
                        }
                    });

            audioDialog = builder.create();
            audioDialog.show();
        } else if (!audioManager.isSpeakerphoneOn()) {
            switchToSpeaker();
        } else {
            if (audioManager.isWiredHeadsetOn()) {
                switchToWeiredHeadset();
            } else {
                switchToEarPiece();
            }
        }
    }

    public void dismissAudioDialog() {
        if (audioDialog != null) {
            audioDialog.dismiss();
            audioDialog = null;
        }
    }

    /**
     * True only while A2DP is on, not merely when a headset is paired or Bluetooth is enabled.
     */
    public boolean isBluetoothHeadsetConnected() {
        return getAvailableAudioSources().contains(AudioSource.BLUETOOTH.name);
    }

    /**
     * The order is Bluetooth, wired headset, earpiece, speaker, and the last two are always
     * present, so the list has two to four entries. The entries are the lowercase name labels, not
     * toString output.
     */
    public List<String> getAvailableAudioSources() {
        final List<String> options = new ArrayList<>();
        if (audioManager.isBluetoothA2dpOn()) {
            options.add(AudioSource.BLUETOOTH.name);
        }
        if (audioManager.isWiredHeadsetOn()) {
            options.add(AudioSource.WIRED_HEADSET.name);
        }
        options.add(AudioSource.HEADSET_EARPIECE.name);
        options.add(AudioSource.SPEAKER.name);
        Log.d(TAG, "showAudioDialog: " + options);
        return options;
    }

    /**
     * Reads the Bluetooth adapter state, which does not depend on the AudioManager or on whether
     * any headset is connected.
     */
    public boolean isBluetoothEnabled() {
        boolean connected = BluetoothAdapter.getDefaultAdapter().isEnabled();
        Log.d(TAG, "isBluetoothEnabled: " + connected);
        return connected;
    }

    public boolean isWiredHeadsetConnected() {
        boolean connected = audioManager.isWiredHeadsetOn();
        Log.d(TAG, "isWiredHeadsetConnected: " + connected);
        return connected;
    }

    /**
     * Reapplies the remembered route; NONE, the value before any switch, goes to the earpiece.
     */
    public void switchToPreviousAudioSource() {
        switch (getLastUsedAudioSource()) {
            case BLUETOOTH:
                switchToBluetoothDevice();
                break;
            case WIRED_HEADSET:
                switchToWeiredHeadset();
                break;
            case SPEAKER:
                switchToSpeaker();
                break;
            case HEADSET_EARPIECE:
            case NONE:
                switchToEarPiece();
                break;
            default:
                break;
        }
    }

    public void resetAudioSource() {
        dismissAudioDialog();

        if (audioManager != null) {
            if (audioDeviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            }
            // Setting audioManager to null is what makes later handleChangeAudio and switch calls
            // return without acting.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager = null;
        }
    }

    //region Getters and Setters
    public AudioManager getAudioManager() {
        return audioManager;
    }

    public AudioSource getLastUsedAudioSource() {
        return lastUsedAudioSource;
    }

    public void setLastUsedAudioSource(AudioSource lastUsedAudioSource) {
        this.lastUsedAudioSource = lastUsedAudioSource;
    }
    //endregion

    //region Enumerations

    /**
     * Enum representing the available audio sources on the device.
     */
    public enum AudioSource {
        BLUETOOTH("bluetooth"),
        HEADSET_EARPIECE("earpiece"),
        NONE("none"),
        SPEAKER("speaker"),
        WIRED_HEADSET("wired_headset");

        /**
         * The lowercase label in this field is what the dialog lists and compares against. It is
         * separate from Enum.name(), which returns the constant name such as BLUETOOTH.
         */
        private final String name;

        AudioSource(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "AudioSource name='" + name;
        }
    }
    //endregion

    //region Inner Interfaces
    public interface AudioSourceSelectionCallback {
        /**
         * Called from every switch method once the route has been applied, including switches
         * started by the device callback and by the dialog.
         */
        void onAudioSourceSelected(AudioSource selectedAudioSource);
    }
    //endregion
}
