/*
 * Bounded ring buffer of sockets kept as a single shared instance; push blocks while full and pop
 * takes the oldest entry. One slot always stays empty so full and empty can be told apart, leaving
 * room for pSize - 1 sockets.
 */
package com.elvalio.itelmobiledialer.media;

import java.net.Socket;

public class SocketQueue {
	Socket[] sockets;
	int tail;
	int head;
	private static SocketQueue udpPacketQueue;
	
	private SocketQueue(int pSize) {
		sockets = new Socket[pSize];
		tail = 0;
		head = 0;
	}
	
	private static synchronized void createUDPPacketQueue(int pSize){
        if(udpPacketQueue == null){
        	udpPacketQueue = new SocketQueue(pSize);
        }
	}
	/**
	 * pSize matters only on the call that creates the instance; later calls return the existing
	 * one whatever size they pass.
	 */
	public static SocketQueue getInstance(int pSize){
		if(udpPacketQueue == null){
			createUDPPacketQueue(pSize);
		}
		return udpPacketQueue;
	}
	
	public synchronized void destroy() {
		sockets = null;
		udpPacketQueue = null;
	}
	
	public boolean isFull() {
		// With size 5 and head 0, the queue is full at tail 4.
		return (tail + 1) % sockets.length == head;
	}

	public synchronized void push(Socket pPacket) {
		while (isFull()) // tested again after each wake: another producer may have filled the slot
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // interrupted while full: the socket is not queued
				return;
			}
		if (isEmpty()) {
			notify();
		}
		sockets[tail] = pPacket;
		tail = (tail + 1) % sockets.length;
	}

	public synchronized Socket pop() {
		if (isFull()) {
			// Popping from a full queue frees a slot, so one producer blocked in push is woken.
			notify();
		}
		Socket p = sockets[head];
		sockets[head] = null;
		head = (head + 1) % sockets.length;
		return p;
	}
	
	public synchronized void clearSocket() {
		head = tail = 0;
		notifyAll(); // producers waiting on a full queue
	}

	public boolean isEmpty() {
		if (head == tail)
			return true;
		return false;
	}
}
