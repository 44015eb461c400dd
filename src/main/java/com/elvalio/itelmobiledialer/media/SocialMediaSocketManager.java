/*
 * Sends call media through a ring of UDP sockets, moving to a new random local port every few
 * packets. When social bypass is enabled, it also cycles through the bypass destination addresses.
 * Each ring slot has its own ReceiverThread, and every new socket is handed to that slot's
 * receiver. A slot's old socket is closed only when the ring comes back round to it. The slot
 * count comes from the STUN info, clamped to 2..25.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SocialMediaSocketManager {
    private SIPProvider iSIPProvider = null;
    private DatagramSocket[] iMediaSocket = null;
    private DatagramSocket tempSocet;
    private ReceiverThread[] iReceiver = null;
    /**
     * Set true and checked right away inside the rotation, so the close branch runs on every
     * rotation.
     */
    private boolean[] iMediaSocketStatus = null;
    private int iMediaSocketCount;
    private int iMediaSocketIndex;
    private int iSendPacketCount;
    private MediaDataPlayer iPlayer;
    private int currentAddressIndex = 0;
    /**
     * A STUN count of 1 becomes 2, and 30 becomes 25.
     */
    private static final int MIN_SOCKET_COUNT = 2, MAX_SOCKET_COUNT = 25;
    private List<Integer> portList = new ArrayList<>();

    public SocialMediaSocketManager(SIPProvider iSIPProvider) {
        this.iSIPProvider = iSIPProvider;
        iMediaSocketCount = SIPProvider.getStunInfo().socialMediaSocketCount;
        if (iMediaSocketCount < MIN_SOCKET_COUNT) {
            iMediaSocketCount = MIN_SOCKET_COUNT;
        }
        if (iMediaSocketCount > MAX_SOCKET_COUNT) {
            iMediaSocketCount = MAX_SOCKET_COUNT;
        }

        iMediaSocket = new DatagramSocket[iMediaSocketCount];
        iReceiver = new ReceiverThread[iMediaSocketCount];
        iMediaSocketStatus = new boolean[iMediaSocketCount];
        iPlayer = MediaDataPlayer.getMediaPlayer(this.iSIPProvider);
        for (int i = 0; i < iMediaSocketCount; i++) {
            iMediaSocketStatus[i] = false;
            // Every slot here is still null, so each receiver starts without a socket and gets one
            // only from rotation in send().
            iReceiver[i] = new ReceiverThread(iSIPProvider, iPlayer, iSIPProvider.iMediaDataRecv, iMediaSocket[iMediaSocketIndex]);
            iReceiver[i].start();
        }
        iMediaSocketIndex = 0;
        iSendPacketCount = 0;
    }

    /**
     * On the first call every slot is still null, so nothing goes out and the count stays 0. Since
     * 0 % limit is 0, this rotates to slot 1 and opens its socket.
     */
    public void send(DatagramPacket packet) {
        if (SIPProvider.DEBUG) {
            Log.d("MediaDelayTest", "in SocialMediaSocketManager send ");
        }
        try {
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !SIPProvider.socialBypassMediaAddress.isEmpty()) {
                packet.setSocketAddress(SIPProvider.socialBypassMediaAddress.get(currentAddressIndex));
                if (SIPProvider.DEBUG) {
                    Log.d("SocialMediaSocket","sending to address "+ SIPProvider.socialBypassMediaAddress.get(currentAddressIndex)+" socialPacketSendingLimit "+SIPProvider.getStunInfo().socialPacketSendingLimit);
                }
            }
            if (iMediaSocket[iMediaSocketIndex] != null) {
                iMediaSocket[iMediaSocketIndex].send(packet);
                if (SIPProvider.DEBUG) {
                    Log.d("SocialMediaSocket", "sending data Length: " + packet.getLength() + " from port: " + iMediaSocket[iMediaSocketIndex].getLocalPort() + " to: " + packet.getSocketAddress());
                }
                iSendPacketCount++;
            }

        } catch (Exception e) {
            if (SIPProvider.DEBUG) {
                Log.e("SocialMediaSocket", "trying to send to but failed:  " + e.getMessage());
            }
            e.printStackTrace();

        }
        // Rotate to a fresh socket (and bypass address) once the sending limit is reached
        if (iSendPacketCount % SIPProvider.getStunInfo().socialPacketSendingLimit == 0) {
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !SIPProvider.socialBypassMediaAddress.isEmpty()) {
                currentAddressIndex = (currentAddressIndex + 1) % SIPProvider.socialBypassMediaAddress.size();
            }
            iSendPacketCount = 0;
            // After the index advances, the socket being replaced in this slot has been open for a
            // full lap of iMediaSocketCount rotations. Replies to recently used ports can still be
            // read until that slot comes round again.
            iMediaSocketIndex = (iMediaSocketIndex + 1) % iMediaSocketCount;
            tempSocet = getSocket();
            iMediaSocketStatus[iMediaSocketIndex] = true;
            if (SIPProvider.DEBUG) {
                Log.d("SocialMediaSocket", "closing old socket " + iMediaSocketStatus[iMediaSocketIndex]);
            }
            if (iMediaSocketStatus[iMediaSocketIndex]) {
                try {
                    if (iReceiver[iMediaSocketIndex].paused) {
                        iReceiver[iMediaSocketIndex].resumeReceiving(tempSocet);
                    } else {
                        iReceiver[iMediaSocketIndex].mSocket = tempSocet;
                    }

                    if (iMediaSocket[iMediaSocketIndex] != null) {
                        iMediaSocket[iMediaSocketIndex].close();
                    }
                    iMediaSocket[iMediaSocketIndex] = null;
                } catch (Exception e) {
                    if (SIPProvider.DEBUG) {
                        Log.e("SocialMediaSocket", "Could not close old socket : " + e.getMessage());
                    }
                    e.printStackTrace();
                }
                iMediaSocketStatus[iMediaSocketIndex] = false;
            }
            iMediaSocket[iMediaSocketIndex] = tempSocet;
        }

    }

    /**
     * Sets a new limit of 3 plus Util.random() % 4, which is 3 to 6 when the random value is
     * non-negative.
     */
    private void changeSendLimit() {
        SIPProvider.getStunInfo().socialPacketSendingLimit = 3 + (Util.random() % 4);
    }

    public void closeReceivers() {
        for (int i = 0; i < iMediaSocketCount; i++) {
            if (iReceiver[i] != null) {
                iReceiver[i].closeReceiver();
                iReceiver[i] = null;
            }
        }
    }

    /**
     * Hands out ports 4000..63999 in shuffled order without repeats, refilling the list after all
     * 60000 are used.
     */
    private int getAPort() {
        if (portList.isEmpty()) generatePortList();

        return portList.remove(0);
    }

    private void generatePortList() {
        for (int i = 4000; i < 64000; i++) {
            portList.add(i);
        }
        Collections.shuffle(portList);
    }

    /**
     * no is in 0..49999, so no + 4000 is in 4000..53999 and the 0xFFFF mask leaves it unchanged.
     * The % 50000 folds 50000..53999 down to 0..3999, and adding 4000 lifts those to 4000..7999.
     * For example, 47000 gives 51000, then 1000, then 5000. Every port tried is therefore in
     * 4000..49999, and the loop retries until a bind succeeds.
     */
    private DatagramSocket getSocket() {

        DatagramSocket tempSocket = null;
        while (tempSocket == null) {
            int no = new Double(Math.random() * 50000).intValue();
            int telePort = (no + 4000) & 0xFFFF;
            int port = telePort % 50000;
            if (port < 4000) {
                port += 4000;
            }

            try {
                if (SIPProvider.DEBUG)
                    Log.d("SocialMediaSocket", "Trying to create new Socket at: " + port);
                tempSocket = new DatagramSocket(port);

            } catch (SocketException e) {
                if (SIPProvider.DEBUG)
                    Log.w("SocialMediaSocket", "Could not create new Socket at: " + port + " for : " + e.getMessage());
            }
        }
        return tempSocket;
    }
}
