/*
 * Sends SMTP mail whose settings come from a Properties object. The constructor copies and parses
 * the mail.* keys into fields, decrypting any value marked ~Encrypted, builds the JavaMail session
 * properties, picks an optional Encryptor and caches one Session. Each send overload rebuilds a
 * MimeMessage from those fields through createMessage, may override subject, body or attachments,
 * and hands it to a transport that getTransport connects with the configured server and port.
 * Bodies become a multipart in setBody, and setAttachments appends attachments read from disk or
 * taken from a Hashtable, each optionally encrypted. Failures are caught and logged, and are kept
 * as an error code and message rather than thrown.
 */
package com.zendator.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * One instance holds one configuration, and every send reuses the parsed fields and the cached
 * session, so the same settings drive each message unless a send overload overrides subject, body
 * or attachments.
 */
public class MailUtil {

	/**
	 * Header names and values set on the body and attachment parts built below.
	 */
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CONTENT_ENCODING = "Content-Transfer-Encoding";
	private static final String HEADERVAL_DEFAULT_CHARSET = "iso-8859-1";
	private static final String HEADERVAL_ENCODING_8BIT = "8bit";
	private static final String HEADERVAL_ENCODING_BASE64 = "base64";
	private static final String HEADERVAL_CONTENT_TYPE = "text/xml";
	private static final String EMPTY_STRING = "";
	private static final String CONTENT_ID = "FILE";
	private static Logger log = Logger.getLogger(MailUtil.class.getName());
	private static String DEFAULT_ENCRYPTION_CLASS = "com.zendator.util.DataCrypt";
	/**
	 * Marker put in front of encrypted subjects, bodies and attachment names; setProperties treats
	 * configuration values starting with it, with or without the trailing space, as encrypted.
	 */
	private static String ENCRYPTED = "~Encrypted ";

	/**
	 * setProperties reads these in index order and its switch keys on the positions, so inserting
	 * a name shifts every case. mail.encryption must stay before indexes 6, 18 and 19 because
	 * those use the parsed bEncrypt as their fallback; the value at index 5 is masked in debug
	 * output.
	 */
	private static String[] PROPERTY_NAMES =
	{
		"mail.encryption",				//0
		"mail.server",					//1
		"mail.port",					//2
		"mail.authentication",			//3
		"mail.principal",				//4
		"mail.credentials",				//5
		"mail.attachments.encryption",	//6
		"mail.ssl",						//7
		"mail.to",						//8
		"mail.from",					//9
		"mail.carboncopy",				//10
		"mail.body.format",				//11
		"mail.encoding",				//12
		"mail.priority",				//13
		"mail.timeout",					//14
		"mail.subject",					//15
		"mail.body",					//16
		"mail.attachments",				//17
		"mail.subject.encryption",		//18
		"mail.body.encryption",			//19
		"mail.encryption.class"			//20
	};

	/**
	 * Copy of the caller's properties, taken in setProperties.
	 */
	private Properties props;
	/**
	 * Built in setProperties from the parsed values: smtp protocol, host, user, password, SSL flag
	 * and connect timeout.
	 */
	private Properties mail;
	private String server					= null;
	private int port;
	private String principal				= null;
	private String credentials				= null;
	private boolean bUseAuthentication;
	private boolean bEncryptSubject;
	private boolean bEncryptBody;
	private boolean bEncryptAttachments;
	private boolean bEncrypt;
	private String encryptionClassName;
	/**
	 * Null when the class name is the default DataCrypt one; the encryption paths then call
	 * DataCrypt's static methods directly instead.
	 */
	private Encryptor encryptor;
	private boolean bUseSSL;
	private String to						= null;
	private String from						= null;
	private String carbonCopy				= null;
	private String subject					= null;
	private String body						= null;
	private String format					= null;
	private String encoding					= null;
	private String priority					= null;
	private String[] attachments			= null;
	private int timeout;
	/**
	 * Set to 1 by any failed send, with the logged stack trace kept in lastErrorMessage.
	 */
	private int lastErrorCode;
	private String lastErrorMessage;
	/**
	 * Created once by getSession and reused for every message and transport of this instance.
	 */
	private Session session					= null;

