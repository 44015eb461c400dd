/*
 * Plays received call audio on a background thread, with one player per SIPProvider kept in a
 * shared map until it is released. Callers hand packets to a PriorityPacketQueue through addData
 * or enqueueBuffer. The run loop dequeues each packet, cuts its payload into 10-byte and then
 * 2-byte chunks, decodes each chunk into 80 PCM samples, applies a gain, reports the samples to
 * the provider and writes them to an AudioTrack. initPlayer flushes and starts the track, loads
 * the asset that playRBT loops, and switches the audio mode after saving the old one; pausePlayer
 * and relesePlayer put the saved mode back.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaDataPlayer extends Thread {
    private static final int RECV_MAX_BUFFER_SIZE = 212;
    private static final int PACKET_MAX_LEN = 800; // even number
    /**
     * Static, so each new player's constructor overwrites it for every player, setting it before
     * its own queue is built.
     */
    private static int DUPLICATE_CHECK_SIZE = 100;
    /**
     * Keyed by provider: getMediaPlayer creates a player only when the provider has none, and
     * relesePlayer removes the entry.
     */
    private static final Map<SIPProvider, MediaDataPlayer> instances = new ConcurrentHashMap<>();
    private static final boolean writeToFile = false;
    public static int clippingToOrgVoice;
    private final int FRAMES_TO_PLAY = 1;
    /**
     * Sequence number of the last packet played. It is set back to -1 by init, pause, reset and
     * release, and it is static, so all players share it.
     */
    public static volatile int lastSeq = -1;
    private static final int CNG_LEN = 40;
    private float audioVolume = AudioTrack.getMaxVolume();

    private AudioInterface audioInterface;

    private final static int MAX_LENGHT_POSITIVE = Short.MAX_VALUE;
    private final static int MAX_LENGHT_NEGATIVE = Short.MIN_VALUE;

    private AudioTrack audioTrack;
    private SIPProvider mProvider;
    private volatile boolean running = false;
    private int jitterBufferSize;
    private int audioMode;
    private PriorityPacketQueue iBuffer;

    private MediaDataPlayer(SIPProvider provider) {
        super("MediaDataPlayer");

        mProvider = provider;
        am = (AudioManager) mProvider.getGUIContext().getSystemService(Context.AUDIO_SERVICE);
        framePerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;

        audioInterface = AudioInterface.getInstance();
        // Stream-mode mono 16-bit track at 8000 Hz, with a buffer twice the minimum size. It is
        // not started here; play() comes from initPlayer, resetPlayer or writeAudioData.
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
                AudioTrack.MODE_STREAM);

        audioTrack.setStereoVolume(audioVolume, audioVolume);

        jitterBufferSize = SIPProvider.getStunInfo().jitterBufferLength;

        // The duplicate-check size given to the queue is 10 when RTP runs over TCP and 20
        // otherwise.
        if (SIPProvider.getStunInfo().useTCPforRTP) {
            DUPLICATE_CHECK_SIZE = 10;
        }
        else {
            DUPLICATE_CHECK_SIZE = 20;

        }
        iBuffer = new PriorityPacketQueue(DUPLICATE_CHECK_SIZE, PACKET_MAX_LEN, jitterBufferSize);

        // Checked once per player; writeAudioData uses it on every chunk to pick the gain.
        echoProblem = echoGeneratedByGainforDevice();

        // Started last, so the thread sees every field set above. Field initializers such as
        // buffer and lastFrame have already run before this body.
        this.start();
    }
    private int framePerPacket;

    /**
     * One player for each provider, until relesePlayer.
     */
    public static synchronized MediaDataPlayer getMediaPlayer(SIPProvider provider) {
        // The constructor starts the thread, so a player is already running when it is first
        // returned.
        return instances.computeIfAbsent(provider, MediaDataPlayer::new);
    }

    private AudioManager am;

    @Override
    public void run() {
        running = true;

        Packet pkt = null;

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // MediaDataRecv.release() interrupts the thread and waits for it to end.
        while (running && !isInterrupted()) {
            st = st1 = System.currentTimeMillis();

            if (SIPProvider.DEBUG) {
                Log.w("PlayerThread", "Queue size : " + iBuffer.getSize());
            }

            // An exception from the queue is handled the same way as an empty queue.
            try {
                pkt = getData();
            }
            catch (Exception e) {
                e.printStackTrace();
                pkt = null;
            }

            if (pkt != null) {
                Log.d("PlayerThread", "SEQ no " + pkt.getSequenceNo() + " (DelayTest) popping time: "
                        + System.currentTimeMillis());
            }
            st1 = System.currentTimeMillis();
            if (SIPProvider.DEBUG) {
                Log.w("PlayerThread", "Data Popping time : " + (st1 - st));
            }

            int seq = 0;
            int payloadStartPosition = 0;

            // Goes straight to the next iteration; this loop itself does not wait before polling
            // again.
            if (pkt == null) {// no data so do not play
                if (SIPProvider.DEBUG) {
                    Log.w("PlayerThread", "No data to play. continuing..");
                }
                continue;
            }

            seq = pkt.getSequenceNo();

            payloadStartPosition = pkt.getPayloadStartPosition();
            int packetEndPosition = pkt.getPayloadEndPosition();

            if (SIPProvider.DEBUG) {
                Log.i("PlayerThread", "popping sequence to play : " + seq);
            }

            st = System.currentTimeMillis();

            if (SIPProvider.DEBUG) {
                Log.v("PlayerThread", "Data processing time : " + (st - st1));
            }
            lastFramePerPacketCount = 0;
            SIPProvider.receivedDataCount+=packetEndPosition-payloadStartPosition;
            int byteInCounting =payloadStartPosition;
            // 10-byte chunks go first, then 2-byte chunks, and an odd trailing byte is not played.
            // For example, a 23-byte payload plays chunks at 0 and 10 (10 bytes each), then at 20
            // (2 bytes), which gives lastFramePerPacketCount 3.
            while (byteInCounting + 9 < packetEndPosition) {
                writeAudioData(pkt.getData(),
                        byteInCounting + pkt.getBufferOffset(), 10);
                byteInCounting += 10;
                lastFramePerPacketCount++;
            }

            while (byteInCounting + 1 < packetEndPosition) {
                writeAudioData(pkt.getData(), byteInCounting + pkt.getBufferOffset(), 2);

                byteInCounting += 2;
                lastFramePerPacketCount++;
            }

            lastSeq = pkt.getSequenceNo();


            et = System.currentTimeMillis();
            if (SIPProvider.DEBUG) {
                Log.v("PlayerThread", "Data Playing time: " + (et - st));
            }

        }
    }
    boolean echoProblem;

    private long et;
    private long st, st1;

    byte[] lastFrame = new byte[PACKET_MAX_LEN];
    int lastFrameLength = 0;
    private int lastFramePerPacketCount;

    /**
     * Keeps a copy of the chunk in lastFrame only when it fits in both arrays, but lastFrameLength
     * is updated either way. It then decodes the chunk into the 80-sample buffer and plays it.
     */
    private void writeAudioData(byte fData[], int offset, int len) {


        lastFrameLength = len;
        if (len <= lastFrame.length && len + offset <= fData.length)

            System.arraycopy(fData, offset, lastFrame, 0, len);


        // While the ringer runs, chunks are still consumed and copied but nothing is decoded or
        // played.
        if (Ringer.RUNNING) {
            return;
        }

        MediaDataRecv.increaseDataReceivedSoFar();
        audioInterface.decode(fData, offset, len, buffer, currentFrame);
        currentFrame ++;
        // On a listed device the output is halved. Otherwise orgVoiceGain is applied only when it
        // is above 1.
        if (echoProblem)
            applyGain(buffer, 0, BUFFER_CHUNK_SIZE, 0.5);
        else if (SIPProvider.getStunInfo().orgVoiceGain > 1) {
            applyGain(buffer, 0, BUFFER_CHUNK_SIZE, SIPProvider.getStunInfo().orgVoiceGain);
        }

        mProvider.heardAudio(buffer);
        long st = System.currentTimeMillis();
        // Samples are dropped when the track is not playing. After a pause, the first chunk is
        // lost, and the play() call below lets the following chunks through.
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.write(buffer, 0, BUFFER_CHUNK_SIZE);

        if (SIPProvider.DEBUG) {
            Log.w("PlayerThread", "Individual frame playing time: "
                    + (System.currentTimeMillis() - st));

        }
        // A hold pauses the track after this chunk; once the hold clears, the next chunk restarts
        // it.
        if (mProvider.sendHoldFlag)
            audioTrack.pause();
        else if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.play();

        currentFrame = 0;
    }
    private int currentFrame = 0;
    private short[] buffer = new short[BUFFER_CHUNK_SIZE];

    private int currentRBTPostion = 0;
    private int rbtFileLength = 0;

    /**
     * The array is sized by available(), and rbtFileLength holds that size, so playRBT's wrap
     * point follows it. Returns null on IOException, which makes playRBT do nothing.
     */
    private byte[] readRBT() {
        try {
            InputStream is = mProvider.getGUIContext().getAssets().open("rbt.g729");
            rbtFileLength = is.available();

            byte[] data = new byte[rbtFileLength];
            is.read(data);
            return data;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    byte[] rbtData;

    // Synchronized with relesePlayer, which the call's end runs on another thread while the tone plays.
    public synchronized void playRBT() {
        if (rbtData == null || audioTrack == null)
            return;

        // Each call plays one 10-byte chunk (80 samples, 10 ms at 8000 Hz). With a 30-byte asset
        // the position goes 0, 10, 20, then back to 0, so repeated calls loop the tone.
        audioInterface.decode(rbtData, currentRBTPostion, 10, buffer, currentFrame);
        audioTrack.write(buffer, 0, BUFFER_CHUNK_SIZE);

        if (currentRBTPostion < rbtFileLength - 10)
            currentRBTPostion += 10;
        else
            currentRBTPostion = 0;

        currentFrame = 0;


        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.play();

    }

    private File pcm = null;
    private File encoded = null;
    private OutputStream pcmOS = null;
    private OutputStream encodedOS = null;

    public void initPlayer() {
        lastSeq = -1;
        currentFrame = 0;

        // Rebuilds the track when relesePlayer has nulled it or construction failed, using the
        // same settings as the constructor.
        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
                AudioTrack.MODE_STREAM);
        if (audioTrack != null) {

            audioTrack.flush();
            audioTrack.play();

            rbtData = readRBT();
            // The mode is saved before it is switched, so pausePlayer and relesePlayer can restore
            // it.
            audioMode = am.getMode();

            if (SIPProvider.DEBUG) {
                Log.w("PlayerThread", "Audio track flushed (playing time) ");
            }

            // The mode is left alone while the ringer is running.
            if (!Ringer.RUNNING)
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        }
    }

    public void pausePlayer() {
        lastSeq = -1;
        // The mode is restored only when the track is initialized, while the queue is cleared in
        // every case.
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.pause();
            lastSeq = -1;
            am.setMode(audioMode);

        }

        resetBuffer();
    }

    public void resetPlayer() {
        lastSeq = -1;

        if (audioTrack != null) {

            // Stop and flush throw away audio already written, then play restarts the track empty.
            // The queued packets are also cleared.
            audioTrack.stop();
            audioTrack.flush();

            audioTrack.play();
        }
        resetBuffer();
    }

    public synchronized void relesePlayer() {
        lastSeq = -1;
        // The run loop exits at its next check; the provider's next getMediaPlayer makes a new player.
        running = false;
        // Removes the entry only if it still maps to this player, so a newer player for the same
        // provider is kept.
        instances.remove(mProvider, this);
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            // Nulled so that a later playRBT returns early and initPlayer builds a new track.
            audioTrack = null;
            am.setMode(audioMode);
            Log.i("MobileDialer", "devuser testing here " + audioMode);

        }

    }

    public void startBluetooth() {
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
    }

    public void stopBluetooth() {
        am.setBluetoothScoOn(false);
        am.stopBluetoothSco();
    }

    public void startSpeaker() {
        am.setSpeakerphoneOn(true);
    }

    public void stopSpeaker() {
        am.setSpeakerphoneOn(false);
    }

    /**
     * Limits each sample to the 16-bit range by comparing it before scaling. With gain 2 the limit
     * is 16383.5, so 20000 becomes 32767 and is counted in clippingToOrgVoice, while 10000 becomes
     * 20000. With gain 0.5 the limits are beyond any short value, so every sample is simply
     * halved.
     */
    public static void applyGain(short[] operand, int fromIndex, int len, double gainValue) {
        // limits scaled down, as the samples will be multiplied by the gain
        final double MAX_LENGHT_POSITIVE_DOUBLE = MAX_LENGHT_POSITIVE / gainValue;
        final double MAX_LENGHT_NEGATIVE_DOUBLE = MAX_LENGHT_NEGATIVE / gainValue;

        for (int i = 0; i < len; i++) {
            double x = operand[fromIndex + i];
            if (x > MAX_LENGHT_POSITIVE_DOUBLE) {
                clippingToOrgVoice++;
                x = MAX_LENGHT_POSITIVE;
                operand[fromIndex + i] = (short) x;
            }
            else if (x < MAX_LENGHT_NEGATIVE_DOUBLE) {
                clippingToOrgVoice++;
                x = MAX_LENGHT_NEGATIVE;
                operand[fromIndex + i] = (short) x;
            }
            else {
                x = x * gainValue;
                operand[fromIndex + i] = (short) x;
            }
        }

    }

    public void deleteLastBufferData() {
    }

    public void reoderBuffer() {
    }

    public Packet getData() throws Exception {
        return iBuffer.dequeue();
    }

    public void addData(Packet pkt) throws Exception {
        iBuffer.addToTail(pkt);
    }

    public void resetBuffer() {
        iBuffer.reset();
    }

    public boolean isUniqueSequence(int sequence) {
        return iBuffer.isUniqueSequence(sequence);
    }

    private static final int BUFFER_CHUNK_SIZE = 80;

    public void enqueueBuffer(Packet pkt) throws Exception {
        iBuffer.enqueue(pkt);
    }

    /**
     * Zeroes the whole array, then writes ±8 at len/2 random indices in [0, len). Indices can
     * repeat, so at most len/2 samples are non-zero. buff must hold at least len elements.
     */
    public void generateCNG(short[] buff, int len) {
        Arrays.fill(buff, (short) 0);
        for (int i = 0; i < len / 2; i++) {
            int index = (int) (Math.random() * len);
            int r = (int) (Math.random() * 2);
            if ((r & 1) == 0) {
                buff[index] = 8;
            }
            else {
                buff[index] = -8;
            }
        }
    }

    /**
     * Returns true when the manufacturer or the model matches a listed name, ignoring case.
     */
    public static boolean echoGeneratedByGainforDevice()
    {
        String[] deviceModelsWithEchoProblem = {"PHS-601", "Lenovo A319", "PGN-506", "Condor C7", "PGN506", "PGN409"};
        String deviceManufacturer = "Condor";

        Log.d("Device Model", "Device Model: " + Build.MODEL);

        if(Build.MANUFACTURER.equalsIgnoreCase(deviceManufacturer)) return true;

        for(int i=0; i<deviceModelsWithEchoProblem.length; i++)
        {
            if(deviceModelsWithEchoProblem[i].equalsIgnoreCase(Build.MODEL)) return true;
        }
        return false;
    }
}
