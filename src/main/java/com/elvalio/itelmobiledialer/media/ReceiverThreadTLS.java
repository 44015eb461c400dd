/*
 * Reads media over a TLS-style stream socket on its own thread and hands each chunk to
 * MediaDataRecv as a DatagramPacket. The thread starts paused and waits on its own monitor until
 * resumeReceiving supplies a socket and calls notify(). While the SIPProvider ringback flag is set
 * it asks MediaDataPlayer to play ringback instead of reading. A read timeout just retries. Any
 * other failure asks SIPProvider to reconnect the TLS media socket until closeReceiver stops the
 * loop.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Receives media data from the TLS media socket and passes it to MediaDataRecv for processing.
 */

public class ReceiverThreadTLS extends Thread {

    /**
     * Cleared only by closeReceiver. run() sets it true again on start, so closeReceiver must come
     * after start() for the stop to hold.
     */
    private volatile boolean running;
    /**
     * Should notify() the thread after changing the flag
     */
    public volatile boolean paused;

    private MediaDataPlayer playerThread;
    private MediaDataRecv receiver;
    /**
     * Packets handed on since the last resume; used only in log lines.
     */
    private int receivedPacket = 0;
    private SIPProvider sipProvider;

    public PseudoTLSSocket mSocket;

    /**
     * The thread begins paused, so once started it waits until resumeReceiving. The 5000 ms
     * timeout makes a silent socket end in SocketTimeoutException, which the loop treats as a
     * retry.
     */
    public ReceiverThreadTLS(SIPProvider sipProvider, MediaDataPlayer playerThread, MediaDataRecv receiver, PseudoTLSSocket mSocket) {
        super("ReceiverThreadTLS");
        this.mSocket = mSocket;
        if (mSocket != null) {
            try {
                mSocket.setSoTimeout(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.sipProvider = sipProvider;
        this.playerThread = playerThread;
        this.receiver = receiver;
        running = true;
        paused = true;
        if (SIPProvider.DEBUG) Log.d("ReceiverThreadTLS", "Receiver created");
    }

    /**
     * The interrupt breaks a pending wait() in run(), and the InterruptedException ends up in that
     * block's catch.
     */
    public void pauseReceiving() {//pause running thread
        paused = true;
        this.interrupt();

    }

    /**
     * paused is cleared before notify() under the monitor, and run() rechecks paused under the
     * same lock, so the loop either skips wait() or is woken from it. The old socket is replaced
     * without being closed.
     */
    public void resumeReceiving(PseudoTLSSocket mSocket) {
        if (SIPProvider.DEBUG) Log.i("ReceiverThreadTLS", "resumeReceiving");
        paused = false;
        this.mSocket = mSocket;
        if (mSocket != null) {
            try {
                mSocket.setSoTimeout(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (this) {
            notify();
        }
        receivedPacket = 0;
        paused = false;
    }


    public void run() {
        running = true;
        // One 1600-byte buffer and one packet serve every read, so each read overwrites the
        // previous bytes.
        byte[] data = new byte[1600];
        DatagramPacket packet = new DatagramPacket(data, 1600);
        if (SIPProvider.DEBUG) Log.i("ReceiverThreadTLS", "Receiver started : " + this.getName());

        while (running) {
            if (SIPProvider.DEBUG)
                Log.d("ReceiverThreadTLS", this.getName() + " zzzz furst. "
                        + sipProvider.playRBTFlag);
            // While ringback is on, every pass calls playRBT() and neither waits nor reads.
            if (sipProvider.playRBTFlag) {
                if (SIPProvider.DEBUG) Log.i("ReceiverThreadTLS", "Play RBT");
                playerThread.playRBT();
                continue;
            } else if (paused) {
                synchronized (this) {
                    try {
                        if (SIPProvider.DEBUG) Log.i("ReceiverThreadTLS", "Going to wait");
                        if (paused) { // tested again under the lock, or a resume just before would be missed
                            this.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (SIPProvider.DEBUG)
                            Log.e("ReceiverThreadTLS", "Receiver crashed while resuming: "
                                    + e.getMessage());
                    }
                }
                if (SIPProvider.DEBUG) Log.d("ReceiverThreadTLS", "Receiver resumed");
                // A ringback request that came in while waiting is handled at the top of the next
                // pass.
                if (sipProvider.playRBTFlag) {
                    continue;
                }
            }

            try {
                if (mSocket != null) {
                    int len = mSocket.read(data);
                    // A length beyond the 1600-byte buffer is skipped without processing or
                    // counting.
                    if(len > 1600){
                        continue;
                    }
                    receivedPacket++;
                    packet.setData(data);
                    packet.setLength(len);
                    if (SIPProvider.DEBUG) Log.i("ReceiverThreadTLS", "Received data length: " + len);
                    receiver.processMediaData(packet);
                } else {
                    if (SIPProvider.DEBUG) Log.i("ReceiverThreadTLS", "Socket is null");
                    throw new IOException("TLS Socket is null please reconnect..");
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                if (running) {
                    if (SIPProvider.DEBUG)
                        Log.e("ReceiverThreadTLS", "ReceivedPacket: " + receivedPacket + " Exception reading data: " + e.getMessage());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if (running) {
                    sipProvider.reconnectTLSMediaSocket();
                    if (SIPProvider.DEBUG)
                        Log.e("ReceiverThreadTLS", "ReceivedPacket: " + receivedPacket + " Exception reading data: " + e.getMessage());
                }
            }
        }
    }

    /**
     * When receiver is not necessary, thread should be closed by calling it. Declares the thread as complete.
     */
    public void closeReceiver() {
        if (SIPProvider.DEBUG) Log.d("ReceiverThreadTLS", "Requested for closing..");
        // running is cleared before the socket is closed, so the read error that follows the close
        // ends the loop instead of starting a reconnect.
        running = false;
        this.interrupt();
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