	/**
	 * This is a class for sending mail messages.  It will use server side authentication
	 * if mail.authentication flag is set.
	 *
	 * @param properties A java.util.Properties containing the mail properties
	 */

	public MailUtil(Properties properties)
	{
		// If setProperties throws, the rest of its setup and this session creation are skipped;
		// the error is only logged here and shows up later when a send fails.
		try {
			setProperties(properties);
			session = getSession(mail);
		}
		catch (Exception e) {
			log.error(Util.stackTrace(e));
		}
	}

	/**
	 * Meaningful after a failed send, when it holds 1 and the message holds the stack trace text.
	 */
	public int getLastErrorCode() { return lastErrorCode; }

	public String getLastErrorMessage() { return lastErrorMessage; }

	/*
	**********************************************************************************
	*                                 PUBLIC METHODS                                 *
	**********************************************************************************
	*/
	/**
	* Sends a message using the formerly set mail properties.
	*
	* @return 0 if message is sent success, 1 if failed.
	*/
	public int send()
	{
		String location = "send():  ";
		try {
			// createMessage already puts the configured subject, body and attachments in place;
			// the send overloads only change what they are given.
			MimeMessage message = createMessage(props);
			if (message != null) {
				// Calling setSubject again replaces the plain subject createMessage set; with
				// subject encryption on, the text becomes the marker followed by DataCrypt output.
				if (subject != null) {
					if (bEncryptSubject) {
						message.setSubject(ENCRYPTED + DataCrypt.encryptString(subject));
					}
					else {
						message.setSubject(subject);
					}
				}
				printMessageProperties(message);
				Transport transport = getTransport();
				// getAllRecipients returns the TO and CC addresses parsed in createMessage.
				transport.sendMessage(message, message.getAllRecipients());
				transport.close();
			}
			return 0;

		} catch (SendFailedException sfe) {
			setLastErrorCode(1);
			Throwable t = sfe.getCause();
			String s = (t != null)?Util.stackTrace(t):Util.stackTrace(sfe);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		} catch (MessagingException me) {
			setLastErrorCode(1);
			String s = Util.stackTrace(me);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		} catch (Exception ex) {
			setLastErrorCode(1);
			String s = Util.stackTrace(ex);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		}
	}

	 /**
	 * Sends a message using the set mail properties.
	 * @param body
	 *        String holding the body of the message.
	 * @return 0 if message is sent success, 1 if failed.
	 */
	public int send(String body)
	{
		String location = "send():  ";
		try {
			MimeMessage message = createMessage(props);
			if (message != null) {
				if (subject != null) {
					if (bEncryptSubject) {
						message.setSubject(ENCRYPTED + DataCrypt.encryptString(subject));
					}
					else {
						message.setSubject(subject);
					}
				}
				// The multipart from setBody replaces whatever content createMessage set, so this
				// overload sends neither the configured body nor the configured attachments.
				message.setContent(setBody(body));
				// saveChanges updates the headers to match the new content before sending.
				message.saveChanges();
				printMessageProperties(message);
				Transport transport = getTransport();
				transport.sendMessage(message, message.getAllRecipients());
				transport.close();
			}
			return 0;

		} catch (SendFailedException sfe) {
			setLastErrorCode(1);
			Throwable t = sfe.getCause();
			String s = (t != null)?Util.stackTrace(t):Util.stackTrace(sfe);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		} catch (MessagingException me) {
			setLastErrorCode(1);
			String s = Util.stackTrace(me);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		} catch (Exception ex) {
			setLastErrorCode(1);
			String s = Util.stackTrace(ex);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		}
	}

