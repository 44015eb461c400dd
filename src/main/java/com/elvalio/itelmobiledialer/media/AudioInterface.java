package com.elvalio.itelmobiledialer.media;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaDecoder;
import org.jitsi.impl.neomedia.codec.audio.g729.JavaEncoder;

import java.util.Arrays;
import java.util.Collections;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * G.729 at 8 kHz: 80 samples (10 ms) to a 10-byte frame and back, through libjitsi's pure-Java codec.
 * The codec keeps state from frame to frame, so every stream (a player, a sender) gets its own instance.
 */
public class AudioInterface {
    private JavaEncoder encoder;
    private JavaDecoder decoder;
    private final byte[] pcm = new byte[160];

    public static AudioInterface getInstance() {
        return new AudioInterface();
    }

    /** Decodes the 10-byte frame at data[offset] into 80 samples at samples[frameIndex * 80]; a 2-byte SID frame gives silence. */
    public synchronized void decode(byte[] data, int offset, int len, short[] samples, int frameIndex) {
        int at = frameIndex * 80;
        if (len != 10) {
            Arrays.fill(samples, at, at + 80, (short) 0);
            return;
        }
        if (decoder == null) {
            decoder = new JavaDecoder();
            decoder.setInputFormat(new AudioFormat("g729/rtp", 8000, AudioFormat.NOT_SPECIFIED, 1));
            open(decoder);
        }
        Buffer out = process(decoder, data, offset, len);
        byte[] b = (byte[]) out.getData();
        for (int i = 0, o = out.getOffset(); i < 80; i++, o += 2) {
            samples[at + i] = (short) ((b[o] & 0xFF) | (b[o + 1] << 8));
        }
    }

    /** Encodes the 80 samples at samples[offset] into one 10-byte frame at frame[at]. */
    public synchronized void encode(short[] samples, int offset, byte[] frame, int at) {
        if (encoder == null) {
            encoder = new JavaEncoder();
            encoder.setInputFormat(new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED));
            encoder.setAdvancedAttributes(Collections.singletonMap("ptime", "10"));
            open(encoder);
        }
        for (int i = 0; i < 80; i++) {
            pcm[2 * i] = (byte) samples[offset + i];
            pcm[2 * i + 1] = (byte) (samples[offset + i] >> 8);
        }
        Buffer out = process(encoder, pcm, 0, pcm.length);
        System.arraycopy(out.getData(), out.getOffset(), frame, at, 10);
    }

    private static Buffer process(javax.media.Codec codec, byte[] data, int offset, int len) {
        Buffer in = new Buffer();
        in.setData(data);
        in.setOffset(offset);
        in.setLength(len);
        Buffer out = new Buffer();
        codec.process(in, out);
        return out;
    }

    private static void open(javax.media.Codec codec) {
        try {
            codec.open();
        } catch (ResourceUnavailableException e) {
            throw new IllegalStateException(e);
        }
    }
}
