/*
 * Holds one media packet's bytes with its length, sequence number (-1 until set), payload start
 * and end positions and buffer offset; MediaDataRecv fills these in before the player queues it.
 * getData returns the array itself, so writes through it change the packet in place.
 */
package com.elvalio.itelmobiledialer.media;

public class Packet {

	private int length = 0;
	private byte[] data;
	private int sequenceNo = -1;
	private int payloadStartPosition = 0;
	private int payloadEndPosition = 0;
	private int bufferOffset = 0;
	
	

	public Packet(int length){
		this.length = length;
		this.data = new byte[length];
	}
	
	/**
	 * Wraps the given array without copying and takes its full length.
	 */
	public Packet(byte[] data)
	{
		this.length = data.length;
		this.data = data;
	}
	
	/**
	 * Length is taken as given and may differ from data.length.
	 */
	public Packet(int sequenceNo, int length, byte[] data)
	{
		this.sequenceNo = sequenceNo;
		this.length = length;
		this.data = data;
	}
	
	public int getBufferOffset() {
		return bufferOffset;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getPayloadEndPosition() {
		return payloadEndPosition;
	}
	
	public int getPayloadStartPosition() {
		return payloadStartPosition;
	}

	public int getSequenceNo() {
		return sequenceNo;
	}
	
	public void setBufferOffset(int bufferOffset) {
		this.bufferOffset = bufferOffset;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setLength(int length) {
		this.length = length;
	}
	
	public void setPayloadEndPosition(int payloadEndPosition) {
		this.payloadEndPosition = payloadEndPosition;
	}
	
	public void setPayloadStartPosition(int payloadStartPosition) {
		this.payloadStartPosition = payloadStartPosition;
	}
	
	public void setSequenceNo(int sequenceNo) {
		this.sequenceNo = sequenceNo;
	}

}