	/**
	 * Sends a message using the set mail properties.
	 * @param body
	 *        String holding the body of the message.
	 * @param attachments
	 *        java.util.Hashtable containing the attachments
	 * @return 0 if message is sent success, 1 if failed.
	 */
	public int send(String body, Hashtable attachments)
	{
		String location = "send():  ";
		try {
			MimeMessage message = createMessage(props);
			if (message != null) {
				if (subject != null) {
					if (bEncryptSubject) {
						message.setSubject(ENCRYPTED + DataCrypt.encryptString(subject));
					}
					else {
						message.setSubject(subject);
					}
				}
				// setBody builds the body part first, and setAttachments appends the Hashtable
				// entries to that same multipart; configured mail.attachments files are left out
				// because the whole content is replaced.
				message.setContent(setAttachments(attachments, setBody(body)));
				message.saveChanges();
				printMessageProperties(message);
				Transport transport = getTransport();
				transport.sendMessage(message, message.getAllRecipients());
				transport.close();
			}
			return 0;

		} catch (SendFailedException sfe) {
			setLastErrorCode(1);
			Throwable t = sfe.getCause();
			String s = (t != null)?Util.stackTrace(t):Util.stackTrace(sfe);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		} catch (MessagingException me) {
			setLastErrorCode(1);
			String s = Util.stackTrace(me);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		} catch (Exception ex) {
			setLastErrorCode(1);
			String s = Util.stackTrace(ex);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		}
	}

	/**
	 * Sends a message using the set mail properties.
	 * @param subject
	 *        String holding the subject of the message.
	 * @param body
	 *        String holding the body of the message.
	 * @param attachments
	 *        java.util.Hashtable containing the attachments
	 * @return 0 if message is sent success, 1 if failed.
	 */
	public int send(String subject, String body, Hashtable attachments)
	{
		// The parameter shadows the subject field, so the given text, not the configured subject,
		// is checked, encrypted and set; when it is null the configured subject set by
		// createMessage stays.
		String location = "send():  ";
		try {
			MimeMessage message = createMessage(props);
			if (message != null) {
				if (subject != null) {
					if (bEncryptSubject) {
						message.setSubject(ENCRYPTED + DataCrypt.encryptString(subject));
					}
					else {
						message.setSubject(subject);
					}
				}
				message.setContent(setAttachments(attachments, setBody(body)));
				message.saveChanges();
				printMessageProperties(message);
				Transport transport = getTransport();
				transport.sendMessage(message, message.getAllRecipients());
				transport.close();
			}
			return 0;

		} catch (SendFailedException sfe) {
			setLastErrorCode(1);
			Throwable t = sfe.getCause();
			String s = (t != null)?Util.stackTrace(t):Util.stackTrace(sfe);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		} catch (MessagingException me) {
			setLastErrorCode(1);
			String s = Util.stackTrace(me);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		} catch (Exception ex) {
			setLastErrorCode(1);
			String s = Util.stackTrace(ex);
			log.error(s);
			setLastErrorMessage(s);
			return getLastErrorCode();
		}
	}

