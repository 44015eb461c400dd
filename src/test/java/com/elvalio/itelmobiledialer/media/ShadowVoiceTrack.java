package com.elvalio.itelmobiledialer.media;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps what each AudioTrack plays from 16-bit writes (Robolectric's shadow sees byte writes only), at the pace of a real track. */
@Implements(AudioTrack.class)
public class ShadowVoiceTrack extends ShadowAudioTrack {
    static final Map<AudioTrack, List<short[]>> PLAYED = new ConcurrentHashMap<>();
    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        PLAYED.computeIfAbsent(track, t -> new CopyOnWriteArrayList<>()).add(Arrays.copyOfRange(data, offset, offset + size));
        try {
            Thread.sleep(size / 8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** How much of the power of the last chunks played (10 ms each) is in the tone of the given frequency: 0 to 1. */
    static double tone(List<short[]> chunks, int last, double hz) {
        double s1 = 0, s2 = 0, energy = 0, k = 2 * Math.cos(2 * Math.PI * hz / 8000);
        int n = 0;
        for (short[] chunk : chunks.subList(Math.max(0, chunks.size() - last), chunks.size())) {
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
