/*
 * Stand-in for the IBM MQ client class of this name: a message descriptor and its data.
 * IDs are 24 bytes, zeros meaning none; strings are written one byte per char.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

public class MQMessage {

	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	/** Tenths of a second; zero or less never expires. */
	public int expiry = -1;
	public GregorianCalendar putDateTime;
	public String format = "        ";
	public String replyToQueueName = "";
	public String replyToQueueManagerName = "";
	public int encoding = 273;
	public int characterSet = 0;

	ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int readPosition = 0;

	public void setVersion(int version) throws MQException {
	}

	public void resizeBuffer(int size) throws IOException {
	}

	public void writeString(String s) throws IOException {
		write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void write(byte[] b) throws IOException {
		data.write(b);
	}

	public int getMessageLength() throws IOException {
		return data.size();
	}

	public void readFully(byte[] b) throws IOException {
		byte[] all = data.toByteArray();
		if (readPosition + b.length > all.length) {
			throw new EOFException();
		}
		System.arraycopy(all, readPosition, b, 0, b.length);
		readPosition += b.length;
	}

	void setData(byte[] b) {
		data = new ByteArrayOutputStream();
		data.write(b, 0, b.length);
		readPosition = 0;
	}
}