	private void setLastErrorCode(int lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	private void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	/*
	**********************************************************************************
	*                               PRIVATE METHODS                                  *
	**********************************************************************************
	*/
	private void setProperties(Properties properties) throws Exception
	{
		// With null properties nothing is parsed, so encryptionClassName stays null and every
		// later createMessage throws its encryptor error.
		if (properties == null) return;
		// Working on a copy keeps later changes to the caller's object from reaching this
		// instance.
		props = (Properties)properties.clone();
		if (log.isDebugEnabled()) {
			log.debug("*********Properties*********");
			// Keys are sorted for a stable debug listing, and the credentials value is masked.
			SortedSet keys = Collections.synchronizedSortedSet(new TreeSet(props.keySet()));
			for (Object key : keys) {
				String value = props.getProperty((String)key);
				log.debug(key + "=" + ("mail.credentials".equals(key) ? "****" : value));
			}
			log.debug("****************************");
		}
		for (int i = 0; i < PROPERTY_NAMES.length; i++) {
			String value = props.getProperty(PROPERTY_NAMES[i]);
			// Example: '~Encrypted abc' loses the marker, the remaining ' abc' is trimmed to 'abc'
			// and passed to DataCrypt.decryptString.
			if (value != null && value.startsWith("~Encrypted")) {
				value = DataCrypt.decryptString(value.substring("~Encrypted".length()).trim());
				if (log.isDebugEnabled()) {
					log.debug("***Decrypted: " + " " + PROPERTY_NAMES[i] + "=" + (i == 5 ? "****" : value));
				}
			}
			// Fallback values passed here: server localhost, port 25, format text, priority
			// normal, timeout 5000, encryption class DataCrypt; to, from, carbonCopy, encoding,
			// subject and body are stored as read.
			switch (i) {
				case 0:
					bEncrypt = DataTranslator.getBooleanForIniString(value, false);
					break;
				case 1:
					server = Util.getStringForIniString(value, "localhost");
					break;
				case 2:
					port = DataTranslator.getIntForIniString(value, 25);
					break;
				case 3:
					bUseAuthentication = DataTranslator.getBooleanForIniString(value, false);
					break;
				case 4:
					principal = Util.getStringForIniString(value, EMPTY_STRING);
					break;
				case 5:
					credentials = Util.getStringForIniString(value, EMPTY_STRING);
					break;
				case 6:
					// Attachment, subject and body encryption each fall back to the
					// mail.encryption flag parsed at index 0.
					bEncryptAttachments = DataTranslator.getBooleanForIniString(value, bEncrypt);
					break;
				case 7:
					bUseSSL = DataTranslator.getBooleanForIniString(value, false);
					break;
				case 8:
					to = value;
					break;
				case 9:
					from = value;
					break;
				case 10:
					carbonCopy = value;
					break;
				case 11:
					// Lower-cased so the check for 'html' in setBody also matches 'HTML'.
					format = Util.getStringForIniString((value != null)?value.toLowerCase():value, "text");
					break;
				case 12:
					encoding = value;
					break;
				case 13:
					// createMessage compares ignoring case anyway, and any value other than low or
					// high gives X-Priority 2.
					priority = Util.getStringForIniString((value != null)?value.toLowerCase():value, "normal");
					break;
				case 14:
					timeout = DataTranslator.getIntForIniString(value, 5000);
					break;
				case 15:
					subject = value;
					break;
				case 16:
					body = value;
					break;
				case 17:
					// Example: 'a.xml;b.xml' becomes two file paths, which setAttachments reads
					// from disk.
					attachments = (value == null)?null:value.split(";");
					break;
				case 18:
					bEncryptSubject = DataTranslator.getBooleanForIniString(value, bEncrypt);
					break;
				case 19:
					bEncryptBody = DataTranslator.getBooleanForIniString(value, bEncrypt);
					break;
				case 20:
					encryptionClassName = Util.getStringForIniString(value, DEFAULT_ENCRYPTION_CLASS);
					break;
			}
		}

		// Session properties carry host, user, password, connect timeout and whether the
		// connection uses SSL (mail.ssl). The port is passed separately in getTransport.
		// mail.smtp.connectiontimeout is in milliseconds, so the default 5000 is five seconds.
		mail = new Properties();
		mail.setProperty("mail.transport.protocol","smtp");
		mail.setProperty("mail.smtp.ssl.enable", String.valueOf(bUseSSL));
		mail.setProperty("mail.smtp.host", server);
		mail.setProperty("mail.smtp.user", principal);
		mail.setProperty("mail.smtp.password", credentials);
		mail.setProperty("mail.smtp.connectiontimeout", String.valueOf(timeout));
		// This runs after mail is built, so if the class cannot be loaded the session properties
		// exist but the exception leaves encryptor null.
		encryptor = getEncryptorFor(encryptionClassName);
		if (log.isDebugEnabled()) {
			log.debug("*****Code Generated Properties*****");
			log.debug("mail.attachments.encryption=<" + bEncryptAttachments + ">");
			log.debug("mail.authentication=<" + bUseAuthentication + ">");
			log.debug("mail.body=<" + body + ">");
			log.debug("mail.body.encryption=<" + bEncryptBody + ">");
			log.debug("mail.body.format=<" + format + ">");
			log.debug("mail.carboncopy=<" + carbonCopy + ">");
			log.debug("mail.credentials=<****>");
			log.debug("mail.encryption=<" + bEncrypt + ">");
			log.debug("mail.encryption.class=<" + encryptionClassName + ">");
			log.debug("mail.from=<" + from + ">");
			log.debug("mail.port=<" + port + ">");
			log.debug("mail.priority=<" + priority + ">");
			log.debug("mail.principal=<" + principal + ">");
			log.debug("mail.server=<" + server + ">");
			log.debug("mail.ssl=<" + bUseSSL + ">");
			log.debug("mail.subject=<" + subject + ">");
			log.debug("mail.subject.encryption=<" + bEncryptSubject + ">");
			log.debug("mail.timeout=<" + timeout + ">");
			log.debug("mail.to=<" + to + ">");
			if (attachments != null && attachments.length > 0) {
				log.debug("Attachments:");
				for (int i = 0; i < attachments.length; i++) {
					log.debug("\t" + attachments[i]);
				}
			}
			log.debug("*******************************");
		}
	}

	private MimeMessage createMessage(Properties props) throws Exception
	{
		// A configured encryptor that could not be made fails the send rather than falling back.
		if (encryptor == null && !DEFAULT_ENCRYPTION_CLASS.equals(encryptionClassName)) {
			throw new Exception("Encryption class " + encryptionClassName + " could not be created.");
		}
		// getSession returns the cached session and creates it only if the constructor did not.
		MimeMessage message = new MimeMessage(getSession(mail));
		MimeMultipart multi_part = null;

		// Example: 'low' maps to 3, 'high' to 1, and the default 'normal' or any other value to 2.
		if (priority.equalsIgnoreCase("low")) {
			message.addHeader("X-Priority", "3");
		}
		else if (priority.equalsIgnoreCase("high")) {
			message.addHeader("X-Priority", "1");
		}
		else {
			message.addHeader("X-Priority", "2");
		}
		if (Util.isValidString(from)) {
			// Semicolons become commas so that 'a@x;b@y' parses as two addresses; strict parsing
			// is off.
			message.addFrom(InternetAddress.parse(from.replace(';', ','), false));
		}
		if (Util.isValidString(to)) {
			InternetAddress address[] = InternetAddress.parse(to.replace(';', ','), false);
			message.addRecipients(Message.RecipientType.TO, address);
		}
		if (Util.isValidString(carbonCopy)) {
			InternetAddress address[] = InternetAddress.parse(carbonCopy.replace(';', ','), false);
			message.addRecipients(Message.RecipientType.CC, address);
		}
		if (Util.isValidString(subject)) {
			message.setSubject(subject);
		}
		// Body and attachments share one multipart: setBody creates it and setAttachments appends
		// to it, or makes its own when no body is configured.
		if (Util.isValidString(body)) {
			multi_part = setBody(body);
		}
		if (attachments != null && attachments.length > 0) {
			multi_part = setAttachments(attachments, multi_part);
		}
		// With neither body nor attachments, no content is set here.
		if (multi_part != null) message.setContent(multi_part);
		message.saveChanges();
		return message;
	}

	/**
	 * Wraps the text in a one-part multipart. HTML is used only when the format is html and body
	 * encryption is off, because encrypted output is plain text; format html with encryption on
	 * gives text/plain.
	 */
	private MimeMultipart setBody(String body) throws Exception
	{
		MimeMultipart multi_part = new MimeMultipart();
		MimeBodyPart body_part = new MimeBodyPart();
		ByteArrayDataSource dataSource = null;
		String mediaType = null;

		if (format.equals("html") && !bEncryptBody) {
			mediaType = "text/html";
		}
		else {
			mediaType = "text/plain";
		}
		// With an Encryptor, the body bytes go through it first, and the result is read back as
		// ISO-8859-1 text and also passed through DataCrypt; without one, DataCrypt alone is used.
		// Either way the marker is prefixed.
		if (body != null) {
			if (bEncryptBody) {
				if (encryptor == null) {
					dataSource = new ByteArrayDataSource((ENCRYPTED + DataCrypt.encryptString(body)).getBytes("ISO_8859_1"), mediaType);
				}
				else {
					byte byteData[] = encryptor.encrypt(body.getBytes("ISO_8859_1"));
					dataSource = new ByteArrayDataSource((ENCRYPTED + DataCrypt.encryptString(new String(byteData, "ISO_8859_1"))).getBytes("ISO_8859_1"), mediaType);
				}
			}
			else {
				dataSource = new ByteArrayDataSource(body.getBytes("ISO_8859_1"), mediaType);
			}
		}
		body_part.setDataHandler(new DataHandler(dataSource));
		body_part.setHeader(HEADER_CONTENT_TYPE, mediaType);
		// The part is declared 8bit, and its bytes are ISO-8859-1.
		body_part.setHeader(HEADER_CONTENT_ENCODING, HEADERVAL_ENCODING_8BIT);
		multi_part.addBodyPart(body_part);
		return multi_part;
	}

	/**
	 * src is either the caller's Hashtable of names to content or the configured String[] of file
	 * paths; any other type adds nothing. The given multipart is returned with one base64 part
	 * appended per attachment.
	 */
	private MimeMultipart setAttachments(Object src, MimeMultipart multi_part) throws Exception
	{
		// Without a body there is no multipart yet.
		if (multi_part == null) {
			multi_part = new MimeMultipart();
		}
		if (src != null) {
			if (src instanceof Hashtable) {
				// Keys are file names, and the Hashtable's key order decides the order of the
				// parts. Values that are neither String nor byte[] leave byteData null and are
				// skipped.
				Iterator iterator = ((Hashtable)src).keySet().iterator();
				while (iterator.hasNext()) {
					byte byteData[] = null;
					String fileName = (String)iterator.next();
					if (log.isDebugEnabled()) log.debug("Processing Attachment <" + fileName + ">");
					Object obj = ((Hashtable)src).get(fileName);
					if (obj != null) {
						if (obj instanceof String) {
							// String content is taken as ISO-8859-1 bytes and encrypted the same
							// two ways as the body, but no marker goes into the data.
							if (bEncryptAttachments) {
								byteData = null;
								if (encryptor == null) {
									String s = DataCrypt.encryptString((String)obj);
									byteData = s.getBytes("ISO_8859_1");
								}
								else {
									byteData = encryptor.encrypt(((String)obj).getBytes("ISO-8859-1"));
								}
							}
							else {
								byteData = ((String)obj).getBytes("ISO-8859-1");
							}
						}
						else if (obj instanceof byte[]) {
							if (bEncryptAttachments) {
								byteData = null;
								if (encryptor == null) {
									String s = DataCrypt.encryptString(new String((byte[])obj, "ISO-8859-1"));
									byteData = s.getBytes("ISO-8859-1");
								}
								else {
									byteData = encryptor.encrypt((byte[])obj);
								}
							}
							else {
								byteData = (byte[])obj;
							}
						}
						if (byteData != null) {
							String extension = Util.getFileExtension(fileName);
							// The visible name is rebuilt from Util's file name and extension
							// helpers, while the Content-ID uses only getFileName's result,
							// without the extension that name adds.
							String name = Util.getFileName(fileName) + ((extension == null) ? "" : "." + extension);
							ByteArrayDataSource dataSource = new ByteArrayDataSource(byteData, "application/ids");
							BodyPart attachment_part = new MimeBodyPart();
							String id = Util.getFileName(fileName);
							attachment_part.setDataHandler(new DataHandler(dataSource));
							attachment_part.setHeader(HEADER_CONTENT_ENCODING, HEADERVAL_ENCODING_BASE64);
							attachment_part.setHeader("Content-ID", id);
							// The marker goes on the file name only, not into the attachment
							// bytes.
							if (bEncryptAttachments) {
								attachment_part.setFileName(ENCRYPTED + name);
							}
							else {
								attachment_part.setFileName(name);
							}
							multi_part.addBodyPart(attachment_part);
							if (log.isDebugEnabled()) log.debug("Added body part for attachment <" + fileName + ">");
						}
					}
				}
			}
			else if (src instanceof String[]) {
				// Each non-null path is read whole from disk; a missing file throws IOException,
				// and that fails the whole send.
				for (int i = 0; src != null && i < ((String[])src).length; i++) {
					String fileName = ((String[])src)[i];
					byte byteData[] = null;
					if (fileName != null) {
						String extension = Util.getFileExtension(fileName);
						String name = Util.getFileName(fileName) + ((extension == null) ? "" : "." + extension);
						String id = Util.getFileName(fileName);
						if (log.isDebugEnabled()) log.debug("Processing Attachment <" + fileName + ">");
						if (bEncryptAttachments) {
							// The marker is added before logging here, so the debug line shows the
							// marked name.
							name = ENCRYPTED + name;
							if (encryptor == null) {
								byteData = DataCrypt.encryptString(new String(getBinaryFromFile(fileName), "ISO_8859_1")).getBytes("ISO_8859_1");
							}
							else {
								byteData = encryptor.encrypt(getBinaryFromFile(fileName));
							}
						}
						else {
							if (log.isDebugEnabled()) log.debug("Getting binary from " + fileName);
							byteData = getBinaryFromFile(fileName);
						}
						if (log.isDebugEnabled()) {
							log.debug("fileName=<" + name + ">");
							log.debug("id=<" + id + ">");
						}
						if (byteData != null) {
							ByteArrayDataSource dataSource = new ByteArrayDataSource(byteData, "application/ids");
							BodyPart attachment_part = new MimeBodyPart();
							attachment_part.setDataHandler(new DataHandler(dataSource));
							attachment_part.setHeader(HEADER_CONTENT_ENCODING, HEADERVAL_ENCODING_BASE64);
							attachment_part.setHeader("Content-ID", id);
							attachment_part.setFileName(name);
							multi_part.addBodyPart(attachment_part);
							if (log.isDebugEnabled()) log.debug("Added body part for attachment <" + fileName + ">");
						}
					}
				}
			}
		}
		return multi_part;
	}

	/**
	 * Reads the whole file into memory in 4096-byte chunks; read returns -1 at end of file, which
	 * ends the loop.
	 */
	private static byte[] getBinaryFromFile(String fileName) throws IOException
	{
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
		int bufferSize = 4096;
		byte[] byteData = new byte[bufferSize];

		ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
		int totalRead = 0;
		while ((totalRead = bis.read(byteData)) > 0) {
			baos.write(byteData, 0, totalRead);
		}
		bis.close();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * Does nothing unless debug logging is on; the subject logged is the final one, after any
	 * encryption.
	 */
	private void printMessageProperties(MimeMessage mime_message) throws Exception
	{
		if (log.isDebugEnabled()) {
			String msg = "Recipient(s):";
			log.debug("*****Message properties*****");
			log.debug(msg);
			Address address[] = mime_message.getAllRecipients();
			for (int i = 0; address != null && i < address.length; i++) {
				log.debug("\t" + address[i].toString());
			}
			msg = "Sender(s):";
			log.debug(msg);
			address = mime_message.getFrom();
			for (int i = 0; address != null && i < address.length; i++) {
				log.debug("\t" + address[i].toString());
			}
			log.debug("Subject=<" + mime_message.getSubject() + ">");
			log.debug("****************************");
		}
	}

	/**
	 * The default DataCrypt name yields null, which the encryption code takes as the sign to use
	 * DataCrypt's static methods.
	 */
	private static Encryptor getEncryptorFor(String className) throws Exception
	{
		Encryptor encryptor = null;
		// Any other name must be a class with a public no-argument constructor that implements
		// Encryptor. A failure here is thrown out to the constructor, which logs it; every send
		// then fails.
		if (!className.equals(DEFAULT_ENCRYPTION_CLASS)) {
			Class cls = Class.forName(className);
			if (cls != null) {
				encryptor = (Encryptor)cls.newInstance();
				if (log.isDebugEnabled()) log.debug("Encryptor class=<" + encryptor.toString() + ">");
			}
		}
		return encryptor;
	}

	private Transport getTransport() throws Exception
	{
		String location = "getTransport():  ";
		// Each send takes a transport from the cached session and connects with the explicit
		// server and port, and with the credentials only when authentication is on. The caller
		// closes it after sending.
		Transport transport = session.getTransport();
		if (!transport.isConnected()) {
			if (log.isDebugEnabled()) log.debug("transport.connect(" + server + "," + port + "," + principal + ",****)");
			// Without authentication no user is given, so the transport does not log in.
			transport.connect(server, port, bUseAuthentication ? principal : null, bUseAuthentication ? credentials : null);
		}
		return transport;
	}

	/**
	 * Only the first call builds a session, and later calls ignore props. With authentication on,
	 * the Authenticator supplies principal and credentials whenever JavaMail asks for them.
	 */
	private Session getSession(final Properties props)
	{
		if (session == null) {
			if (bUseAuthentication) {
				session = Session.getInstance(props, new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(principal, credentials);
					}
				});
			}
			else {
				session = Session.getInstance(props);
			}
		}
		return session;
	}

