package com.elvalio.itelmobiledialer.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Media over TCP in records framed like TLS application data: type 23, version 3.3, a 2-byte
 * big-endian length, then the packet. Each write sends one record; each read returns one.
 */
public class PseudoTLSSocket {
    private final Socket socket = new Socket();
    private final DataInputStream in;
    private final OutputStream out;

    public PseudoTLSSocket(InetSocketAddress to) throws IOException {
        socket.connect(to, 5000);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public void setSoTimeout(int millis) throws SocketException {
        socket.setSoTimeout(millis);
    }

    /** Reads one record into data and returns its length; a record longer than data is skipped (its length still returned). */
    public int read(byte[] data) throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
        int length = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
        in.readFully(length > data.length ? new byte[length] : data, 0, length);
        return length;
    }

    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        byte[] record = new byte[5 + length];
        record[0] = 23;
        record[1] = 3;
        record[2] = 3;
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        System.arraycopy(data, offset, record, 5, length);
        out.write(record);
    }

    public void close() throws IOException {
        socket.close();
    }
}
