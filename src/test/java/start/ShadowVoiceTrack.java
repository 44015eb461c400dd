package start;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's audio for every test (robolectric.properties): each AudioTrack's 16-bit writes are kept
 * (Robolectric's shadow sees byte writes only) at the pace of a real track; the microphone (Host) gives
 * a tone at the pace of a real one.
 */
@Implements(AudioTrack.class)
public class ShadowVoiceTrack extends ShadowAudioTrack {
    public static final double MICROPHONE_HZ = 1000;
    public static final Map<AudioTrack, List<short[]>> PLAYED = new ConcurrentHashMap<>();
    private static long sample;
    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        PLAYED.computeIfAbsent(track, t -> new CopyOnWriteArrayList<>()).add(Arrays.copyOfRange(data, offset, offset + size));
        pause(size / 8);
        return size;
    }

    static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * MICROPHONE_HZ * sample++ / 8000));
                }
                pause(size / 8);
                return size;
            }
        });
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** How much of the power of the last chunks played (10 ms each) is in the tone of the given frequency: 0 to 1. */
    public static double tone(List<short[]> chunks, int last, double hz) {
        double s1 = 0, s2 = 0, energy = 0, k = 2 * Math.cos(2 * Math.PI * hz / 8000);
        int n = 0;
        List<short[]> all = new ArrayList<>(chunks);
        for (short[] chunk : all.subList(Math.max(0, all.size() - last), all.size())) {
            for (short x : chunk) {
                double s0 = x + k * s1 - s2;
                s2 = s1;
                s1 = s0;
                energy += (double) x * x;
                n++;
            }
        }
        return energy == 0 ? 0 : 2 * (s1 * s1 + s2 * s2 - k * s1 * s2) / (n * energy);
    }
}
