/*
 * Turns each received media datagram into a Packet for the MediaDataPlayer. processMediaData
 * copies the bytes and undoes the byteSaver encodings (trailer strip, XOR, one-byte sequence). It
 * then reads the sequence number, drops oversized packets and those the player reports as repeats,
 * and enqueues the payload bounds. The constructor starts a UDP or TLS receiver thread that stays
 * paused until resumeMedia hands it the socket; pause and resumeMedia stop and restart that
 * receiver around the player, and release shuts both down. Parsing settings come from the
 * SIPProvider's STUN info, read in the constructor and again on each resume.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class MediaDataRecv {
    private volatile boolean running = false;
    private boolean byteSaver = false;
    /**
     * Public and volatile so other threads see the current state; set true by the constructor and
     * pause, and false only by resumeMedia.
     */
    public volatile boolean paused = true;
    DatagramSocket mediaSocket;

    private ReceiverThread receiverThread = null;
    private ReceiverThreadTLS receiverThreadTLS = null;

    private int rtpHeaderLength;

    private MediaDataPlayer playerThread;


    /**
     * Shared by every instance and accessed only through the synchronized static methods below, so
     * increments from different threads are not lost.
     */
    private static volatile int dataReceivedLengthSoFar = 0;
    private static volatile int dataMissedLengthSoFar = 0;

    private static final int RECV_MAX_BUFFER_SIZE = 1500;

    private static final int DUPLICATE_CHECK_SIZE = 100;
    private int useXorRTP, duplicateOutgoingPacket, useOneByteSequence, jitterBufferSize;
    private static final int PACKET_MAX_LEN = 1500;



    SIPProvider sipProvider;

    private boolean sequenceIncrementFlag;
    /**
     * Upper sequence byte kept between packets when useOneByteSequence is on; together with
     * sequenceIncrementFlag it advances by one on the first low byte in 0x15..0x32 that follows a
     * low byte at or below 0x14.
     */
    private int sequenceNumberUpperByte;

    /**
     * Starts false; when setNATMediaEnble turns it on, processMediaData reports each packet's
     * source address, and pause, resumeMedia and release manage the receiver even with social
     * bypass on.
     */
    private boolean isIncoming_media_enable;

    /**
     * Creates the media receiver and starts its receiver thread.
     *
     * @param sp
     *            SIPProvider that owns the call
     */

    public MediaDataRecv(SIPProvider sp) {
        sipProvider = sp;
        byteSaver = sipProvider.getStunInfo().byteSaver > 0;

        useXorRTP = sipProvider.getStunInfo().useXorRTP;
        duplicateOutgoingPacket = sipProvider.getStunInfo().duplicateOutgoingPacket;
        useOneByteSequence = sipProvider.getStunInfo().useOneByteSequence;

        rtpHeaderLength = sipProvider.getStunInfo().getRtpHeaderLength();
        jitterBufferSize = sipProvider.getStunInfo().jitterBufferLength;
        playerThread = MediaDataPlayer.getMediaPlayer(sp);
        isIncoming_media_enable = false;
        // Receiver threads start with a null socket and stay paused (their constructor sets
        // paused) until resumeMedia passes the socket; with social bypass on and no TLS, no
        // receiver thread is made here.
        if (sipProvider.getStunInfo().enableSocialBypass != 1 || sipProvider.getStunInfo().useTLSforRTP == true) {

            if (sipProvider.getStunInfo().useTLSforRTP == true && !sipProvider.USE_FREE_DATA) {
                receiverThreadTLS = new ReceiverThreadTLS(sipProvider, playerThread, this, null);
                receiverThreadTLS.start();
            } else {
                receiverThread = new ReceiverThread(sipProvider, playerThread, this, null);
                receiverThread.start();
            }

        }

        running = true;
        paused = true;
    }

    public void processMediaData(DatagramPacket pk) {

        int messsageLength = pk.getLength();
        // The ten spare bytes leave room for the upper sequence byte that the one-byte-sequence
        // step writes at data[messsageLength].
        Packet audioPacket = new Packet(pk.getLength() + 10);
        byte[] mediaBuf = pk.getData();
        byte[] mediaParsed = audioPacket.getData();
        System.arraycopy(mediaBuf, 0, mediaParsed, 0, pk.getLength());

        if (SIPProvider.DEBUG) {
            Log.i("MediaDataRecv", "got audio " + messsageLength);
        }

        if(isIncoming_media_enable){
            sipProvider.incomingChannelAlreadyCreated(pk.getSocketAddress());
        }

        // Datagrams over 1500 bytes (the receive buffer holds 1600) are treated as dummies and not
        // played.
        if (messsageLength > RECV_MAX_BUFFER_SIZE) {
            if (SIPProvider.DEBUG) {
                Log.i("MediaDataRecv", "got dummy " + messsageLength);
            }
            playerThread.deleteLastBufferData();
            return;
        }

        if (byteSaver) {
            if (duplicateOutgoingPacket != 0) {
                // strip the trailer of descending bytes (..., 0xFD, 0xFE, 0xFF)
                if ((audioPacket.getData()[messsageLength - 1] & 0xFF) == 0xFF) {
                    if ((audioPacket.getData()[(messsageLength - 2)] & 0xFF) == 0xFE) {
                        for (int j = 1; j < PACKET_MAX_LEN; j++) {
                            if (j > messsageLength - 2) { // the whole packet is trailer: nothing to play
                                return;
                            }
                            if ((audioPacket.getData()[(messsageLength - 2) - j] & 0xFF) != (0xFE - j)) {
                                // Example: length 10 with data[9]=0xFF, data[8]=0xFE,
                                // data[7]=0xFD, data[6]=0x30; j=1 matches, j=2 finds 0x30 != 0xFC,
                                // so the length becomes (10-2-2)+1=7, keeping data[0..6].
                                messsageLength = (messsageLength - 2 - j) + 1;
                                break;
                            }
                        }
                    }
                }
            }
            if (useXorRTP != 0) {
                // Byte 0 is the key: every later byte up to the already trimmed length is XORed
                // with it, and byte 0 itself is left as is.
                for (int j = 1; j < messsageLength; j++) {
                    audioPacket.getData()[j] = (byte) (audioPacket.getData()[j] ^ audioPacket.getData()[0]);
                }
            }

            if (useOneByteSequence != 0) {
                if (SIPProvider.DEBUG) {
                    Log.i("MediaDataRecv", "UseOneByteSequence");
                }
                // rebuild the upper sequence byte from the low byte carried in the packet
                int upperByte = sequenceNumberUpperByte;

                int x = (audioPacket.getData()[messsageLength - 1] & 0xFF);

                if (x <= 0x14) {
                    upperByte++;
                    sequenceIncrementFlag = true;
                } else if (x <= 0x32) {
                    if (sequenceIncrementFlag) {
                        upperByte++;
                        sequenceNumberUpperByte = upperByte;
                        sequenceIncrementFlag = false;
                    }

                }

                // Net effect: the appended byte equals the stored upper byte for x <= 0x14 and the
                // stored value minus one otherwise, using the value from before any update.
                // Example with stored 5: x=0x10 appends 5 and sets the flag; x=0x20 appends 5 and
                // stores 6; x=0x40 appends 5; x=0x05 appends 6.
                upperByte--;

                // Writing at data[messsageLength] and growing the length puts this byte last,
                // where the sequence read below takes it as the high byte.
                audioPacket.getData()[messsageLength] = (byte) (upperByte & 0xFF);
                messsageLength++;

            }
        }

        int sequenceNo;

        // random packets' sub-packets end in the sequence number as with byteSaver; they have no RTP header
        if (byteSaver || sipProvider.getStunInfo().randomOutgoingPacket) {
            // Little-endian: the low byte is at length-2 and the high byte last, so a packet
            // ending 0x34, 0x12 gives 0x1234.
            sequenceNo = ((audioPacket.getData()[messsageLength - 1] & 0xFF) << 8) |
                    (audioPacket.getData()[messsageLength - 2] & 0xFF);
        } else {
            // Big-endian read of the RTP sequence field, which sits two bytes into the RTP header
            // that follows the rtpHeaderLength-byte prefix.
            sequenceNo = ((audioPacket.getData()[rtpHeaderLength + 2] & 0xFF) << 8) | (audioPacket.getData()[rtpHeaderLength + 3] & 0xFF);
        }

        if (SIPProvider.DEBUG) {
            Log.i("ReceiverThreadTCP", "SEQ no " + sequenceNo + " 1byt: " + Integer.toHexString(audioPacket.getData()[messsageLength - 2] & 0xFF)
                    + " (DelayTest) Receiving time: " + System.currentTimeMillis());
        }

        // Only sequence numbers the player reports as unique are enqueued; the rest go to the else
        // branch and are not played.
        if (playerThread.isUniqueSequence(sequenceNo) == true) {

            if (sipProvider.getStunInfo().randomOutgoingPacket == true) {

                byte payloadTemp[] = audioPacket.getData();
                playerThread.deleteLastBufferData();
                int m = 0;
                byte temp = payloadTemp[0];
                // Bytes 0 and 2 are swapped before parsing, so the first length prefix is read
                // from index 0.
                payloadTemp[0] = payloadTemp[2];
                payloadTemp[2] = temp;
                // the packet holds several length-prefixed sub-packets
                while (m < messsageLength) {
                    int length1 = payloadTemp[m] & 0xFF;
                    m = m + 1;

                    if (SIPProvider.DEBUG) {
                        Log.i("MediaDataRecv", "randomoutgoingg arefin lenght " + length1);
                    }

                    if (length1 > 0) {
                        // A length below 2 cannot hold the two sequence bytes, and one beyond the
                        // remaining bytes would overrun; either ends parsing, as does a zero
                        // length. Example: messsageLength 6 with data 5, a, b, c, 0x34, 0x12 gives
                        // one 5-byte sub-packet with sequence 0x1234, and m ends at 6.
                        if (length1 < 2 || length1 > messsageLength - m) {
                            break;
                        }
                        Packet audioPacketNew = new Packet(length1);
                        System.arraycopy(payloadTemp, m, audioPacketNew.getData(), 0, length1);
                        m = m + length1;
                        sequenceNo = ((audioPacketNew.getData()[length1 - 1] & 0xFF) << 8) | (audioPacketNew.getData()[length1 - 2] & 0xFF);

                        audioPacketNew.setPayloadStartPosition(0);
                        // The payload end leaves out the rtpHeaderLength prefix and the two
                        // trailing sequence bytes.
                        audioPacketNew.setPayloadEndPosition(length1 - rtpHeaderLength - 2);
                        audioPacketNew.setBufferOffset(rtpHeaderLength);
                        audioPacketNew.setLength(length1);
                        audioPacketNew.setSequenceNo(sequenceNo);
                        try {
                            playerThread.enqueueBuffer(audioPacketNew);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            } else {
                int payloadOffset = 0;
                // Byte-saver packets end in the two sequence bytes instead of carrying an RTP
                // header, so those two bytes are subtracted; otherwise the RTP padding bit decides
                // any trimming.
                int payloadLength = messsageLength - rtpHeaderLength;

                if (byteSaver) {
                    payloadLength -= 2;
                } else {
                    int V_P_X_CC = audioPacket.getData()[rtpHeaderLength];

                    // padding bit set: the last byte holds the padding length
                    if ((V_P_X_CC & 0x20) > 0 && payloadLength > 0) {
                        int paddingLength = audioPacket.getData()[rtpHeaderLength + payloadLength - 1] & 0xff;
                        // A padding count larger than the payload means the packet cannot be
                        // parsed, so it is dropped.
                        if (paddingLength > payloadLength) {
                            playerThread.deleteLastBufferData();
                            return;
                        }
                        payloadLength -= paddingLength;
                    }
                    // The payload starts 12 bytes in, past the fixed RTP header; with byteSaver it
                    // starts at 0.
                    payloadOffset = 12;
                }

                audioPacket.setPayloadStartPosition(payloadOffset);
                audioPacket.setPayloadEndPosition(payloadLength);
                audioPacket.setBufferOffset(rtpHeaderLength);
                audioPacket.setLength(messsageLength);
                audioPacket.setSequenceNo(sequenceNo);
                try {
                    playerThread.enqueueBuffer(audioPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (SIPProvider.DEBUG) {
                Log.i("MediaDataRecv", "got duplciate " + messsageLength + " " + sequenceNo);
            }
            playerThread.deleteLastBufferData();
        }
    }

    public void pause() {

        paused = true;
        playerThread.lastSeq = -1;
        playerThread.pausePlayer();

        if (sipProvider.getStunInfo().enableSocialBypass != 1 || isIncoming_media_enable || sipProvider.getStunInfo().useTLSforRTP == true) {

            // The TLS receiver is closed and dropped, so resumeMedia builds a new one; the UDP
            // receiver is only paused and reused.
            if (sipProvider.getStunInfo().useTLSforRTP == true && receiverThreadTLS != null && !sipProvider.USE_FREE_DATA) {
                receiverThreadTLS.closeReceiver();
                receiverThreadTLS = null;

            } else {
                if (receiverThread != null) {
                    receiverThread.pauseReceiving();
                }
            }
        }
    }

    public void resumeMedia() {
        paused = false;
        // Settings are read again, so packets after the resume are parsed with the SIPProvider's
        // current STUN info.
        byteSaver = sipProvider.getStunInfo().byteSaver > 0;
        useXorRTP = sipProvider.getStunInfo().useXorRTP;
        duplicateOutgoingPacket = sipProvider.getStunInfo().duplicateOutgoingPacket;
        useOneByteSequence = sipProvider.getStunInfo().useOneByteSequence;

        rtpHeaderLength = sipProvider.getStunInfo().getRtpHeaderLength();
        jitterBufferSize = sipProvider.getStunInfo().jitterBufferLength;

        playerThread.resetBuffer();
        playerThread.initPlayer();

        if (sipProvider.getStunInfo().enableSocialBypass != 1 || isIncoming_media_enable || sipProvider.getStunInfo().useTLSforRTP == true) {

            if (sipProvider.getStunInfo().useTLSforRTP == true && !sipProvider.USE_FREE_DATA) {

                if (receiverThreadTLS != null) {
                    receiverThreadTLS.resumeReceiving(sipProvider.mediaSocketTLS);
                } else {
                    receiverThreadTLS = new ReceiverThreadTLS(sipProvider, playerThread, this, sipProvider.mediaSocketTLS);
                    receiverThreadTLS.start();
                    // A new thread starts paused, so resumeReceiving is still needed to give it
                    // the socket and wake it.
                    receiverThreadTLS.resumeReceiving(sipProvider.mediaSocketTLS);
                }
            } else {

                if (receiverThread != null) {
                    receiverThread.resumeReceiving(sipProvider.mediaSocket);

                } else {
                    receiverThread = new ReceiverThread(sipProvider, playerThread, this, sipProvider.mediaSocket);
                    receiverThread.start();
                    receiverThread.resumeReceiving(sipProvider.mediaSocket);
                }
            }
        }
    }

    public void release() {
        // The running check makes the player shutdown happen once even if release is called again;
        // join waits for the player thread to end before relesePlayer.
        if (running == true) {
            running = false;
            try {
                playerThread.interrupt();
                playerThread.join();
                if (SIPProvider.DEBUG)
                    Log.d("MediaDataRecv", "All Threads exited successully.");
            } catch (InterruptedException _ex) {
            }
            playerThread.relesePlayer();
        }
        if (sipProvider.getStunInfo().enableSocialBypass != 1 || isIncoming_media_enable || sipProvider.getStunInfo().useTLSforRTP) {

            // Only one receiver is closed: the UDP one when present, otherwise the TLS one.
            if (receiverThread != null) {
                receiverThread.closeReceiver();
                receiverThread = null;
            } else if (receiverThreadTLS != null) {
                receiverThreadTLS.closeReceiver();
                receiverThreadTLS = null;
            }
        }
    }

    public synchronized static int getDataReceivedSoFar() {
        return dataReceivedLengthSoFar;
    }

    public synchronized static int getDataMissvedSoFar() {
        return dataMissedLengthSoFar;
    }

    public synchronized static void increaseDataReceivedSoFar() {
        dataReceivedLengthSoFar = (dataReceivedLengthSoFar + 1);
    }

    /**
     * Adds the given amount rather than one, unlike increaseDataReceivedSoFar.
     */
    public synchronized static void increaseDataMissedSoFar(int value) {
        dataMissedLengthSoFar = (dataMissedLengthSoFar + value);
    }

    public synchronized static void resetDataReceivedSoFar() {
        dataReceivedLengthSoFar = 0;
    }

    public synchronized static void resetDataMissedSoFar() {
        dataMissedLengthSoFar = 0;
    }

    public void startSpeaker() {
        playerThread.startSpeaker();
    }

    public void stopSpeaker() {
        playerThread.stopSpeaker();
    }

    public void stopBluetooth() {
        playerThread.stopBluetooth();
    }

    public void startBluetooth() {
        playerThread.startBluetooth();
    }

    public void resetPlayer() {
        playerThread.resetPlayer();
    }

    public Context getContext() {
        return sipProvider.getGUIContext();
    }

    public boolean isByteSaverEnabled() {
        return byteSaver;
    }

    public boolean isRunning() {
        return running;
    }

    public void startSound() {
    }

    public void stopSound() {
    }

    public void setNATMediaEnble(boolean isEnable) {

        isIncoming_media_enable = isEnable;
    }

    public void updateMediaSocket(DatagramSocket mediaSoc){
        mediaSocket =  mediaSoc;
    }
}
