package com.zendator.messaging.data.marshaller;

import com.zendator.messaging.data.DSIMessage;
import com.zendator.util.DataTranslator;
import com.zendator.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SerializationDSIMessageMarshaller implements DSIMessageMarshaller
{
	/*
	 * Class used to marshall a DSIMessage with Java object serialization. The
	 * serialized message is zipped; it may arrive behind an XML message that ends
	 * with the jms end tag.
	 */
	/* Constructors. */
	public SerializationDSIMessageMarshaller()
	{
		super();

		_doDebugOutput = DataTranslator.getBooleanForIniString(System.getProperty("marshaller.output", "no"),
				false);

		_translationMarshaller = new SOAPMIMEDSIMessageMarshaller(true);
	}

	/* Marshaller methods. */
	public String getDescription()
	{
		return "Zendator Serialization marshaller";
	}

	public Object getObjectTemplate()
	{
		return objectTemplate;
	}

	public boolean isType(Object inData)
	{
		String methodName = "isType() ";
		/* Check if the end of the XML message is present. */
		boolean jmsEndPresent = false;
		/* Position of the potential zip data. */
		int zipDataStart = 0;
		/* Return value. */
		boolean rtn = false;

		try
		{
			/*
			 * Determine if this object is an XML message with a zip file attached.
			 */
			if (inData instanceof String)
			{
				/*
				 * Zipped data begins with "PK"; check for it first so the zip contents
				 * aren't missed.
				 */
				if (((String) inData).startsWith("PK"))
				{
					jmsEndPresent = true;
				}
				else
				{
					/* Determine if this string is an XML message and zip data. */
					int jmsEndTag = ((String) inData).indexOf("</jms>");

					if (jmsEndTag != -1)
					{
						if ((zipDataStart = ((String) inData).indexOf("PK")) != -1)
						{
							if (jmsEndTag < zipDataStart)
							{
								jmsEndPresent = true;
							}
						}
					}
				}

				if (jmsEndPresent == true)
				{
					/* Get the byte array of the data. */
					try
					{
						if (zipDataStart == 0)
						{
							buffer = ((String) inData).getBytes("ISO8859_1");
						}
						else
						{
							buffer = ((String) inData).substring(zipDataStart).getBytes("ISO8859_1");
						}
					}
					catch (Exception e)
					{
						System.out.println(methodName + "unable to read marshalled object.");

						return false;
					}

					rtn = true;
				}
				else
				{
					return (false);
				}
			}
			else if (inData instanceof byte[])
			{
				buffer = (byte[]) inData;

				if ((((byte[]) inData)[0] == 'P') && (((byte[]) inData)[1] == 'K'))
				{
					rtn = true;
				}
				else
				{
					/*
					 * Might be XML message and zip data. Go through the data looking for the jms
					 * end tag followed by the 'PK' that begins a zip file.
					 */
					int dataEnd = (Math.min(2048, ((byte[]) inData).length));

					int zipDataI = 0;

					boolean dataPresent = false;

					for (zipDataI = 0; dataPresent == false && zipDataI < dataEnd - _JMS_END_BYTES.length; zipDataI++)
					{
						int dataI = zipDataI;

						int zipDataJ = 0;

						/* Determine if we found the end of the jms tag in the data. */
						if (jmsEndPresent == false)
						{
							/*
							 * Look through the data from this point forward to see if we see the data
							 * characters that make up the end of the jms tag.
							 */
							while (zipDataJ < _JMS_END_BYTES.length && ((byte[]) inData)[dataI++] == _JMS_END_BYTES[zipDataJ++]);

							/*
							 * Check if we have seen enough characters to know that we have hit the end of
							 * the jms tag.
							 */
							if (zipDataJ == _JMS_END_BYTES.length)
							{
								/* Mark that we have found the jms tag. */
								jmsEndPresent = true;

								/*
								 * Increment the pointer to the beginning of the search for the zip data based
								 * on where we found the jms end tag.
								 */
								zipDataI += zipDataJ;
							}
						}

						if (jmsEndPresent == true)
						{
							/*
							 * The jms tag is found, so we are looking for the start of zip data. If we
							 * find a zip file begin note the location of the start of the zip data.
							 */
							if (((byte[]) inData)[dataI] == 'P' && ((byte[]) inData)[dataI + 1] == 'K')
							{
								/* Make a note that we have found the start of the zip data. */
								dataPresent = true;
							}
						}
					}

					if (dataPresent == true)
					{
						/* If we have found data to process make a copy of it. */
						int l = ((byte[]) inData).length - --zipDataI;

						buffer = new byte[l];

						System.arraycopy((byte[]) inData, zipDataI, buffer, 0, l);

						rtn = true;
					}
				}
			}
			else
			{
				return (false);
			}

			/* Use the zip buffer routine to check the zipped data. */
			if ((buffer = unzipBuffer(buffer)) == null)
			{
				/* Looks like this is not Serialized/zipped. */
				return (false);
			}

			/* Check the serialization format of this. */
			if (checkSerializedFormat(buffer) != true)
			{
				/* Looks like this is not Serialized/zipped. */
				return (false);
			}

			/*
			 * The data that has been presented for marshalling is indeed our data. The
			 * buffer already holds the unzipped data, so unmarshall doesn't decode it
			 * again.
			 */
			_doClientProcessing = false;
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}

		return (rtn);
	}

	public Object marshall(DSIMessage dsiMessage)
	{
		String methodName = "marshall(): ";
		/* The buffer that isType decoded is replaced here, so unmarshall decodes its input again. */
		_doClientProcessing = true;

		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			ObjectOutputStream os = new ObjectOutputStream(bos);

			os.writeObject(dsiMessage);

			os.close();

			buffer = bos.toByteArray();

			bos.close();

			/* Zip the buffer. */
			buffer = zipBuffer(buffer);
		}
		catch (Exception e)
		{
			System.out.println(methodName + e.getMessage());
			e.printStackTrace();
			/* No message is returned rather than the one marshalled before. */
			buffer = null;
		}
		finally
		{
			/* Write a file with the binary buffer. */
			if (_doDebugOutput == true)
			{
				try
				{
					Util.putBinaryToFile(buffer, "marshall.out");
				}
				catch (Exception e2)
				{
					System.err.println(methodName + "Couldn't write marshall.out");
				}
			}
			/*
			 * Save the request as text to the send log.
			 */
			if (sendLog.getLevel() != null && sendLog.isDebugEnabled())
			{
				String tmpString = (String) _translationMarshaller.marshall(dsiMessage);

				sendLog.debug(tmpString);
			}
		}

		return buffer;
	}

	public void unmarshall(Object inputBuffer, DSIMessage dsiMessage)
	{
		String methodName = "unmarshall(): ";

		try
		{
			/* Write a file with the binary buffer. */
			if (_doDebugOutput == true)
			{
				try
				{
					if (inputBuffer instanceof String)
					{
						Util.putBinaryToFile(((String) inputBuffer).getBytes("ISO-8859-1"), "unmarshall.out");
					}
					else if (inputBuffer instanceof byte[])
					{
						Util.putBinaryToFile((byte[]) inputBuffer, "unmarshall.out");
					}
				}
				catch (Exception e2)
				{
					System.err.println(methodName + "Couldn't write unmarshall.out");
				}
			}
			if (_doClientProcessing == true)
			{
				/*
				 * First check if what was sent to us was sent as binary or string.
				 */
				if (inputBuffer instanceof String)
				{
					/* Try getting the data in binary form. */
					try
					{
						buffer = ((String) inputBuffer).getBytes("ISO8859_1");
					}
					catch (Exception e2)
					{
						System.out.println(methodName + "couldn't read marshalled object ");

						return;
					}
				}
				else if (inputBuffer instanceof byte[])
				{
					buffer = (byte[]) inputBuffer;
				}

				/* Unzip the buffer. */
				buffer = unzipBuffer(buffer);
			}
			_doClientProcessing = true;
			ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(buffer));
			// Only a message's own classes, and the JDK's strings and collections it holds, are read.
			objectIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.zendator.messaging.**;java.lang.*;java.util.*;!*"));
			DSIMessage tmpDSIMessage = (DSIMessage) objectIn.readObject();

			/*
			 * Set the memo index of the new DSIMessage with the memo index of the original
			 * DSIMesage coming into this method.
			 */
			tmpDSIMessage.setMemo(dsiMessage.getMemo());

			/* Copy the DSIMessage from the marshaller into the original message. */
			dsiMessage.copy(tmpDSIMessage);
		}
		catch (Exception e)
		{
			System.out.println(methodName + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			/*
			 * Save the response as text to the receive log.
			 */
			if (receiveLog.getLevel() != null && receiveLog.isDebugEnabled())
			{
				String tmpString = (String) _translationMarshaller.marshall(dsiMessage);

				receiveLog.debug(tmpString);
			}
		}
	}

	/* Helper methods. */
	protected byte[] zipBuffer(byte[] inputBuffer)
	{
		String methodName = "zipBuffer(): ";

		ZipOutputStream zos = null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		String origLength = String.valueOf(inputBuffer.length);

		try
		{
			zos = new ZipOutputStream(bos);

			/* The entry name carries the original length of the data. */
			zos.putNextEntry(new ZipEntry(origLength));

			zos.write(inputBuffer, 0, inputBuffer.length);

			zos.closeEntry();

			byte[] dataBytes = bos.toByteArray();

			return (dataBytes);
		}
		catch (IOException e)
		{
			System.out.println(methodName + e.getMessage());
			e.printStackTrace();

			return (null);
		}
		finally
		{
			if (zos != null)
			{
				try
				{
					zos.close();
				}
				catch (IOException e)
				{
					System.out.println(methodName + e.getMessage());
					e.printStackTrace();
				}
				zos = null;
			}
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (Exception e)
				{
					System.out.println(methodName + e.getMessage());
					e.printStackTrace();
				}
				bos = null;
			}
		}
	}

	protected byte[] unzipBuffer(byte[] dataBuffer)
	{
		String methodName = "unzipBuffer(): ";

		ZipInputStream zis = null;

		try
		{
			/* Get an input stream to read the zip file. */
			zis = new ZipInputStream(new ByteArrayInputStream(dataBuffer));

			/* Get the original length of the file from the zip entry. */
			ZipEntry zipEntry = null;

			if ((zipEntry = zis.getNextEntry()) == null)
			{
				return (null);
			}

			String dataLength = zipEntry.getName();

			dataLength = dataLength.substring(dataLength.lastIndexOf("-") + 1);

			byte[] tmpBuffer = new byte[Integer.parseInt(dataLength)];

			DataInputStream dis = new DataInputStream(zis);

			try
			{
				dis.readFully(tmpBuffer);
			}
			catch (EOFException e)
			{
				// do nothing.
			}

			zis.closeEntry();

			dis.close();

			return (tmpBuffer);
		}
		catch (ZipException e)
		{
			System.out.println(methodName + "unable to read zip input stream");
		}
		catch (Exception e)
		{
			System.out.println(methodName + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if (zis != null)
			{
				try
				{
					zis.close();
				}
				catch (Exception e)
				{
					System.out.println(methodName + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return (null);
	}

	protected boolean checkSerializedFormat(byte[] dataBuffer)
	{
		if (dataBuffer[0] == (byte) 0xAC && dataBuffer[1] == (byte) 0xED)
		{
			return (true);
		}
		return (false);
	}

	/* Class constants. */
	private static final String objectTemplate = "";

	/* Characters of the jms end tag. */
	private static final char[] JMS_END =
	{ '<', '/', 'j', 'm', 's', '>' };

	/* Byte representation of the JMS_END characters. */
	private static byte[] _JMS_END_BYTES;

	protected boolean _doDebugOutput;

	protected byte[] buffer;

	private DSIMessageMarshaller _translationMarshaller;

	private boolean _doClientProcessing = true;

	/* Class initialization. */
	static
	{
		try
		{
			_JMS_END_BYTES = new String(JMS_END).getBytes("8859_1");
		}
		catch (UnsupportedEncodingException unsupportedEncodingException)
		{
			_JMS_END_BYTES = new String(JMS_END).getBytes();
		}
	}
}