	/*
	**********************************************************************************
	*                              INNER CLASS                            *
	**********************************************************************************
	*/
	private static class ByteArrayDataSource implements DataSource
	{
		/**
		 * Holds body or attachment bytes in memory so that DataHandler can read them more than
		 * once; each getInputStream call opens a new stream over the same array.
		 */
		private byte[] data;
		private String type;
		/**
		 * Drains the stream until read returns -1; the stream is not closed here, so the caller
		 * still owns it.
		 */
		public ByteArrayDataSource(InputStream is, String type) throws IOException
		{
			this.type = type;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while (true) {
				len = is.read(buf);
				if (len < 0) break;
				os.write(buf, 0, len);
			}
			data = os.toByteArray();
		}
		public ByteArrayDataSource(byte[] data, String type)
		{
			this.type = type;
			this.data = data;
		}
		/**
		 * Leaves type null, so getContentType returns null.
		 */
		public ByteArrayDataSource(byte[] data)
		{
			this.data = data;
		}
		public InputStream getInputStream() throws IOException
		{
			// Null data, as from a constructor given a null array, makes reading fail with an
			// IOException.
			if (data == null) throw new IOException("No data.");
			return new ByteArrayInputStream(data);
		}
		public OutputStream getOutputStream() throws IOException
		{
			throw new IOException("getOutputStream() not supported.");
		}
		public String getContentType()
		{
			return type;
		}
		public void setContentType(String type)
		{
			this.type = type;
		}
		/**
		 * Parts get their names from setFileName, so the source itself reports an empty name.
		 */
		public String getName()
		{
			return EMPTY_STRING;
		}
		public void writeTo(OutputStream os) throws IOException
		{
			os.write(data);
		}
		public byte[] toByteArray()
		{
			return data;
		}
		public int getSize()
		{
			// -1 signals an unknown size when there is no data.
			if (data == null) return -1;
			return data.length;
		}
	}
}
