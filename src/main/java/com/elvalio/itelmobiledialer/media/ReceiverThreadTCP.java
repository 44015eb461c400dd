package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Thread that receives media packets from a TCP socket and hands them
 * to the media receiver.
 *
 */

public class ReceiverThreadTCP extends Thread {
	private volatile boolean running;
	public volatile boolean paused;
	private MediaDataPlayer playerThread;
	private MediaDataRecv receiver;
	private int receivedPacket = 0;
	public Socket mSocket;
	private SIPProvider sipProvider;
	private SocialMediaSocketManagerTCP socketManagerTCP;
	private static int threadCount = 0;
    // time of the last resume, used for logging
    long resumedAt;
	
	

	/**
	 * Constructor of the TCP receiver thread.
	 * 
	 * @param sp
	 *            SIPProvider that owns the call
	 * @param playerThread
	 *            player that gets the ring back tone requests
	 * @param mediaRecvThroughSocket
	 *            receiver that processes the incoming packets
	 * @param socket
	 *            socket to read from
	 * @param tcpSocketManager
	 *            manager of the TCP media socket
	 */

	public ReceiverThreadTCP(SIPProvider sp, MediaDataPlayer playerThread,
                             MediaDataRecv mediaRecvThroughSocket, Socket socket, SocialMediaSocketManagerTCP tcpSocketManager) {
		super("ReceiverThreadTCP " + (++threadCount));
		mSocket = socket;
		socketManagerTCP = tcpSocketManager;
		sipProvider = sp;
		this.playerThread = playerThread;
		receiver = mediaRecvThroughSocket;
		running = true;
		paused = true;
        if(SIPProvider.DEBUG)
		    Log.d(getName(), "Receiver created");
	}

	public void resumeReceiving(Socket socket) {
        if(SIPProvider.DEBUG)
		    Log.i(getName(), "resumeReceiving");
		paused = false;
		mSocket = socket;
		synchronized (this) {
			notify();
		}
		receivedPacket = 0;
        resumedAt = System.currentTimeMillis();
	}

	public void run() {

		DatagramPacket packet;
		byte[] buf = new byte[1600];
		running = true;
        packet = new DatagramPacket(buf, 0, buf.length);
        if(SIPProvider.DEBUG)
		    Log.i(getName(), "Receiver started : " + getName());

		while (running) {
            if(SIPProvider.DEBUG)
            {
                Log.d(getName(), getName()+" sipProvider.playRBTFlag: "+sipProvider.playRBTFlag);
            }
			if (sipProvider.playRBTFlag) {
				// check if we are in early state
                if(SIPProvider.DEBUG)
				    Log.i(getName(), "Play RBT");
				playerThread.playRBT();
				continue;
			}

            if (paused) {
                synchronized (this) {
                    try {
                        if(SIPProvider.DEBUG)
                            Log.i(getName(), "Going to wait");
                        if (paused) { // tested again under the lock, or a resume just before would be missed
                            wait();
                        }
                    } catch (Exception _ex) {
                        _ex.printStackTrace();
                        if(SIPProvider.DEBUG)
                            Log.e(getName(),
                                    "Receiver crashed while resuming: " + _ex.getMessage());
                    }
                    if(SIPProvider.DEBUG)
                        Log.i(getName(), "Receiver resumed, time required: "+(System.currentTimeMillis() - resumedAt));
                    if (sipProvider.playRBTFlag) {
                        // in early state, switch back to play RBT mode
                        continue;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (Exception _ex) {
                        _ex.printStackTrace();
                    }
                }
            }
            try {
                if (mSocket != null && !mSocket.isClosed()) {
                    int offSet = 0;
                    int lenthOfPayload = 0;
                    byte lenthEnc[] = new byte[2];
                    Socket socket = mSocket; // a frame is read whole from one socket, though the manager swaps mSocket

                    // read the RTP header first
                    offSet = readFully(socket, buf, 0, SIPProvider.getStunInfo().getRtpHeaderLength());

                    // two-byte big-endian payload length follows the header
                    readFully(socket, lenthEnc, 0, 2);

                    lenthOfPayload = ((lenthEnc[0] & 0xFF) << 8) | (lenthEnc[1] & 0xFF);
                    // a frame that can't fit the buffer leaves the stream out of step: the connection is dropped
                    if (lenthOfPayload > buf.length - offSet) {
                        socket.close();
                        continue;
                    }

                    offSet += readFully(socket, buf, offSet, lenthOfPayload);

                    receivedPacket = receivedPacket + 1;
                    packet.setData(buf);
                    packet.setLength(offSet);
                    if(SIPProvider.DEBUG)
                        Log.i(getName(), "Received data length: " + packet.getLength() + " from :" + mSocket.getRemoteSocketAddress());

                    receiver.processMediaData(packet);

                } else {
                    Log.e(getName(), "Socket is null or closed waiting 5 ms");
                    Thread.sleep(5);
                }
            } catch (EOFException _ex) {
                // the socket's end, e.g. a socket the manager replaced: the next frame comes from mSocket
            } catch (SocketTimeoutException _ex) {
                if (running) {
                    if(SIPProvider.DEBUG)
                        Log.e(getName(), "SocketTimeoutException : ReceivedPacket: " + receivedPacket
                                + " Exception reading data: "
                                + " Port was: " + mSocket.getLocalPort()
                                + " from: " + mSocket.getRemoteSocketAddress());
                }
            } catch (ArrayIndexOutOfBoundsException _ex) {
                if (running) {
                    paused = true;
                    if(SIPProvider.DEBUG)
                        Log.e(getName(), "ArrayIndexOutOfBoundsException : ReceivedPacket: " + receivedPacket
                                + " Exception reading data: " + _ex.getMessage()
                                + " Port was: " + mSocket.getLocalPort() + " from: "
                                + mSocket.getRemoteSocketAddress());
                }
            } catch (Exception _ex) {
                _ex.printStackTrace();
                if (running) {
                    if(SIPProvider.DEBUG)
                        Log.e(getName(), "Exception : ReceivedPacket: " + receivedPacket
                                + " Exception reading data: " + _ex.getMessage()
                                + " Port was: " + mSocket.getLocalPort() + " from ip addr: "
                                + mSocket.getRemoteSocketAddress());
                }
            }
		}
	}

	/** Reads exactly len bytes; at the end of the stream the socket, if still the receiver's, is closed and an EOFException thrown. */
	private int readFully(Socket socket, byte[] b, int off, int len) throws IOException {
		for (int done = 0; done < len; ) {
			int n = socket.getInputStream().read(b, off + done, len - done);
			if (n < 0) {
				if (socket == mSocket) {
					socket.close();
				}
				throw new EOFException();
			}
			done += n;
		}
		return len;
	}

	public void closeReceiver() {
        if(SIPProvider.DEBUG)
		    Log.d(getName(), "Requested for closing..");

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

	public void pauseReceiving() {
		paused = true;
	}
}
