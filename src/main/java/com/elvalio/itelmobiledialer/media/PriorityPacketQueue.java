package com.elvalio.itelmobiledialer.media;

import java.util.ArrayDeque;
import java.util.LinkedList;

/**
 * The player's jitter buffer: packets in order of their (16-bit, wrapping) sequence numbers. Playout
 * starts once jitterLength packets are queued and goes on until the queue runs dry; dequeue waits up to
 * a frame's time for data rather than returning at once. It also remembers the last dupWindow
 * sequence numbers, to tell duplicates.
 */
public class PriorityPacketQueue {
    private static final long WAIT_MS = 10;
    private final LinkedList<Packet> queue = new LinkedList<>();
    private final ArrayDeque<Integer> seen = new ArrayDeque<>();
    private final int dupWindow, maxLength, jitterLength;
    private boolean filling = true;

    /** maxLength: the most packets kept; beyond it the oldest are dropped. */
    public PriorityPacketQueue(int dupWindow, int maxLength, int jitterLength) {
        this.dupWindow = dupWindow;
        this.maxLength = maxLength;
        this.jitterLength = Math.max(1, jitterLength);
    }

    public synchronized void enqueue(Packet p) {
        int i = queue.size();
        while (i > 0 && (short) (queue.get(i - 1).getSequenceNo() - p.getSequenceNo()) > 0) {
            i--;
        }
        queue.add(i, p);
        added();
    }

    public synchronized void addToTail(Packet p) {
        queue.addLast(p);
        added();
    }

    private void added() {
        while (queue.size() > maxLength) {
            queue.removeFirst();
        }
        notifyAll();
    }

    /** The next packet to play; null when none is due within a frame's time (or on interrupt, which stays set). */
    public synchronized Packet dequeue() {
        if (queue.isEmpty()) {
            filling = true;
        }
        if (filling && queue.size() < jitterLength) {
            try {
                wait(WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            if (queue.size() < jitterLength) {
                return null;
            }
        }
        filling = false;
        return queue.pollFirst();
    }

    public synchronized int getSize() {
        return queue.size();
    }

    public synchronized void reset() {
        queue.clear();
        seen.clear();
        filling = true;
    }

    /** False if the number is among the last dupWindow seen; otherwise it is remembered. */
    public synchronized boolean isUniqueSequence(int sequence) {
        if (seen.contains(sequence)) {
            return false;
        }
        seen.addLast(sequence);
        if (seen.size() > dupWindow) {
            seen.removeFirst();
        }
        return true;
    }
}
