/*
 * Wraps a raw PCM recording in a WAV header on a background task. The constructor fixes the output
 * path from the given name in the external-storage recording folder, while the input is always the
 * same temporary raw file in that folder. startConversion returns at once. The AsyncTask then
 * writes the 44-byte header, copies the raw bytes after it and deletes the raw file whether or not
 * the copy succeeded, logging any IOException instead of passing it on.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRawToWavConverter {

    private static final String AUDIO_RECORDER_FOLDER = "Callora Record Details";
    private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.pcm";
    File rawFilePath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AUDIO_RECORDER_FOLDER + "/" + AUDIO_RECORDER_TEMP_FILE);
    File wavFilePath;

    public AudioRawToWavConverter(String fileName) {
        wavFilePath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AUDIO_RECORDER_FOLDER + "/" + fileName + ".wav");
    }

    public void startConversion() {
        new RawToWaveTask().execute();
    }

    /**
     * The path is known before the conversion finishes, so the file may not exist yet, or may be
     * incomplete, when this is read.
     */
    public String getRecordedFileName() {
        return wavFilePath.getPath();
    }

    /**
     * The raw file the conversion reads: the call's recording is written here.
     */
    public File getRawFile() {
        return rawFilePath;
    }

    private class RawToWaveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                rawToWave(rawFilePath, wavFilePath);
            } catch (IOException e) {
                Log.v("AudioConv", "Conversion Failed. Error: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void sVoid) {
            Log.v("AudioConv", "Conversion Done");
        }
    }

    private void rawToWave(final File rawFile, final File waveFile) throws IOException {
        int rawSize = (int) rawFile.length();
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(waveFile));
            // WAVE header
            writeString(output, "RIFF"); // ChunkID
            // The 36 counts the header bytes after this field apart from the data: 4 for WAVE, 24
            // for the fmt chunk and 8 for the data chunk header. For 16000 raw bytes, which is one
            // second at 8000 Hz 16-bit mono, this writes 16036.
            writeInt(output, 36 + rawSize); // ChunkSize
            writeString(output, "WAVE"); // Format
            writeString(output, "fmt "); // Subchunk1ID
            writeInt(output, 16); // Subchunk1Size
            writeShort(output, (short) 1); // AudioFormat (1 = PCM)
            writeShort(output, (short) 1); // NumChannels (1 = Mono)
            // The format fields are fixed, so the raw data must already be 8000 Hz mono 16-bit PCM
            // to play back correctly.
            writeInt(output, 8000); // SampleRate 8000Hz
            writeInt(output, 8000 * 2); // ByteRate SampleRate * NumChannels * BitsPerSample/8
            writeShort(output, (short) 2); // BlockAlign NumChannels * BitsPerSample/8
            writeShort(output, (short) 16); // BitsPerSample
            writeString(output, "data"); // Subchunk2ID
            writeInt(output, rawSize); // Subchunk2Size

            byte[] bytesData = fullyReadFileToBytes(rawFile);
            output.write(bytesData);

        } catch (Throwable t) {
            if (output != null) output.close();
            rawFile.delete();
            throw t;
        }
        output.close();
        rawFile.delete();
    }

    byte[] fullyReadFileToBytes(File f) throws IOException {
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];
        FileInputStream fis = new FileInputStream(f);
        try {

            // One read may return fewer bytes than asked for. The loop reads the rest into tmpBuff
            // and copies it to where the last read stopped; with size 1000 and a first read of
            // 600, the next bytes land at offset 600.
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            fis.close();
        }

        return bytes;
    }

    /**
     * Writes little-endian, as WAV requires: write(int) keeps only the low 8 bits, so 16036
     * (0x3EA4) comes out as A4 3E 00 00.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value);
        output.write(value >> 8);
    }

    /**
     * Writes only the low byte of each char, so only single-byte characters such as the ASCII
     * chunk tags come out intact.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }
}
