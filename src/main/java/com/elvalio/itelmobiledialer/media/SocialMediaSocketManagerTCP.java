/*
 * Keeps a fixed ring of TCP connections to the social bypass media addresses and sends RTP packets
 * over them, each framed behind a configured header and a two-byte length. A background
 * SocketProvider thread opens connections on request, puts each one in the next ring slot, hands
 * it to that slot's ReceiverThreadTCP and retires the socket it replaces into a list that send
 * closes once it is old enough. send writes through the slot one behind the provider's index. It
 * asks for a fresh connection after a configured number of writes or on a write failure, and
 * retries failed packets on its next call. The provider starts paused, so resumeSocketManager must
 * run before any connection opens; pauseSocketManager and closeReceivers stop it again.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SocialMediaSocketManagerTCP {
    /**
     * Age in milliseconds, counted from a retired socket's connection time, at which
     * checkAndCloseSocket closes it.
     */
    private static final int SOCKET_CLOSING_DELAY = 40000;
    /**
     * Bounds for the ring size read from the STUN info; the constructor clamps the configured
     * count to them.
     */
    private static final int MAX_SOCKET_COUNT = 10;
    private static final int MIN_SOCKET_COUNT = 4;
    private SIPProvider iSIPProvider = null;
    /**
     * Number of successful writes after which send requests a new connection; reread on resume.
     */
    private int iMediaSendCount;
    private int iMediaSocketCount;
    /**
     * How far behind the provider's index the slot used by send lies; fixed at 1 here.
     */
    private int socketGap;

    private MediaDataPlayer iPlayer;
    /**
     * Advanced by the provider thread for each new connection and read by the sending thread; its
     * value modulo iMediaSocketCount is the slot of the newest socket.
     */
    private volatile int iMediaSocketIndex;
    /**
     * Successful writes since the last rotation, reset to 0 when it reaches a multiple of
     * iMediaSendCount.
     */
    private volatile int iSendPacketCount;

    private volatile Socket[] iMediaSocket = null;
    /**
     * Per slot, when its socket was connected; copied into ClosableSocket so the closing delay
     * counts from connection, not from retirement.
     */
    private long[] iMediaSocketCreationTime = null;
    private ReceiverThreadTCP[] iReceiver = null;
    /**
     * Sockets replaced in the ring but not yet closed; the provider thread adds to it and send
     * prunes it, both under this instance's lock.
     */
    private ArrayList<ClosableSocket> closableSockets = new ArrayList<ClosableSocket>();

    /**
     * Frame buffer reused by every writeData call; a frame is the packet length plus 2 bytes, so
     * packets must be at most 1998 bytes.
     */
    byte[] sData = new byte[2000];

    private SocketProvider provider;
    /**
     * Packets whose write threw, resent at the start of the next send; as a set it keeps equal
     * packets once and holds no order.
     */
    private HashSet<DatagramPacket> failedToSent = new HashSet<DatagramPacket>(100);
    /**
     * Shuffled pool that getAPort draws from.
     */
    private List<Integer> portList = new ArrayList<Integer>();

    public SocialMediaSocketManagerTCP(SIPProvider pProvider) {
        iSIPProvider = pProvider;

        // Clamped into range: a configured 2 becomes 4 and a configured 15 becomes 10.
        iMediaSocketCount = iSIPProvider.getStunInfo().socialMediaSocketCount;
        if (iMediaSocketCount < MIN_SOCKET_COUNT) {
            iMediaSocketCount = MIN_SOCKET_COUNT;
        }
        if (iMediaSocketCount > MAX_SOCKET_COUNT) {
            iMediaSocketCount = MAX_SOCKET_COUNT;
        }

        iMediaSendCount = iSIPProvider.getStunInfo().socialPacketSendingLimit;
        socketGap = 1;

        iMediaSocket = new Socket[iMediaSocketCount];
        iMediaSocketCreationTime = new long[iMediaSocketCount];
        iReceiver = new ReceiverThreadTCP[iMediaSocketCount];

        iPlayer = MediaDataPlayer.getMediaPlayer(iSIPProvider);
        for (int i = 0; i < iMediaSocketCount; i++) {
            // The array is new, so every receiver starts with a null socket; the provider hands it
            // a real one when it fills that slot.
            iReceiver[i] = new ReceiverThreadTCP(iSIPProvider, iPlayer, iSIPProvider.iMediaDataRecv, iMediaSocket[i], this);
            iReceiver[i].start();
        }

        iMediaSocketIndex = 0;
        iSendPacketCount = 0;

        // The provider thread starts here but waits until resumeSocketManager wakes it, so no
        // connection opens before then.
        provider = new SocketProvider();
        closableSockets.clear();
    }

    public void send(DatagramPacket packet) throws Exception {

        // With no bypass address there is nowhere to send, so the packet is dropped without being
        // queued for retry.
        if (SIPProvider.socialBypassMediaAddress.size() == 0)
            return;

        long time = System.currentTimeMillis();

        if (SIPProvider.DEBUG)
            Log.d("MediaSocketManagerTCP", "in SocialMediaSocketManager send " + iSendPacketCount + " using Socket : " + ((iMediaSocketIndex - socketGap) % iMediaSocketCount));
        boolean isSocketCreated = false;
        // Failed packets go first; the set is copied and cleared before resending because a
        // failing writeData adds its packet back to it.
        if (failedToSent.size() > 0) {
            DatagramPacket[] packets = failedToSent.toArray(new DatagramPacket[0]);
            failedToSent.clear();
            for (DatagramPacket dp : packets) {
                // Index 0 means no connection has been numbered since start or resume, so slot 0
                // is used if it holds a socket; otherwise the slot one behind the index, with
                // iMediaSocketCount added to keep the result non-negative. With 4 slots, index 0
                // gives (0 - 1 + 4) % 4 = 3, and index 5 gives slot 0 while the newest socket sits
                // in slot 1.
                if (iMediaSocketIndex == 0 && iMediaSocket[iMediaSocketIndex] != null)
                    writeData(iMediaSocket[iMediaSocketIndex], dp);
                else if (iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount] != null)
                    writeData(iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount], dp);
                else {
                    // createNewSocket only signals the provider thread and returns, so the slot
                    // may still be empty when writeData runs; the flag limits this call to one
                    // request.
                    if (!isSocketCreated) {
                        provider.createNewSocket();
                        isSocketCreated = true;
                    }
                    writeData(iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount], dp);
                }

                // Rotation check after each resend: with a limit of 50, the 50th successful write
                // resets the counter and requests one new connection.
                if (iSendPacketCount > 0 && iSendPacketCount % iMediaSendCount == 0) {
                    iSendPacketCount = 0;
                    if (!isSocketCreated) {
                        provider.createNewSocket();
                        isSocketCreated = true;
                    }
                }
            }
        }

        // The current packet uses the same slot choice as the resends above.
        if (iMediaSocketIndex == 0 && iMediaSocket[iMediaSocketIndex] != null)
            writeData(iMediaSocket[iMediaSocketIndex], packet);

        else if (iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount] != null)
            writeData(iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount], packet);

        else {
            Log.w("MD added this", "createNewSocket() called before writing data");
            if (!isSocketCreated) {
                // Skipped when a resend already requested a connection during this call.
                provider.createNewSocket();
            }
            writeData(iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount], packet);

        }
        // Reaching the limit restarts the counter and requests a connection, even if one was
        // requested earlier in this call.
        if (iSendPacketCount > 0 && iSendPacketCount % iMediaSendCount == 0) {
            iSendPacketCount = 0;
            provider.createNewSocket();
        }

        // Retired sockets are closed only from here, so closing happens only as often as send is
        // called.
        checkAndCloseSocket();
        if (SIPProvider.DEBUG)
            Log.d("MediaSocketManagerTCP", "Time needed to send over tcp : " + (System.currentTimeMillis() - time));
    }

    /**
     * Asks the provider thread for one connection and returns without waiting for it.
     */
    public void createNewSocket() {
        provider.createNewSocket();
    }

    /**
     * Frame layout: H header bytes (H is the STUN header length), a two-byte big-endian payload
     * length, then the packet bytes from offset H on, so the header takes the place of the
     * packet's first H bytes. With H = 12 and a 172-byte packet, the payload length is 160, bytes
     * 12 and 13 become 0x00 and 0xA0, the payload lands at 14..173 and 174 bytes are written. Any
     * exception requests a new connection and queues the packet instead of propagating.
     */
    private void writeData(Socket socket, DatagramPacket p) {
        try {
            byte[] header = null;
            // Header lengths of 183 or more take the long header set, smaller ones the short set.
            if (iSIPProvider.getStunInfo().getRtpHeaderLength() >= 183) {
                header = SIPProvider.getLongHeaders();
            } else {
                header = SIPProvider.getShortHeaders();
            }

            if (iSIPProvider.getStunInfo().getRtpHeaderLength() > 0) {

                // At most H header bytes are copied; when the header is shorter than H, the loop
                // fills the rest of the first H bytes with random values.
                System.arraycopy(header, 0, sData, 0, header.length > iSIPProvider.getStunInfo().getRtpHeaderLength() ?
                        iSIPProvider.getStunInfo().getRtpHeaderLength() : header.length);
                for (int i = header.length; i < iSIPProvider.getStunInfo().getRtpHeaderLength(); i++) {
                    sData[i] = (byte) (Util.random() & 255);
                }
            }

            // The payload is counted and copied from index H of the packet's backing array, not
            // from its offset.
            int msgLength = p.getLength() - iSIPProvider.getStunInfo().getRtpHeaderLength();
            sData[iSIPProvider.getStunInfo().getRtpHeaderLength()] = (byte) ((msgLength >> 8) & 255);
            sData[iSIPProvider.getStunInfo().getRtpHeaderLength() + 1] = (byte) (msgLength & 255);
            System.arraycopy(p.getData(), iSIPProvider.getStunInfo().getRtpHeaderLength(), sData,
                    iSIPProvider.getStunInfo().getRtpHeaderLength() + 2, msgLength);

            // Packet length plus 2: the header replaces the packet's first H bytes and the length
            // field adds two.
            socket.getOutputStream().write(sData, 0, p.getLength() + 2);
            socket.getOutputStream().flush();

            if (SIPProvider.DEBUG)
                Log.d("MediaSocketManagerTCP", "data sent over ip addr: " + socket.getRemoteSocketAddress() + " SEQ no: " + sData[p.getLength() + 1]);
            // Counted only after write and flush succeed, so failed writes do not advance
            // rotation.
            iSendPacketCount++;
        } catch (Exception e) {
            // The packet waits in failedToSent while a replacement connection is requested.
            provider.createNewSocket();
            failedToSent.add(p);
        }
    }

    /**
     * Closes and removes retired sockets at least 40 s past their connection time, and removes
     * null entries; younger sockets stay open until a later call.
     */
    private synchronized void checkAndCloseSocket() {
        ArrayList<Integer> delList = new ArrayList<Integer>();
        for (int i = 0; i < closableSockets.size(); i++) {
            ClosableSocket socket = closableSockets.get(i);
            // Because the age runs from connection time, a socket already older than 40 s when it
            // was retired is closed at the next send.
            if (socket != null && (System.currentTimeMillis() - socket.creationTime) >= SOCKET_CLOSING_DELAY) {
                delList.add(i);
                try {
                    socket.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (socket == null) {
                delList.add(i);
            }
        }
        // remove from the end so the remaining indices stay valid
        for (int j = delList.size() - 1; j >= 0; j--) {
            closableSockets.remove((int) delList.get(j));
        }
    }

    /**
     * Stops connection creation, pauses every receiver and closes all live and retired sockets;
     * the ring slots keep their references to the closed sockets until the provider replaces them.
     */
    public synchronized void pauseSocketManager() {
        provider.pauseProvider();
        for (int i = 0; i < iMediaSocketCount; i++) {
            if (iReceiver[i] != null) {
                iReceiver[i].pauseReceiving();
                try {
                    if (iMediaSocket[i] != null && iMediaSocket[i].isClosed() == false) {
                        iMediaSocket[i].close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        for (ClosableSocket sock : closableSockets) {
            if (sock.socket != null && !sock.socket.isClosed())
                try {
                    sock.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        closableSockets.clear();
    }

    public void resumeSocketManager() {
        // Packets that failed before the pause are dropped, not sent on the new connections.
        failedToSent.clear();
        // Reread so a changed STUN send limit applies after resume.
        iMediaSendCount = iSIPProvider.getStunInfo().socialPacketSendingLimit;
        // Resets the provider's counters and wakes its thread; if the provider is not paused, this
        // does nothing.
        provider.resumeProvider();
        Log.i("timetesting", "SocketManager resume time: " + System.currentTimeMillis());
    }

    /**
     * Final shutdown: receivers are closed and their slots set to null, sockets closed and the
     * provider loop told to end, so a later resume wakes no thread.
     */
    public synchronized void closeReceivers() {
        for (int i = 0; i < iMediaSocketCount; i++) {
            if (iReceiver[i] != null) {
                iReceiver[i].closeReceiver();
                iReceiver[i] = null;
            }
            try {
                if (iMediaSocket[i] != null && iMediaSocket[i].isClosed() == false) {
                    iMediaSocket[i].close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        provider.closeProvider();
        for (ClosableSocket sock : closableSockets) {
            if (sock.socket != null && !sock.socket.isClosed())
                try {
                    sock.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        closableSockets.clear();
    }

    /**
     * A retired socket paired with the time it was connected, from which checkAndCloseSocket
     * measures the closing delay.
     */
    private class ClosableSocket {
        Socket socket;
        long creationTime;
    }

    /**
     * Returns the next port from a shuffled pool of 4000..63999, refilled with all 60000 ports
     * when empty, so no port repeats until the whole range has been used.
     */
    private int getAPort() {
        if (portList.isEmpty()) {
            generatePortList();
        }
        return portList.remove(0);
    }

    /**
     * Appends rather than replaces, so it relies on being called only when the list is empty.
     */
    private void generatePortList() {
        for (int i = 4000; i < 64000; i++) {
            portList.add(i);
        }
        Collections.shuffle(portList);
    }

    /**
     * Worker thread that opens connections one at a time: a request clears pauseSocketCreation and
     * notifies, and run connects to the next address, fills the next slot and pauses creation
     * again. paused is set only by pauseProvider and cleared only by resumeProvider.
     */
    private class SocketProvider extends Thread {
        /**
         * Set after every connection and by pauseProvider; cleared by createNewSocket and
         * resumeProvider.
         */
        private boolean pauseSocketCreation = true;
        /**
         * Nothing changes it from 0, so the ++count >= initialSocketCount test in run always holds
         * and each request yields one connection.
         */
        int initialSocketCount = 0;
        /**
         * Round-robin position in the bypass address list, advanced after each connection and each
         * failed attempt, so a failing address is not retried next.
         */
        private int count = 0;
        private boolean running = true;
        private boolean paused = true;

        public SocketProvider() {
            super("SocketProvider");
            // paused starts true, so the first loop pass waits.
            start();
            if (SIPProvider.DEBUG)
                Log.d(getName(), "SocketProvider started");
        }

        public void pauseProvider() {
            paused = true;
            pauseSocketCreation = true;
            if (SIPProvider.DEBUG)
                Log.d(getName(), "pausing socket provider");
        }

        public void resumeProvider() {
            // Acts only after a full pause; resetting count and index makes the first new
            // connection use the first address and go into slot 1.
            if (paused && pauseSocketCreation) {
                if (SIPProvider.DEBUG)
                    Log.d(getName(), "resuming socket provider");
                paused = false;
                pauseSocketCreation = false;
                count = 0;
                iMediaSocketIndex = 0;
                // notify needs the monitor that the run loop waits on.
                synchronized (this) {
                    notify();
                }

            }
        }

        public void createNewSocket() {
            if (SIPProvider.DEBUG)
                Log.d(getName(), "create new Socket caller for ip addr");
            // Returns at once; the connection is made on the provider thread.
            pauseSocketCreation = false;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Makes one connection attempt synchronously on the caller's thread with the same slot
         * handover as run, but does not shut down input on the replaced socket or pause creation
         * afterwards; with bypass disabled it sleeps 100 ms and returns.
         */
        public void createNewSocket_new() {
            if (SIPProvider.DEBUG)
                Log.d(getName(), "create new Socket caller for ip addr");
            try {
                if (SIPProvider.DEBUG)
                    Log.d(getName(), "SIPProvider.socialBypassMediaAddress.size(): " + SIPProvider.socialBypassMediaAddress.size() + " SIPProvider.getStunInfo().enableSocialBypass:" + iSIPProvider.getStunInfo().enableSocialBypass);

                if (SIPProvider.socialBypassMediaAddress.size() > 0 && iSIPProvider.getStunInfo().enableSocialBypass == 1) {
                    if (SIPProvider.DEBUG)
                        Log.d(getName(), "Creating new socket at " + iMediaSocketIndex);
                    long time = System.currentTimeMillis();
                    Socket socket = new Socket();
                    // Connect gives up after 5 s.
                    socket.connect(SIPProvider.socialBypassMediaAddress.get(count % SIPProvider.socialBypassMediaAddress.size()), 5000);
                    // Reads on the new socket time out after 3 s, and Nagle's algorithm is off so
                    // small frames go out at once.
                    socket.setSoTimeout(3000);
                    socket.setTcpNoDelay(true);
                    iMediaSocketIndex++;
                    int idx = iMediaSocketIndex % iMediaSocketCount;
                    //resume receiver
                    if (iReceiver[idx] != null) {
                        if (SIPProvider.DEBUG)
                            Log.d(getName(), "closing old socket " + iReceiver[idx].mSocket);
                        try {
                            iReceiver[idx].pauseReceiving();

                            if (SIPProvider.DEBUG)
                                Log.d(getName(), "Going to change socket of receiver " + iReceiver[idx].getName() + " with new socket :" + socket.getRemoteSocketAddress() + " status :" + socket.isConnected());
                            if (iReceiver[idx].paused)
                                iReceiver[idx].resumeReceiving(socket);
                            else
                                iReceiver[idx].mSocket = socket;

                            if (iMediaSocket[idx] != null) {
                                ClosableSocket sock = new ClosableSocket();
                                sock.socket = iMediaSocket[idx];
                                sock.creationTime = iMediaSocketCreationTime[idx];
                                synchronized (SocialMediaSocketManagerTCP.this) { // the sending thread goes through the list
                                    closableSockets.add(sock);
                                }
                            }
                            iMediaSocket[idx] = null;
                        } catch (Exception e) {

                            if (SIPProvider.DEBUG)
                                Log.e(getName(), "Could not close old socket : " + e.getMessage());

                            e.printStackTrace();
                        }
                    }
                    iMediaSocket[idx] = socket;
                    iMediaSocketCreationTime[idx] = System.currentTimeMillis();

                    if (SIPProvider.DEBUG)
                        Log.d(getName(), "New socket creation time : " + (System.currentTimeMillis() - time) + " Current index is: " + idx);
                    count++;
                } else {
                    Thread.sleep(100);
                }

            } catch (Exception e) {
                e.printStackTrace();
                count++;
            }
        }

        /**
         * Each pass waits while paused, while creation is paused or while no address is known,
         * then makes one attempt. A failed connect advances the address index, and since creation
         * is still allowed, the next pass tries the next address. With bypass disabled the loop
         * polls every 100 ms.
         */
        @Override
        public void run() {
            if (SIPProvider.DEBUG)
                Log.d(getName(), "in run :" + running + " " + paused);
            running = true;
            iMediaSocketIndex = 0;
            while (running) {
                // After a wake the condition is not checked again, so one attempt follows each
                // wake-up.
                if (paused || pauseSocketCreation || SIPProvider.socialBypassMediaAddress.size() == 0) {
                    synchronized (this) {
                        try {
                            if (SIPProvider.DEBUG)
                                Log.d(getName(), "Going to wait");
                            wait();
                        } catch (InterruptedException e) {
                            if (SIPProvider.DEBUG)
                                Log.e(getName(), "exception in wait");
                            e.printStackTrace();
                        }
                        if (SIPProvider.DEBUG)
                            Log.d(getName(), "resumed from waiting");
                    }

                }
                try {
                    if (SIPProvider.DEBUG)
                        Log.d(getName(), "SIPProvider.socialBypassMediaAddress.size(): " + SIPProvider.socialBypassMediaAddress.size() + " SIPProvider.getStunInfo().enableSocialBypass:" + iSIPProvider.getStunInfo().enableSocialBypass);

                    if (SIPProvider.socialBypassMediaAddress.size() > 0 && iSIPProvider.getStunInfo().enableSocialBypass == 1) {
                        if (SIPProvider.DEBUG)
                            Log.d(getName(), "Creating new socket at " + iMediaSocketIndex);
                        long time = System.currentTimeMillis();
                        Socket socket = new Socket();
                        socket.connect(SIPProvider.socialBypassMediaAddress.get(count % SIPProvider.socialBypassMediaAddress.size()), 5000);
                        socket.setSoTimeout(3000);
                        socket.setTcpNoDelay(true);
                        // Advanced only after connect succeeds, so failed attempts leave the ring
                        // unchanged.
                        iMediaSocketIndex++;
                        // With 4 slots, the 6th connection has index 6 and replaces slot 2.
                        int idx = iMediaSocketIndex % iMediaSocketCount;
                        //resume receiver
                        if (iReceiver[idx] != null) {
                            if (SIPProvider.DEBUG)
                                Log.d(getName(), "closing old socket " + iReceiver[idx].mSocket);
                            try {
                                // A paused receiver restarts on the new socket; a running one only
                                // has its socket field replaced.
                                iReceiver[idx].pauseReceiving();

                                if (SIPProvider.DEBUG)
                                    Log.d(getName(), "Going to change socket of receiver " + iReceiver[idx].getName() + " with new socket :" + socket.getRemoteSocketAddress() + " status :" + socket.isConnected());
                                if (iReceiver[idx].paused)
                                    iReceiver[idx].resumeReceiving(socket);
                                else
                                    iReceiver[idx].mSocket = socket;

                                // The old socket is not closed here; it is queued with its
                                // connection time for send to close after the delay.
                                if (iMediaSocket[idx] != null) {
                                    ClosableSocket sock = new ClosableSocket();
                                    sock.socket = iMediaSocket[idx];
                                    sock.creationTime = iMediaSocketCreationTime[idx];
                                    synchronized (SocialMediaSocketManagerTCP.this) { // the sending thread goes through the list
                                        closableSockets.add(sock);
                                    }
                                    // its receiver, blocked reading it, reads the new one from its end of stream on
                                    sock.socket.shutdownInput();
                                }
                                // Whether or not the handover throws, the slot receives the new
                                // socket just below.
                                iMediaSocket[idx] = null;
                            } catch (Exception e) {

                                if (SIPProvider.DEBUG)
                                    Log.e(getName(), "Could not close old socket : " + e.getMessage());

                                e.printStackTrace();
                            }
                        }
                        // send uses the slot one behind the index, so this socket carries outgoing
                        // packets only once the next connection moves the index past it.
                        iMediaSocket[idx] = socket;
                        iMediaSocketCreationTime[idx] = System.currentTimeMillis();

                        if (SIPProvider.DEBUG)
                            Log.d(getName(), "New socket creation time : " + (System.currentTimeMillis() - time) + " Current index is: " + idx);

                        if (++count >= initialSocketCount) {
                            pauseSocketCreation = true;
                        }
                    } else {
                        Thread.sleep(100);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    count++;
                }
            }
        }

        /**
         * interrupt ends a wait or sleep so the loop sees running false and exits.
         */
        public void closeProvider() {
            if (SIPProvider.DEBUG)
                Log.d(getName(), "Closing provider");
            running = false;
            interrupt();
        }
    }

}
