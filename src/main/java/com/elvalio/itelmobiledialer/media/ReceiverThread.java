package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Thread that receives media packets from a datagram socket and hands them
 * to the media receiver.
 *
 */

public class ReceiverThread extends Thread {
    private volatile boolean running;
    public volatile boolean paused;
    private MediaDataPlayer playerThread;
    private MediaDataRecv receiver;
    private int receivedPacket = 0;
    public DatagramSocket mSocket;
    private SIPProvider sipProvider;

    /**
     * Constructor of the Receiver thread.
     *
     * @param sp                     SIPProvider that owns the call
     * @param playerThread           player that gets the ring back tone requests
     * @param mediaRecvThroughSocket receiver that processes the incoming packets
     * @param socket                 socket to read from
     */

    public ReceiverThread(SIPProvider sp, MediaDataPlayer playerThread,
                          MediaDataRecv mediaRecvThroughSocket, DatagramSocket socket) {
        super("ReceiverThread");
        mSocket = socket;
        sipProvider = sp;
        this.playerThread = playerThread;
        receiver = mediaRecvThroughSocket;
        running = true;
        paused = true;
        Log.d("ReceiverThread", "Receiver created");
    }

    public void resumeReceiving(DatagramSocket socket) {
        Log.i("ReceiverThread", "resumeReceiving");
        paused = false;
        mSocket = socket;
        synchronized (this) {
            notify();
        }
        receivedPacket = 0;
    }

    public void run() {

        DatagramPacket packet;
        byte[] buf = new byte[1600];
        running = true;
        packet = new DatagramPacket(buf, buf.length);
        Log.i("ReceiverThread", "Receiver started : " + getName());

        while (running) {

            if (sipProvider.playRBTFlag) {
                // check if we are in early state
                Log.i("ReceiverThread", "Play RBT");
                playerThread.playRBT();
                continue;
            }

            if (paused) {
                synchronized (this) {
                    try {
                        Log.i("ReceiverThread", "Going to wait");
                        if (paused) { // tested again under the lock, or a resume just before would be missed
                            wait();
                        }
                    } catch (Exception _ex) {
                        _ex.printStackTrace();
                        Log.e("ReceiverThread",
                                "Receiver crashed while resuming: " + _ex.getMessage());
                    }
                    Log.i("ReceiverThread", "Receiver resumed");

                    if (sipProvider.playRBTFlag) {
                        // in early state, switch back to play RBT mode
                        continue;
                    }
                }
            }

            packet.setData(buf);

            try {
                if (mSocket != null) {
                    mSocket.receive(packet);

                    Log.i("ReceiverThread", "receiving data Length: " + packet.getLength() + " to local port: " + mSocket.getLocalPort()
                            + " from: " + packet.getSocketAddress());

                    receivedPacket = receivedPacket + 1;
                    receiver.processMediaData(packet);
                }
            } catch (Exception e) {

                if (running) {
                    Log.e("ReceiverThread", "ReceivedPacket: " + receivedPacket
                            + " Exception reading data: " + e.getMessage()
                            + " Port was: " + mSocket.getLocalPort());
                }else{
                    break;
                }
            }
        }
    }

    public void closeReceiver() {
        Log.d("ReceiverThread", "Requested for closing..");

        running = false;
        this.interrupt();

        // closed, not disconnected: a disconnect waits for a blocked receive, which may never end
        if (mSocket != null) {
            mSocket.close();
        }
    }

    public void pauseReceiving() {
        paused = true;
    }
}
