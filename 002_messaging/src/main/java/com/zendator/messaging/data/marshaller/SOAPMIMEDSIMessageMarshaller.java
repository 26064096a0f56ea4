/*
 * Converts DSI messages to and from SOAP-with-attachments text. A SOAPXMLDSIMessageMarshaller
 * writes and reads the SOAP XML body, and JavaMail builds or parses the MIME multipart that
 * carries that body together with the attachments. When sending, marshall stores the message and
 * getMimeText writes an XML part plus one part per attachment, returning the result as an
 * ISO-8859-1 string. When receiving, isType checks a String or byte array for a Content-Type or
 * <?xml start and rejects zip data, JMS wrappers, mail messages and form posts. It also caches the
 * trimmed text in mimeText, which unmarshall reuses, repairs and passes to setMimeText to fill the
 * message. isType and unmarshall share mimeText and _doClientProcessing, so the cached text is
 * used only when the two are called in that order on the same instance.
 */
package com.zendator.messaging.data.marshaller;

import com.zendator.messaging.data.DSIMessage;
import com.zendator.util.DataTranslator;
import com.zendator.util.Util;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SOAPMIMEDSIMessageMarshaller implements DSIMessageMarshaller {
	//
	//   CONSTANTS
	//-----------------------------------------
	private static final String[] ignoreHeaders = {
		"Message-ID", "Mime-Version"
	};
	
	private static final String HEADER_POST = "POST";

	private static final String HEADER_HOST = "Host";

	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CONTENT_ENCODING =
		"Content-Transfer-Encoding";
	private static final String HEADER_CONTENT_TYPE_JMS = "ContentType";
	private static final String HEADER_CONTENT_LENGTH = "Content-Length";
	private static final String HEADER_CONTENT_LOCATION = "Content-Location";
	private static final String HEADER_CONTENT_ID = "Content-ID";
	private static final String HEADER_SOAP_ACTION = "SOAPAction";
	private static final String HEADER_AUTHORIZATION = "Authorization";

	private static final String HEADERVAL_DEFAULT_CHARSET = "iso-8859-1";
	private static final String HEADERVAL_CHARSET_UTF8 = "utf-8";
	private static final String HEADERVAL_ENCODING_8BIT = "8bit";
	private static final String HEADERVAL_ENCODING_BASE64 = "base64";

	private static final String HEADERVAL_CONTENT_TYPE = "text/xml";
	private static final String HEADERVAL_CONTENT_TYPE_UTF8 =
		"text/xml;charset=utf-8";
	private static final String HEADERVAL_CONTENT_TYPE_MULTIPART_PRIMARY =
		"multipart";
	private static final String HEADERVAL_MULTIPART_CONTENT_SUBTYPE = "related";
	private static final String HEADERVAL_CONTENT_TYPE_MULTIPART =
		"multipart/related";

	protected static final String EMPTY_STRING = "";
    //
    //   DATA MEMBERS
    //-----------------------------------------
	private SOAPXMLDSIMessageMarshaller _xmlMarshaller =
	                                       new SOAPXMLDSIMessageMarshaller();
	/**
	 * Message being built or filled; marshall and unmarshall set it before getMimeText or
	 * setMimeText read or change it.
	 */
	protected DSIMessage _message;
	/**
	 * True when the system property marshaller.output parses as a true ini value; unset or
	 * unparseable counts as false.
	 */
	protected boolean _doDebugOutput;
	
	//	cleared once isType() has captured the message text
	boolean _doClientProcessing = true;	
    //
    //   CONSTRUCTORS
    //-----------------------------------------
	public SOAPMIMEDSIMessageMarshaller(boolean translate) {
		// When true, marshall writes no debug file and no send log; unmarshall ignores this flag.
		this.translate=translate;
		_doDebugOutput =
			DataTranslator.getBooleanForIniString(
				System.getProperty("marshaller.output", "no"),
				false);
	}
	
    /**
     * Standard Constructor.
     */
	public SOAPMIMEDSIMessageMarshaller() {
		_doDebugOutput =
			DataTranslator.getBooleanForIniString(
				System.getProperty("marshaller.output", "no"),
				false);
	}
    //
    //   DSIMessageMarshaller INTERFACE METHODS
    //-----------------------------------------
    /**
     * Return text describing this marshaller.
     */
	public String getDescription() {
		return "Zendator SOAP with MIME attachments marshaller";
	}
    /**
     * Return an object of the same type as the objects being marshalled and unmarshalled
     * to and from the form used on the wire.
     */
	public Object getObjectTemplate() {
		// An empty String, so the wire form this marshaller reports is text.
		return objectTemplate;
	}
	private static final String objectTemplate = "";
	
	/**
	 * Static and set once by the initializer below, so every instance shares the same reflective
	 * handle or the same null.
	 */
	protected static Field _fldIn = null;
	
	/**
	 * Wire text shared between calls: isType stores the trimmed input here and unmarshall reads it
	 * back when _doClientProcessing is false.
	 */
	String mimeText;

	/**
	 * Patterns are kept in lowercase; the byte scans in isType also accept each byte 32 lower,
	 * which for a letter is its uppercase form.
	 */
	private static final char[] SOAP_BEGIN = 
		{'c','o','n','t','e','n','t','-','t','y','p','e'};
	private static byte[] SOAP_BEGIN_BYTES;

	private static final char[] XML_BEGIN = {'<','?','x','m','l'};
	private static byte[] XML_BEGIN_BYTES;

	private static final char[] FROM = {'f','r','o','m',':'};
	private static byte[] FROM_BYTES;
	
	private static final char[] TO = {'t','o',':'};
	private static byte[] TO_BYTES;
	
	private static final char[] MESSAGE_ID = 
		{'m','e','s','s','a','g','e','-','i','d',':'};
	private static byte[] MESSAGE_ID_BYTES;

	static {
		try {
			try{
				// "8859_1" is Java's alias for ISO-8859-1, so each pattern char becomes one byte;
				// the fallback uses the platform default charset.
				SOAP_BEGIN_BYTES = new String(SOAP_BEGIN).getBytes("8859_1");
				XML_BEGIN_BYTES = new String(XML_BEGIN).getBytes("8859_1");
				FROM_BYTES = new String(FROM).getBytes("8859_1");
				TO_BYTES = new String(TO).getBytes("8859_1");
				MESSAGE_ID_BYTES = new String(MESSAGE_ID).getBytes("8859_1");
			}catch(UnsupportedEncodingException uee) {
				SOAP_BEGIN_BYTES = new String(SOAP_BEGIN).getBytes();
				XML_BEGIN_BYTES = new String(XML_BEGIN).getBytes();
				FROM_BYTES = new String(FROM).getBytes();
				TO_BYTES = new String(TO).getBytes();
				MESSAGE_ID_BYTES = new String(MESSAGE_ID).getBytes();
			}
			// Reflective access to FilterInputStream.in lets setMimeText read base64 attachment
			// data before it is decoded. Any failure here leaves _fldIn null, and attachments are
			// then read through the decoding stream byte by byte; the patterns above are set first.
			_fldIn =
				Class.forName("java.io.FilterInputStream").getDeclaredField("in");
			_fldIn.setAccessible(true);
		} catch (Exception e) {
			_fldIn = null;
		}
	}

    /**
     * Return boolean value indicating if data object is text and conforms to the SOAP 1.1
     * data representation.
     */
	public boolean isType(Object obj) {
		String logPrefix = "isType() ";
		boolean good = false;
		int length;
		int I;
		String lowercaseHeaders;
		
		BufferedReader buff = null;
		// Starts out true so that an input this method rejects early is read from the object
		// passed to unmarshall.
		_doClientProcessing = true;

		try {
			if (!(obj instanceof String)) {
				if (obj instanceof byte[]) {
					byte[] dataBytes = (byte[]) obj;

					// Only the first 1024 bytes, or fewer for a shorter array, are searched for
					// any pattern.
					int endIndex = 1024; //scan at most this many bytes
					endIndex = Math.min(endIndex, dataBytes.length);

					// Data that starts with "PK" is taken as a zip archive. An empty or one-byte
					// array throws here and is reported as not matching by the catch below.
					if ((dataBytes[0] == 'P' && dataBytes[1] == 'K')) {
						return false;
					}

					// Set only by a Content-Type match; a bare <?xml match skips the mail-header
					// check below.
					boolean soap = false;

					//find the content type
					for (I = 0; I < (endIndex - SOAP_BEGIN_BYTES.length); I++) {
						//find the first symbol of the string we're looking for.
						int K = I;
						// M counts the pattern bytes matched so far at offset I; K walks the data
						// in step with it.
						int M = 0;
						while (M < SOAP_BEGIN_BYTES.length) {
							//if you match a char up the line then keep going.
							if (!(dataBytes[K++] == SOAP_BEGIN_BYTES[M++]
									|| dataBytes[K - 1] == SOAP_BEGIN_BYTES[M - 1] - 32)) {
								// The failing comparison has already advanced M, so it is stepped
								// back. For "content-typx", M reaches 12 on the bad last byte and
								// drops to 11, so the full-match test below fails.
								M--;
								break;
							}
						}

						if (M == SOAP_BEGIN_BYTES.length) {
							good = true;
							soap = true;
							break;
						}
					}

					//find the xml beginning
					if (!good) {
						// The <?xml pattern is tried only when no Content-Type was found, so a
						// Content-Type anywhere in the scanned bytes takes precedence.
						for (I = 0; I < (endIndex - XML_BEGIN_BYTES.length);
							I++) {
							//find the first symbol of the string we're looking for.
							int K = I;
							int M = 0;
							while (M < XML_BEGIN_BYTES.length) {
								//if you match a char up the line then keep going.
								if (!(dataBytes[K++] == XML_BEGIN_BYTES[M++]
										|| dataBytes[K - 1] == XML_BEGIN_BYTES[M - 1] - 32)) {
									M--;
									break;
								}
							}

							if (M == XML_BEGIN_BYTES.length) {
								good = true;
								break;
							}
						}
					}

					if (good && soap) {
						// Each header loop stops at its first hit, so the count ranges from 0 to 3
						// no matter how often a header repeats.
						int countHeaderEntries = 0;
						//find the headers
						for (int J = 0; J < (endIndex - FROM_BYTES.length); J++) {
							//find the first symbol of the string we're looking for.
							int K = J;
							int M = 0;
							while (M < FROM_BYTES.length) {
								//if you match a char up the line then keep going.
								if (!(dataBytes[K++] == FROM_BYTES[M++]
										|| dataBytes[K - 1] == FROM_BYTES[M - 1] - 32)) {
									M--;
									break;
								}
							}

							if (M == FROM_BYTES.length) {
								//one header found!
								countHeaderEntries++;
								break;
							}
						}

						//find the headers
						for (int J = 0; J < (endIndex - TO_BYTES.length); J++) {
							//find the first symbol of the string we're looking for.
							int K = J;
							int M = 0;
							while (M < TO_BYTES.length) {
								//if you match a char up the line then keep going.
								if (!(dataBytes[K++] == TO_BYTES[M++]
										|| dataBytes[K - 1] == TO_BYTES[M - 1] - 32)) {
									M--;
									break;
								}
							}

							if (M == TO_BYTES.length) {
								//one header found!
								countHeaderEntries++;
								break;
							}
						}

						//find the headers
						for (int J = 0; J <
								(endIndex - MESSAGE_ID_BYTES.length); J++) {
							//find the first symbol of the string we're looking for.
							int K = J;
							int M = 0;
							while (M < MESSAGE_ID_BYTES.length) {
								//if you match a char up the line then keep going.
								if (!(dataBytes[K++] == MESSAGE_ID_BYTES[M++]
										|| dataBytes[K - 1] == MESSAGE_ID_BYTES[M - 1] - 32)) {
									M--;
									break;
								}
							}

							if (M == MESSAGE_ID_BYTES.length) {
								//one header found!
								countHeaderEntries++;
								break;
							}
						}

						// From:, To: and Message-ID: all present within the scanned bytes marks an
						// ordinary mail message, which is rejected.
						if (countHeaderEntries == 3) {
							good = false;
						}
					}

					if (good) {
						// Text before the matched Content-Type or <?xml is dropped. For a match at
						// offset 40, mimeText starts at the 41st character.
						if (I == 0) {
							mimeText = new String(dataBytes, "ISO8859_1");
						} else {
							mimeText =
									(new String(dataBytes, "ISO8859_1")).substring(I);
						}

						// For byte input, only the first 255 characters feed the form-data check
						// below.
						length = Math.min(255, mimeText.length());
						lowercaseHeaders = mimeText.substring(0, length).toLowerCase();
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				// The whole string is kept here; it is cut at the match offset further down, once
				// that offset is known.
				mimeText = (String) obj;

				//zip archives start with "PK"
				if ( mimeText.startsWith("PK") ||
                     (mimeText.contains("<jms>") && mimeText.contains("</jms>") ) 
                     ) {
					// A string holding both <jms> and </jms> is rejected, as is one that starts
					// like a zip archive.
					return(false);
				}

				length = Math.min(1024, mimeText.length());

				lowercaseHeaders = mimeText.substring(0, length).toLowerCase();
				if (((I =
						lowercaseHeaders.indexOf(HEADER_CONTENT_TYPE.toLowerCase())) == -1) && ((I =
							lowercaseHeaders.indexOf("<?xml")) == -1)) {
					return (false);
				} else {
					//reject if it carries mail message headers
					if (!(lowercaseHeaders.indexOf("content-type:") ==
							-1 || lowercaseHeaders.indexOf("from:") ==
							-1 ||
							lowercaseHeaders.indexOf("to:") ==
							-1 || lowercaseHeaders.indexOf("message-id") ==
							-1)) {
						// Rejected only when all four headers occur; any one missing lets the text
						// through.
						return(false);
					}
					// Trims the full string, not only the 1024-character window, at the chosen
					// offset.
					mimeText = mimeText.substring(I);
					good = true;
				}
			}

			//reject if Multipart Form Data
			_doClientProcessing = false;
			String line = "";
			// Only lines that begin with content-type are checked, so "Content-Type:
			// multipart/form-data; boundary=x" rejects the input while a form-data mention
			// elsewhere does not.
			if ( lowercaseHeaders.indexOf( HEADER_CONTENT_TYPE.toLowerCase() ) != -1 ) {
				buff = new BufferedReader(new StringReader(lowercaseHeaders));
				while ( (line=buff.readLine())!=null ) {
					if ( line.startsWith( HEADER_CONTENT_TYPE.toLowerCase() ) ) {
						if ( line.indexOf( "form-data" ) != -1 ) {
							return(false);
						}
					}
				}
			}
		} catch (Exception genEx) {
			// A failure anywhere, including a decoding or index error, makes the input count as
			// not matching.
			good = false;
		} finally {
			if ( buff != null ) {
				try {
					buff.close();
				} catch (IOException e) {
					buff = null;
				}
			}
			buff = null;
		}

		return (good);
	}

    
	/**
	 * Set object representing message in wire format
	 * 
	 * @param message
	 *            DSIMessage message to marshall
	 * @return Object Message object in wire format (text or binary)
	 */
	public Object marshall(DSIMessage message) {
		String logPrefix = "marshall() ";
		String mimeText;
		
		// getMimeText reads the message from the field rather than from a parameter, so it must be
		// set first.
		_message = message;
		mimeText = getMimeText();
		if (!translate) {
			if (_doDebugOutput) {
				try {
					Util.putBinaryToFile(mimeText.getBytes("ISO8859_1"),
							"marshall.out");
				} catch (Exception e) {
					System.err.println(logPrefix + "couldn't write marshall.out");
				}
			}
			// The send log is written only when it has an explicit level and debug output is
			// enabled.
			if (sendLog.getLevel() != null) {
				try {
					if (sendLog.isDebugEnabled()) {
						sendLog.debug(mimeText);
					}
				} catch (Exception nso) {
					nso.printStackTrace();
				}
			}
		}

		// Null when getMimeText failed and printed its exception.
		return mimeText;
	}

	/**
	 * Unserialize wire format to message object
	 * 
	 * @param obj
	 *            Object object in wire format (text or binary)
	 * @param message
	 *            DSIMessage message object to fill from wire format
	 */
	public void unmarshall(Object obj, DSIMessage message) {
		String logPrefix = "unmarshall() ";
		
		// After a successful isType, mimeText already holds the trimmed text and obj is ignored.
		// If obj is neither String nor byte[], the previous mimeText is kept.
		if (_doClientProcessing) {
			if (obj instanceof String) {
				mimeText = (String) obj;
			} else if (obj instanceof byte[]) {
				try {
					mimeText = new String((byte[]) obj, "ISO8859_1");
				} catch (Exception e) {
					System.out.println(logPrefix + "unable to read marshalled object");
					return;
				}
			}
		}
		// Reset so that a later unmarshall with no isType before it reads its own argument.
		_doClientProcessing = true;

		if (_doDebugOutput) {
			try {
				Util.putBinaryToFile(mimeText.getBytes("ISO8859_1"),
						"unmarshall.out");
			} catch (Exception e) {
				System.err.println(logPrefix + "couldn't write unmarshall.out");
			}
		}
		if (receiveLog.getLevel() != null) {
			try {
				if (receiveLog.isDebugEnabled()) {
					receiveLog.debug(mimeText);
				}
			} catch (Exception nso) {
				nso.printStackTrace();
			}
		}

		//if there is a CR or LF between the content type and the boundary, replace it with a space.
		int boundaryIndex = mimeText.indexOf("boundary");
		// The Content-Type search ignores case but the boundary search does not, so only a
		// lowercase "boundary" triggers the join below.
		int typeIndex = mimeText.toLowerCase().indexOf("content-type");
		int CRIndex = mimeText.lastIndexOf("\r", boundaryIndex);
		int LFIndex = mimeText.lastIndexOf("\n", boundaryIndex);
		// A line break that lies before Content-Type belongs to an earlier header and is left
		// alone.
		if (CRIndex < typeIndex) CRIndex = -1;
		if (LFIndex < typeIndex) LFIndex = -1;

		// Only the last CR and the last LF before "boundary" are changed to spaces, and only when
		// they come after "Content-Type". For "Content-Type: multipart/related;\r\n boundary=x" this
		// puts the boundary on the Content-Type line, which getMimeTextContentType reads as a single line.
		if ((CRIndex != -1 && boundaryIndex != -1 && CRIndex < boundaryIndex) ||
				(LFIndex != -1 && boundaryIndex != -1 && LFIndex <
					boundaryIndex)) {
			char[] modified = mimeText.toCharArray();
			if (CRIndex != -1 && CRIndex < boundaryIndex) {
				modified[CRIndex] = ' ';
			}
			if (LFIndex != -1 && LFIndex < boundaryIndex) {
				modified[LFIndex] = ' ';
			}
			mimeText = new String(modified);
		}
		// setMimeText clears and then fills this message, so it must be assigned before the call.
		_message = message;
		setMimeText(mimeText);
	}
	
    //
    //   PROTECTED METHODS
    //-----------------------------------------
	protected String getMimeText() {
		try {
			MimeMultipart multipart = null;
			// The control-block property picks the multipart subtype: related and alternative are
			// used as given, and any other value or none falls back to related.
			String multipartType = _message.getProperty(MULTI_PART_TYPE);
			if (multipartType != null) {
				multipartType = multipartType.toLowerCase();
				if (multipartType.equals("related")) {
					multipart = new MimeMultipart(multipartType);
				} else if (multipartType.equals("alternative")) {
					multipart = new MimeMultipart(multipartType);
				} else if (multipartType.equals("mixed")) {
					// JavaMail's no-argument MimeMultipart has subtype mixed.
					multipart = new MimeMultipart();
				} else {
					multipart = new MimeMultipart("related");
				}
			} else {
				multipart = new MimeMultipart("related");
			}

			MimeBodyPart xmlMessage = null;
			// The first part is always the SOAP XML, and setMimeText reads the first part back as
			// the body.
			String xmlMessageStr = (String) _xmlMarshaller.marshall(_message);
			ByteArrayDataSource dataSource;
			DataHandler handler;

			// Encoding with ISO-8859-1 maps each char to one byte, matching the decoding in
			// setMimeText and the string returned below.
			dataSource =
					new ByteArrayDataSource(xmlMessageStr.getBytes("ISO8859_1"),
				HEADERVAL_CONTENT_TYPE);

			handler = new DataHandler(dataSource);
			xmlMessage = new MimeBodyPart();
			xmlMessage.setDataHandler(handler);
			xmlMessage.setHeader(HEADER_CONTENT_TYPE, HEADERVAL_CONTENT_TYPE);

			// Declared 8bit, so the XML bytes are written without a transfer encoding.
			xmlMessage.setHeader(HEADER_CONTENT_ENCODING, HEADERVAL_ENCODING_8BIT);
			multipart.addBodyPart(xmlMessage);

			List attachmentNames = _message.getAllAttachmentNames();
			for (int I = 0, size=attachmentNames.size(); I < size; I++) {
				String id = (String) attachmentNames.get(I);
				MimeBodyPart attachment = new MimeBodyPart();
				// Binary attachments get a base64 part typed application/ids; text attachments
				// become plain text parts.
				if(_message.isAttachmentBinaryType(id)) {
					attachment =
							new FastBase64BodyPart(_message.getAttachmentBinary(id));
					attachment.setHeader(HEADER_CONTENT_TYPE,
					                                "application/ids");
					attachment.setHeader(HEADER_CONTENT_ENCODING, HEADERVAL_ENCODING_BASE64);
				}
				else {
					attachment.setText(_message.getAttachment(id));
				}
				// The bare id is used as Content-ID, which parseAttachmentID also accepts when the
				// id comes back wrapped in angle brackets.
				attachment.setHeader(HEADER_CONTENT_ID, id);
				String fileName =  _message.getFileName( id );
				if(Util.isValidString(fileName)) {
					attachment.setFileName( fileName );
				}
				multipart.addBodyPart(attachment);
			} //end for
			
			ByteArrayOutputStream bStream = new ByteArrayOutputStream(1000);
			// A message with no attachments is written as the XML body part alone, with its own
			// headers and no multipart boundary.
			if(multipart.getCount() == 1) {
                //a single part is written without the multipart wrapper
                (multipart.getBodyPart(0)).writeTo(bStream);
			} 
			else {
				// A default Session built from empty Properties is enough here, since the message
				// is only serialized and never sent.
				Session session = Session.getDefaultInstance(new Properties(), null);
				MimeMessage message = new MimeMessage(session);
				message.setContent(multipart);
				// saveChanges fills in the multipart Content-Type, including the boundary, before
				// writeTo runs.
				message.saveChanges();
				message.writeTo(bStream, ignoreHeaders);
			}
			
			bStream.close();
			return new String(bStream.toByteArray(),"ISO8859_1");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so marshall then returns null.
		return null;
	}

	protected void setMimeText(String mimeTextStr) {
		try {
			MimeMultipart multipart = null;
			MimeBodyPart xmlMessage = null;
			// Old variables and attachments are cleared first, so only what this text holds
			// remains in the message.
			_message.removeAllMsgVars();
			_message.removeAllAttachments();
			String contentType = getMimeTextContentType(mimeTextStr);

			boolean multi = false;

			// Any Content-Type value that contains "multipart" is parsed as a MIME message;
			// otherwise the whole text becomes a single body part.
			if (contentType != null &&
					contentType.indexOf(HEADERVAL_CONTENT_TYPE_MULTIPART_PRIMARY) !=
					-1) {
				Session session = Session.getDefaultInstance(new Properties(), null);
				MimeMessage message =
						new MimeMessage(session, new ByteArrayInputStream(DataTranslator.stringToBytes(mimeTextStr)));
				multipart = (MimeMultipart) message.getContent();
				multi = true;
			} else {
				// Text with no Content-Type line, such as a bare <?xml document, is treated as
				// text/xml.
				if (contentType == null) {
					contentType = HEADERVAL_CONTENT_TYPE;
				}

				multipart =
						new MimeMultipart(HEADERVAL_MULTIPART_CONTENT_SUBTYPE);
				ByteArrayDataSource dataSource =
						new ByteArrayDataSource(DataTranslator.stringToBytes(mimeTextStr),
					contentType);
				DataHandler handler = new DataHandler(dataSource);
				xmlMessage = new MimeBodyPart();
				xmlMessage.setDataHandler(handler);
				multipart.addBodyPart(xmlMessage);
			}

			if (multipart != null) {
				// Part 0 is taken as the SOAP body and is unmarshalled first, before any
				// attachment type is looked up through the same XML marshaller.
				MimeBodyPart soapMessage =
						(MimeBodyPart) multipart.getBodyPart(0);
				setXMLFromInputStream(soapMessage.getInputStream());

				for (int I = 1; I < multipart.getCount(); I++) {
					MimeBodyPart mpb =
							(MimeBodyPart) multipart.getBodyPart(I);
					// A part without a Content-ID names no attachment, and is passed over.
					if (mpb.getContentID() == null) {
						continue;
					}
					// The file name from the part, or null, is stored with the attachment.
					String disposition = mpb.getFileName();
					Object part = mpb.getContent();

					// Content that JavaMail returns as a stream is read fully into bytes; a text
					// part returned as a String is stored directly.
					if (part instanceof InputStream) {
						InputStream attStream = (InputStream) part;
						byte[] bytes;
						
						if (part instanceof BASE64DecoderStream && _fldIn != null) {
							//read the still encoded data and decode it in one pass
							InputStream in = (InputStream) _fldIn.get(part);
							// Reads as many raw bytes as the underlying stream reports available
							// and decodes them in one call, in place of reading byte by byte
							// through the decoder.
							bytes = new byte[in.available()];
							in.read(bytes);
							bytes = Base64.decode(bytes);
						} else {
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							int ch = -1;
							while ((ch = attStream.read()) != -1) {
								outStream.write(ch);
							}
							outStream.close();
							bytes = outStream.toByteArray();
						}
												
						// The lookup uses the raw Content-ID, angle brackets included. Only a type
						// equal to TEXT, ignoring case, yields a string attachment; a missing
						// entry stores bytes.
						String attachmentType = (String) _xmlMarshaller.getAttachmentTypes().get(mpb.getContentID());
						if (attachmentType != null && attachmentType.equalsIgnoreCase("TEXT")) {
							_message.setAttachment(
								parseAttachmentID(mpb.getContentID()),
								disposition,
								new String(bytes, "ISO8859_1"));
						} else {
							_message.setAttachment(
								parseAttachmentID(mpb.getContentID()),
								disposition,
								bytes);
						}
					} else if (part instanceof String) {
						_message.setAttachment(parseAttachmentID(mpb.getContentID()),
						                       disposition,
						                       (String) part);
					}
				} //end for
			} else if (xmlMessage != null) {
				setXMLFromInputStream(xmlMessage.getInputStream());
			} else {
				_message.setValid(false);
			}
			// A multipart subtype is recorded only when the XML body did not set one; related is
			// left unset, and getMimeText treats unset as related.
			String multipartType = _message.getProperty(MULTI_PART_TYPE);
			if (multi && multipartType == null) {
				if (contentType.indexOf("mixed") != -1) {
					_message.setProperty(MULTI_PART_TYPE, "mixed");
				} else if (contentType.indexOf("alternative") != -1) {
					_message.setProperty(MULTI_PART_TYPE, "alternative");
				}
			}
		} catch (Exception e) {
			// Any failure while parsing marks the message invalid, and whatever was filled in
			// before the failure stays in the message.
			_message.setValid(false);
			e.printStackTrace();
		}
	}

	private final String MULTI_PART_TYPE = 
		"CTLBLOCK" + ".MULTIPARTTYPE";
	private boolean translate;

	/**
	 * Returns the text after the first ": " on the first line that contains content-type in any
	 * case. "Content-Type: multipart/related; boundary=x" gives "multipart/related; boundary=x".
	 * Only that one line is read, which is why unmarshall joins a folded boundary onto it.
	 */
	private String getMimeTextContentType(String mimeText) {
		BufferedReader inReader = null;
		String contentType = null;
		String str;
		try {
			inReader = new BufferedReader(new StringReader(mimeText));
			while ((str = inReader.readLine()) != null) {
				if (str.toLowerCase().indexOf(HEADER_CONTENT_TYPE.toLowerCase()) !=
						-1) {
					contentType = str;
					break;
				}
			}
			if (contentType != null) {
				contentType =
						contentType.substring(contentType.indexOf(": ") + 2);
			}
		} catch (Exception e) {
			contentType = null;
			e.printStackTrace();
		} finally {
			if (inReader != null) {
				try {
					inReader.close();
				} catch (IOException e) {
				}
			}
		}
		return contentType;
	}

	protected void setXMLFromInputStream(InputStream procStream) throws Exception {
		// ISO-8859-1 turns each byte into one char, so the XML keeps the same byte-to-char mapping
		// used when it was written.
		InputStreamReader inReader =
				new InputStreamReader(procStream, "ISO8859_1");
		StringWriter strWriter = new StringWriter(1000);
		char[] buf = new char[1024];
		int i;
		while ((i = inReader.read(buf, 0, buf.length)) != -1) {
			strWriter.write(buf, 0, i);
		}
		strWriter.close();
		String xmlMessage = strWriter.toString();
		int index = xmlMessage.indexOf("<?");
		// Anything before the first "<?" is dropped; text with no "<?", or with it at the start,
		// passes unchanged.
		if (index > 0) {
			xmlMessage = xmlMessage.substring(index);
		}
		_xmlMarshaller.unmarshall(xmlMessage, _message);
	}

	/**
	 * Removes one leading '<' and one trailing '>' when present: "<att1>" gives "att1", and "att1"
	 * is returned unchanged.
	 */
	private String parseAttachmentID(String rawID) {
		int offset = 0;
		int length = rawID.length();
		if (rawID.charAt(0) == '<') {
			offset = 1;
		}
		if (rawID.charAt(length - 1) == '>') {
			length--;
		}
		return rawID.substring(offset, length);
	}
}
