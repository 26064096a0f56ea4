/*
 * Converts a DSIMessage to and from a flat byte array. The array holds a fixed 187-byte header of
 * zero-padded fields, of which only the request type and the unique ID carry data, followed by a
 * body of "name;value" lines. marshall first turns each attachment into numbered record variables
 * on the message itself, plus a header variable such as ";TEXT;3". It then writes every variable
 * into the body. unmarshall reads the two header fields and parses the body back into variables
 * with fillMessageWith, then rebuilds the attachments from their records and removes those
 * records. marshall writes most header widths as literals while unmarshall derives them from
 * FIELD_LENGTHS and getExtraByteCount, so a change on one side must be matched on the other.
 */
package com.zendator.messaging.data.marshaller;

import com.zendator.messaging.data.DSIMessage;
import com.zendator.util.DataTranslator;
import com.zendator.util.PrintfFormat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LegacyByteArrayDSIMessageMarshaller implements DSIMessageMarshaller
{
	/**
	 * Prefix of the value stored under an attachment's name; the digits after it give how many
	 * record variables hold the attachment's lines, e.g. ";TEXT;3".
	 */
	private static final String TEXT_ATTACH_START = ";TEXT;";
	/**
	 * Used to cut the prefix off so that only the record count is parsed.
	 */
	private static final int TAS_LENGTH = TEXT_ATTACH_START.length();
	/**
	 * Binary counterpart of the text prefix; each binary record holds up to 512 bytes of the
	 * attachment.
	 */
	private static final String BINARY_ATTACH_START = ";BINARY;";
	private static final int BAS_LENGTH = BINARY_ATTACH_START.length();

	private static final int IRP_MAXGVSIZE = 1024;

	// Queue field numbers:
	private static final int DSIJQSET_REQTYPE = 2;
	private static final int DSIJQSET_STATUS = 3;
	private static final int DSIJQSET_ATTACHNAME = 4;
	private static final int DSIJQSET_INTIME = 5;
	private static final int DSIJQSET_OUTTIME = 6;
	private static final int DSIJQSET_USERID = 7;
	private static final int DSIJQSET_PRIORITY = 8;
	private static final int DSIJQSET_UNIQUE_ID = 9;
	private static final int DSIJQSET_ATTACHMENT = 11;

	private static final int DSIJQSET_FIELDMIN = 2;
	private static final int DSIJQSET_FIELDMAX = 11;

	private static final byte ASCII_SEMICOLON = (byte)59;
	private static final byte ASCII_LF = (byte)10;

	private static final int DSIJQSET_REQTYPE_LEN = 25;
	private static final int DSIJQSET_STATUS_LEN = 1;
	/**
	 * 1024 / 16 gives 64 bytes.
	 */
	private static final int DSIJQSET_ATTACHNAME_LEN = IRP_MAXGVSIZE / 16;
	private static final int DSIJQSET_INTIME_LEN = 10;
	private static final int DSIJQSET_OUTTIME_LEN = 10;
	private static final int DSIJQSET_USERID_LEN = 8;
	private static final int DSIJQSET_PRIORITY_LEN = 2;
	private static final int DSIJQSET_UNIQUE_ID_LEN = 32;
	private static final int DSIJQSET_ATTACHMENT_LEN = 0xFFFF;

	/**
	 * Indexed directly by field number 0..11; the slots the static block does not assign (0, 1 and
	 * 10) stay -1. It is written only in the static initializer.
	 */
	private static int[] FIELD_LENGTHS = new int[DSIJQSET_FIELDMAX + 1];

	/**
	 * marshall never takes more than 33 bytes from it at once.
	 */
	private static final byte[] ZEROES = new byte[256]; // Padding source; only ever read from

	/**
	 * An empty byte[] whose type matches what isType accepts.
	 */
	private static final byte[] objectTemplate = new byte[0];

	/**
	 * Records one attachment header found while parsing the body, so that attachments are rebuilt
	 * only after every variable has been read.
	 */
	private class AttachStartHolder
	{
		public String _name;
		public boolean _isBinary;
		public int _numRecs;

		public AttachStartHolder(String s, boolean isBinary, int numRecs)
		{
			_name = s;
			_isBinary = isBinary;
			_numRecs = numRecs;
		}
	}

	static
	{
		// Set up allowable field lengths:

		for (int i = 0; i <= DSIJQSET_FIELDMAX; i++)
		{
			FIELD_LENGTHS[i] = -1; // default to bad length
		}

		FIELD_LENGTHS[DSIJQSET_REQTYPE] = DSIJQSET_REQTYPE_LEN;
		FIELD_LENGTHS[DSIJQSET_STATUS] = DSIJQSET_STATUS_LEN;
		FIELD_LENGTHS[DSIJQSET_ATTACHNAME] = DSIJQSET_ATTACHNAME_LEN;
		FIELD_LENGTHS[DSIJQSET_INTIME] = DSIJQSET_INTIME_LEN;
		FIELD_LENGTHS[DSIJQSET_OUTTIME] = DSIJQSET_OUTTIME_LEN;
		FIELD_LENGTHS[DSIJQSET_USERID] = DSIJQSET_USERID_LEN;
		FIELD_LENGTHS[DSIJQSET_PRIORITY] = DSIJQSET_PRIORITY_LEN;
		FIELD_LENGTHS[DSIJQSET_UNIQUE_ID] = DSIJQSET_UNIQUE_ID_LEN;
		FIELD_LENGTHS[DSIJQSET_ATTACHMENT] = DSIJQSET_ATTACHMENT_LEN;
	}

	public String getDescription() {
		return "Zendator Legacy byte array marshaller";
	}
	
	public Object getObjectTemplate()
	{
		return objectTemplate;
	}

	public boolean isType(Object o) {
		return o instanceof byte[];
	}

	/**
	 * Returns the byte array, or null if writing to the in-memory stream throws IOException. Each
	 * attachment is added to dsiMessage as variables, so the message still carries those extra
	 * variables afterwards.
	 */
	@Override
	public Object marshall(DSIMessage dsiMessage)
	{
		byte[] marshalledBytes = null;

		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	
			// The 4-byte prefix and the 11-byte entry number are all zeros; unmarshall skips both
			// without reading them.
			byteStream.write(ZEROES, 0, 4);
			byteStream.write(ZEROES, 0, 11); // the DSIJQ_BASE entry number field
			// Request type: 25 bytes, truncated or zero-padded, plus a zero terminator, 26 bytes
			// in all.
			byteStream.write(createBufferBytesFor(dsiMessage.getRequestType(), getQFieldLength(DSIJQSET_REQTYPE),
					getExtraByteCount(DSIJQSET_REQTYPE))); // the DSIJQSET_REQTYPE
																				// entry
			byteStream.write(ZEROES, 0, 2); // the DSIJQSET_STATUS entry
			// Each zero run equals the field length plus one terminator byte, e.g. INTIME is 10 +
			// 1 = 11, which matches the skip in unmarshall.
			byteStream.write(ZEROES, 0, 11); // the DSIJQSET_INTIME entry
			byteStream.write(ZEROES, 0, 11); // the DSIJQSET_OUTTIME entry
			byteStream.write(ZEROES, 0, 9); // the DSIJQSET_USERID entry
			byteStream.write(ZEROES, 0, 3); // the DSIJQSET_PRIORITY entry

			// Unique ID is 32 + 1 = 33 bytes; the two 33-byte runs after it are the filler that
			// unmarshall skips.
			byteStream.write(
					createBufferBytesFor(dsiMessage.getUniqueID(), getQFieldLength(DSIJQSET_UNIQUE_ID),
							getExtraByteCount(DSIJQSET_UNIQUE_ID))); // the unique ID field
			byteStream.write(ZEROES, 0, 33);
			byteStream.write(ZEROES, 0, 33);
	
			List attachNames = dsiMessage.getAllAttachmentNames();
			int numAtts = attachNames.size();
	
			// Must run before getmsgVarBytesFor, because attachments reach the body only as the
			// variables these calls add.
			for (int i = 0; i < numAtts; i++)
			{
				String att = (String) attachNames.get(i);
				
				if (dsiMessage.isAttachmentBinaryType(att))
				{
					sendBinaryAttachment(dsiMessage.getAttachmentBinary(att),att,dsiMessage);
				}
				else
				{
					sendTextAttachment(dsiMessage.getAttachment(att),att,dsiMessage);
				}
			}
	
			byte[] msgVarBytes = getmsgVarBytesFor(dsiMessage);
	
			int byteLengthOfMsgVars = msgVarBytes.length;
	
			// Body length as four little-endian bytes, e.g. 300 gives 2C 01 00 00; unmarshall
			// ignores this field and takes the rest of the array as the body.
			byteStream.write(byteLengthOfMsgVars & 0xFF);
			byteStream.write((byteLengthOfMsgVars >> 8) & 0xFF);
			byteStream.write((byteLengthOfMsgVars >> 16) & 0xFF);
			byteStream.write((byteLengthOfMsgVars >> 24) & 0xFF);
			byteStream.write(ZEROES, 0, 7); // Pad the length field out to 11 bytes (4+7 bytes).
	
			// Write the real "body" of this message:
			byteStream.write(msgVarBytes);
	
			marshalledBytes = byteStream.toByteArray();
			byteStream.close();
		}
		catch (IOException e)
		{
			marshalledBytes = null;
		}
		
		return marshalledBytes;
	}

	/**
	 * Throws ClassCastException for anything but a byte[], and IllegalArgumentException when the
	 * array is shorter than the 187-byte header; an array of exactly 187 bytes gives an empty
	 * body. The message's existing variables and attachments are replaced.
	 */
	public void unmarshall(Object toDemarshall, DSIMessage dsiMessage)
	{
		byte[] queuelessMessage = (byte[]) toDemarshall;

		// Reused for both fields that are read; 1024 bytes exceeds the 33 copied, so
		// createFieldStringFor never scans past its end.
		byte[] fieldBuffer = new byte[IRP_MAXGVSIZE]; // Big enough for all fields
		int messagePointer = 0, tempInt;

		// First, set up all predetermined info about the message
		messagePointer += 4; // Skip unknown 4 size prefix
		messagePointer += 11; // Skip unused first 11 bytes in IRP_JQ structure
		tempInt = getQFieldLength(DSIJQSET_REQTYPE) + getExtraByteCount(DSIJQSET_REQTYPE);
		requireBytes(queuelessMessage, messagePointer, tempInt);
		System.arraycopy(queuelessMessage, messagePointer, fieldBuffer, 0, tempInt);
		dsiMessage.setRequestType(createFieldStringFor(DSIJQSET_REQTYPE, fieldBuffer));
		messagePointer += tempInt;

		// Skips 2 + 11 + 11 + 9 + 3 = 36 bytes of fields that marshall writes as zeros.
		messagePointer += getQFieldLength(DSIJQSET_STATUS) + getExtraByteCount(DSIJQSET_STATUS)
				+ getQFieldLength(DSIJQSET_INTIME) + getExtraByteCount(DSIJQSET_INTIME)
				+ getQFieldLength(DSIJQSET_OUTTIME) + getExtraByteCount(DSIJQSET_OUTTIME)
				+ getQFieldLength(DSIJQSET_USERID) + getExtraByteCount(DSIJQSET_USERID)
				+ getQFieldLength(DSIJQSET_PRIORITY) + getExtraByteCount(DSIJQSET_PRIORITY);

		tempInt = getQFieldLength(DSIJQSET_UNIQUE_ID) + getExtraByteCount(DSIJQSET_UNIQUE_ID);
		requireBytes(queuelessMessage, messagePointer, tempInt);
		System.arraycopy(queuelessMessage, messagePointer, fieldBuffer, 0, tempInt);
		dsiMessage.setUniqueID(createFieldStringFor(DSIJQSET_UNIQUE_ID, fieldBuffer));
		messagePointer += tempInt;

		// Skip over 33 seemingly-useless pre-message filler bytes:
		messagePointer += 33;

		// Skip the next 33 bytes...not sure what they're for right now
		messagePointer += 33;

		// Jump the final 11 byte field that we don't care about
		messagePointer += 11;

		// The pointer is now at 187 (4+11+26+36+33+33+33+11); a count of 0 only checks that the
		// whole header fits.
		requireBytes(queuelessMessage, messagePointer, 0);
		byte[] messageVariables = new byte[queuelessMessage.length - messagePointer];
		System.arraycopy(queuelessMessage, messagePointer, messageVariables, 0, messageVariables.length);

		// messageVariables is a copy, so fillMessageWith can rewrite its bytes in place without
		// touching the caller's array.
		fillMessageWith(messageVariables, dsiMessage);
	}

	private static void requireBytes(byte[] message, int offset, int count)
	{
		// Comparing the remaining length with count keeps the test free of int overflow for any
		// non-negative offset.
		if (message == null || offset < 0 || count < 0 || message.length - offset < count)
			throw new IllegalArgumentException("Message is too short: expected at least "
					+ (offset + count) + " bytes");
	}

	/**
	 * Writes each variable as ISO-8859-1 "name;value" ending in LF, in getAllMsgVarNames order. An
	 * LF inside a value becomes byte 1 so that line ends stay unambiguous, and fillMessageWith
	 * restores it. Names are written unchanged. Returns an empty array on IOException.
	 */
	private byte[] getmsgVarBytesFor(DSIMessage dsiMessage)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		List msgVars = dsiMessage.getAllMsgVarNames();

		try
		{
			for (int i = 0; i < msgVars.size(); i++)
			{
				String name = (String) msgVars.get(i);
				String content = dsiMessage.getMsgVar(name);

				byteStream.write(name.getBytes("8859_1"));
				byteStream.write(ASCII_SEMICOLON);

				byte[] valBytes = content.getBytes("8859_1");

				// "Bulletproof" the output stream by switching all ASCII_LF
				// valBytes to ASCII SOH (start of header #1):

				for (int j = 0; j < valBytes.length; j++)
				{
					if (valBytes[j] == ASCII_LF)
						valBytes[j] = 1; // SOH
				}

				byteStream.write(valBytes);
				byteStream.write(ASCII_LF); // EOL
			}

			byteStream.close();
			return byteStream.toByteArray();
		}
		catch (IOException e)
		{
			return new byte[0];
		}
	}

	/**
	 * Decodes a zero-terminated field, stopping at the first zero byte or after length plus
	 * terminator bytes, whichever comes first; "ABC" followed by zeros yields "ABC". Returns null
	 * only if the charset is unsupported.
	 */
	private String createFieldStringFor(int fieldNumber, byte[] inputBytes)
	{
		String retVal = null;

		try
		{
			int maxSpace = getQFieldLength(fieldNumber) + getExtraByteCount(fieldNumber);
			int m = 0;

			while (m < maxSpace)
			{
				if (inputBytes[m] == 0)
					break;
				else
					m++;
			}

			retVal = new String(inputBytes, 0, m, "8859_1");
		}
		catch (UnsupportedEncodingException e)
		{}
		return retVal;
	}

	/**
	 * Returns inLen + extra bytes, all zero except the first min(length, inLen) bytes of the
	 * string. A 30-character request type keeps its first 25 bytes and the terminator stays zero.
	 * A null string yields all zeros.
	 */
	private byte[] createBufferBytesFor(String stringIn, int inLen, int extra) throws UnsupportedEncodingException
	{
		int lengthToUses = inLen + extra;
		byte[] retBytes = new byte[lengthToUses];

		if (stringIn != null)
			System.arraycopy(stringIn.getBytes("8859_1"), 0, retBytes, 0, Math.min(stringIn.length(), inLen));
		return retBytes;
	}

	/**
	 * Returns -1 for numbers outside 2..11 and for 10, which has no length assigned.
	 */
	public int getQFieldLength(int fieldNumber)
	{
		if (fieldNumber < DSIJQSET_FIELDMIN || fieldNumber > DSIJQSET_FIELDMAX)
			return -1;

		return FIELD_LENGTHS[fieldNumber];
	}

	/**
	 * Returns 1 for the seven fixed header fields, and 0 for attachment name, attachment and any
	 * other number.
	 */
	private int getExtraByteCount(int fieldNumber) // Extra bytes stored after
													// each field's data
	{
		switch (fieldNumber)
		{
		case DSIJQSET_STATUS:
		case DSIJQSET_REQTYPE:
		case DSIJQSET_INTIME:
		case DSIJQSET_OUTTIME:
		case DSIJQSET_PRIORITY:
		case DSIJQSET_USERID:
		case DSIJQSET_UNIQUE_ID:
			return 1; // One trailing terminator byte
		}

		return 0;
	}

	/**
	 * Splits the text into lines with BufferedReader and stores line n under FileAttacher's name
	 * for n, then stores the count under the attachment name. Line terminators are dropped, so
	 * "a\nb" gives two records and ";TEXT;2"; empty text gives ";TEXT;0".
	 */
	private void sendTextAttachment(String textAttachment, String attachmentName, DSIMessage dsiMessage)
	{
		try
		{
			BufferedReader bufferedReader = new BufferedReader(new StringReader(textAttachment));
			String nextLine;
			int recordNumber = 0;
	
			FileAttacher fileAttacher = new FileAttacher(attachmentName);
			
			while ((nextLine = bufferedReader.readLine()) != null)
			{
				recordNumber++;
				dsiMessage.setMsgVar(fileAttacher.getAttach(recordNumber), nextLine);
			}
	
			bufferedReader.close();
			dsiMessage.setMsgVar(attachmentName, TEXT_ATTACH_START + recordNumber);
		}
		catch (IOException e)
		{}
	}

	/**
	 * Cuts the bytes into 512-byte records encoded by DataTranslator. For example, 1300 bytes
	 * gives records of 512, 512 and 276 bytes and ";BINARY;3", while an empty array gives
	 * ";BINARY;0".
	 */
	private void sendBinaryAttachment(byte[] binaryAttachment, String attachmentName, DSIMessage dsiMessage)
	{
		int bytesWritten = 0;
		int recLen = 512;
		int len = 0;
		int relativeOffset = 0;
		
		int byteLengthOfBinAttach = binaryAttachment.length;
		FileAttacher fileAttacher = new FileAttacher(attachmentName);
		
		while (byteLengthOfBinAttach > 0)
		{
			len = Math.min(recLen, byteLengthOfBinAttach);
			bytesWritten++;
			
			dsiMessage.setMsgVar(fileAttacher.getAttach(bytesWritten), DataTranslator.getStringForBinary(binaryAttachment, relativeOffset, len));
			relativeOffset += len;
			byteLengthOfBinAttach -= len;
		}
		
		dsiMessage.setMsgVar(attachmentName, BINARY_ATTACH_START + bytesWritten);
	}

	/**
	 * Clears the message, then sets one variable per LF-terminated line: the first semicolon ends
	 * the name and later semicolons belong to the value. Byte 1 is turned back into LF before the
	 * value's String is built, and bytes after the last LF are dropped. Lines whose value starts
	 * with an attachment prefix are queued; an unparsable count is ignored and leaves that line as
	 * a plain variable.
	 */
	private void fillMessageWith(byte[] messageVariables, DSIMessage dsiMessage)
	{
		String inputFieldName = null, content = null;
		ArrayList attStartHolders = new ArrayList();
		AttachStartHolder aSH = new AttachStartHolder(null, false, 0);

		int i = 0;
		int fieldStart = 0;
		int lineCount = 0;
		boolean isReadingMsgVar = false;

		dsiMessage.removeAllAttachments();
		dsiMessage.removeAllMsgVars();

		try
		{
			for (i = 0; i < messageVariables.length; i++)
			{
				if ((messageVariables[i] == ASCII_SEMICOLON) && (!isReadingMsgVar))
				{
					inputFieldName = new String(messageVariables, fieldStart, i - fieldStart, "8859_1");
					fieldStart = i + 1;
					isReadingMsgVar = true;
				}
				else if (messageVariables[i] == 1) // SOH stands in for an embedded line feed
				{
					messageVariables[i] = ASCII_LF;
				}
				else if (messageVariables[i] == ASCII_LF)
				{
					content = new String(messageVariables, fieldStart, i - fieldStart, "8859_1");
					fieldStart = i + 1;
					lineCount++;

					dsiMessage.setMsgVar(inputFieldName, content);

					if (content.startsWith(TEXT_ATTACH_START))
					{
						String attachCountStr = content.substring(TAS_LENGTH);
						try
						{
							attStartHolders.add(new AttachStartHolder(inputFieldName, false, Integer
									.parseInt(attachCountStr)));
						}
						catch (Exception e)
						{}
					}
					else if (content.startsWith(BINARY_ATTACH_START))
					{
						String attachCountStr = content.substring(BAS_LENGTH);
						try
						{
							attStartHolders.add(new AttachStartHolder(inputFieldName, true, Integer
									.parseInt(attachCountStr)));
						}
						catch (Exception e)
						{}
					}
					isReadingMsgVar = false;
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{}

		// Now, check all attachment start lines we have accumulated and use
		// these to read the attachments:
		for (i = 0; i < attStartHolders.size(); i++)
		{
			aSH = (AttachStartHolder) attStartHolders.get(i);
			// Every attachment record occupies its own line, so no count can exceed the lines read
			int numRecs = Math.min(aSH._numRecs, lineCount);
			if (aSH._isBinary)
				receiveBinaryAttachment(aSH._name, numRecs, dsiMessage);
			else
				receiveTextAttachment(aSH._name, numRecs, dsiMessage);
		}
	}

	/**
	 * Joins records 1..recordCount with an LF after each, so "a" and "b" become "a\nb\n". It then
	 * removes the records and the header variable and stores the text as an attachment under the
	 * header's name. A NullPointerException aborts without setting the attachment, and any records
	 * already removed stay gone.
	 */
	private void receiveTextAttachment(String attFieldName, int recordCount, DSIMessage dsiMessage)
	{
		try
		{
			StringWriter sw = new StringWriter();
			FileAttacher fA = new FileAttacher(attFieldName);
			String name;

			for (int i = 1; i <= recordCount; i++)
			{
				name = fA.getAttach(i);

				String textAttachmentRec = dsiMessage.getMsgVar(name);
				sw.write(textAttachmentRec);
				sw.write(ASCII_LF);
				dsiMessage.removeMsgVar(name);
			}

			dsiMessage.removeMsgVar(attFieldName);
			sw.close();
			dsiMessage.setAttachment(attFieldName, sw.toString());
		}
		catch (NullPointerException e)
		{}
		catch (IOException e)
		{}
	}

	/**
	 * Works like the text path, but concatenates the bytes DataTranslator decodes from each
	 * record.
	 */
	private void receiveBinaryAttachment(String attFieldName, int recordCount, DSIMessage dsiMessage)
	{
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			FileAttacher fA = new FileAttacher(attFieldName);

			for (int i = 1; i <= recordCount; i++)
			{
				String name = fA.getAttach(i);
				String reverse = dsiMessage.getMsgVar(name);
				byte[] binRecord = DataTranslator.getBinaryForString(reverse);
				byteArrayOutputStream.write(binRecord);
				dsiMessage.removeMsgVar(name);
			}

			dsiMessage.removeMsgVar(attFieldName);
			byteArrayOutputStream.close();
			dsiMessage.setAttachment(attFieldName, byteArrayOutputStream.toByteArray());
		}
		catch (NullPointerException e)
		{}
		catch (IOException e)
		{}
	}

	/**
	 * Builds record variable names from the attachment name followed by the record number as
	 * eight-digit, zero-padded uppercase hex; "doc" and 26 give "doc0000001A".
	 */
	private class FileAttacher
	{
		private PrintfFormat _pf;
		private Object[] _args;

		public FileAttacher(String fileName)
		{
			_pf = new PrintfFormat("%s%08lX");
			_args = new Object[2];
			_args[0] = fileName;
		}

		public String getAttach(int recordCount)
		{
			// _args is shared across calls, so each call overwrites the previous record number.
			_args[1] = new Integer(recordCount);
			return _pf.sprintf(_args);
		}
	}
}
