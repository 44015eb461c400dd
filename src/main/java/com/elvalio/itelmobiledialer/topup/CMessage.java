/*
 * Builds and reads binary messages for the top-up protocol. Each message is a 4-byte header (a
 * big-endian 16-bit type and a 16-bit total length) followed by attributes, each made of a 2-byte
 * type, a 2-byte value length and the value bytes. A message is built in one fixed 8192-byte
 * buffer: prepareMessage writes the header with a length of 4, then each addAttribute appends at
 * the stored length and rewrites it. The static helpers read the same header fields from any
 * received byte array, and trimMessage cuts a built buffer down to its real length.
 */
package com.elvalio.itelmobiledialer.topup;

public class CMessage {
	private final String tag = "CMessage";
	private byte[] messageBuffer=null;
	private int messageType = 0;
	private int numberOfAttributes = 0;
	public static final int MINIMUM_PACKET_LEN = 4;
	public static final int MESSAGE_LENGTH_POSITION = 2;
	public static final int INT_LENGTH_IN_BYTE = 2;
	public static final int MAX_MSG_LENGTH = 8192;
	public static final int BYTE_LENGTH = 8;
	public CMessage() {
		messageBuffer = new byte[MAX_MSG_LENGTH];
		messageType=0;
		numberOfAttributes=0;
	}
	
	public CMessage(int messageType)
	{
		messageBuffer = new byte[MAX_MSG_LENGTH];
		this.messageType=messageType;
		numberOfAttributes=0;
	}

	/**
	 * Must be called before any addAttribute, because appending starts at the length held in bytes
	 * 2–3, which is still 0 in a fresh buffer. For example, type 525 (0x020D) becomes the bytes 02
	 * 0D 00 04.
	 */
	public void prepareMessage() {	
		messageBuffer[0]=(byte)((messageType >> 8)  & 0xff);
		messageBuffer[1]=(byte)((messageType )& 0xff);
		messageBuffer[2]=0;
		messageBuffer[3]=MINIMUM_PACKET_LEN;
	}
	public static int twoBytesToInt(byte[] arr,int position)
	{
		// Reads an unsigned big-endian 16-bit value. Masking with 0xff stops sign extension, so
		// the bytes 0x01, 0xF4 give 500 rather than a negative number.
		return ((arr[position] &0xff)<< 8) | (arr[position +1] & 0xff);
	}
	
	public static byte[] trimMessage(byte[] message)
	{
		// The result has exactly the length stored in the header, so it only holds the whole
		// message after prepareMessage has run.
		int messageLength=getMessageLength(message);
		byte[] buff=new byte[messageLength];
		for (int i=0;i<messageLength;i++)
		{
			buff[i]=message[i];
		}
		return buff;
	}

	/**
	 * Example: after prepareMessage, addAttribute(1, "ab") writes 00 01 00 02 61 62 at offset 4
	 * and sets the length to 10.
	 */
	public void addAttribute(int attributeType, String value) {
		int curMsgLength = getMessageLength(messageBuffer);
		messageBuffer[curMsgLength] = (byte) ((attributeType >> 8) & 0xFF); // separating Attribute type into 2 byte portion (8bit + 8bit = 16bit) and add them to the current length 
		messageBuffer[curMsgLength + 1] = (byte) (attributeType & 0xFF);

		//setting value length
		int stringLength=value.length();
		messageBuffer[curMsgLength + 2] = (byte) ((stringLength >> 8) & 0xFF);
		messageBuffer[curMsgLength + 3] = (byte) (stringLength & 0xFF);

		curMsgLength += 4;
		for(int i=0; i< value.length(); i++){
			// Only the low byte of each char is kept, so the length field counts chars, which here
			// equals the number of bytes written. Writing past 8192 bytes throws
			// ArrayIndexOutOfBoundsException.
			messageBuffer[curMsgLength ] = (byte) (value.charAt(i) & 0xFF);
			curMsgLength++;
		}
		
		//set total message length in message header
		messageBuffer[2] = (byte) ((curMsgLength>> 8) & 0xFF);
		messageBuffer[3] = (byte) (curMsgLength & 0xFF);
		numberOfAttributes++;
	}

	/**
	 * Integer values are always sent as 2 bytes with a fixed length field of 2, so only the low 16
	 * bits of value are kept. Each call adds 6 bytes.
	 */
	public void addAttribute(int attributeType, int value) {
		int curMsgLength = getMessageLength(messageBuffer);
		messageBuffer[curMsgLength] = (byte) ((attributeType >> 8) & 0xFF);
		messageBuffer[curMsgLength + 1] = (byte) (attributeType & 0xFF);
		messageBuffer[curMsgLength + 2] = (byte) 0;
		messageBuffer[curMsgLength + 3] = (byte) 2;
		messageBuffer[curMsgLength + 4] = (byte) ((value >> 8) & 0xFF);
		curMsgLength += 6;
		messageBuffer[curMsgLength - 1] = (byte) (value & 0xFF);
		// set total message length in message header
		messageBuffer[2] = (byte) ((curMsgLength >> 8) & 0xFF);
		messageBuffer[3] = (byte) (curMsgLength & 0xFF);
		numberOfAttributes++;
	}
	
	public static int getMessageLength(byte []arr){
		return twoBytesToInt(arr,MESSAGE_LENGTH_POSITION);
	}

	public static int getMessageType(byte[] arr) {
		return twoBytesToInt(arr, 0);
	}
	
	public byte[] getMessage()
	{
		return messageBuffer;
	}

	public int getMessageType()
	{
		return messageType;
	}

	public int getNumberOfAttributes() {
		return numberOfAttributes;
	}
}
