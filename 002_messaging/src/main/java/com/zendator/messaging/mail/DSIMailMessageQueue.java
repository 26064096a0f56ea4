package com.zendator.messaging.mail;

import com.zendator.messaging.DSIAbstractMessageQueue;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;
import com.zendator.messaging.data.marshaller.ZendatorMimeMessage;
import com.zendator.util.DataTranslator;
import com.zendator.util.UniqueStringGenerator;
import com.zendator.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.MessageIDTerm;

import org.apache.log4j.Logger;

/**
 * The MAIL implementation of the
 * <code>DSIMessageQueue</code>
 * interface.
 *
 */

public class DSIMailMessageQueue extends DSIAbstractMessageQueue implements DSIMessageQueue {
	
	/**
	 * Caps how many inbox messages one server-mode read moves into the cache.
	 */
	private static int GET_THRESHHOLD_COUNT = 3;// Do not read more than 3 messages in Server Mode

	// Constants
	private static final String INBOX = "INBOX";
	private static final String CORRELATION_ID = "MAIL.CORRELATION_ID";
	private static final String MAIL_FROM = "MAIL.FROM";
	private static final String MAIL_CC = "MAIL.CC";
	private static final String MAIL_SUBJECT = "MAIL.SUBJECT";
	private static final String EML_MAIL_SUBJECT = "EML.MAIL.SUBJECT";
	private static final int GETMESSAGE_SLEEPMS = 10;
	private static final int GETMESSAGE_CHECKMS = 1;
	private static final int PUTMESSAGE_SLEEPMS = 10;

	// Aggregate references
	protected int queueType;
	protected Properties props;

	// Members

	protected Object queue = null;
	protected String server = null;
	protected String queueName = null;
	protected String replyTo = null;
	private int getMessageCheckInterval = 0;
	private int getMessageSleepInterval = 0;
	private static Logger log = Logger.getLogger(DSIMailMessageQueueFactory.MAIL_DEBUG);
	/**
	 * Static, so the cache is shared by every mail queue in the process. A message read from the
	 * inbox by one instance may be returned by another instance's get.
	 */
	private static Queue messages = new Queue();// Used to cache messages intra component.

	private Hashtable encryptionTbl = null;


	private DSIMailMessageQueueFactory qf = null;

	/**
	 * Package-private constructor to allow queue creation only from
	 * factory.
	 *
	 * @param qf		Factory reference
	 * @param queueType		Which type of queue being opened
	 * @param props			Configuration properties
	 * @exception DSIMsgException
	 */
	DSIMailMessageQueue(DSIMailMessageQueueFactory qf, int queueType, Properties props) throws DSIMsgException {
		String procName = "DSIMailMessageQueue():  ";
		try {
			this.qf = qf;
			this.queueType = queueType;
			// Copied so later changes to the caller's Properties do not affect this queue.
			this.props = (Properties) props.clone();
			this.init();
		} catch (Exception e) {
			this.qf.logError(log, procName + Util.stackTrace(e));
			this.setLastErrorCode(DSIMQERR_ERROR, e);
			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, e);
		}

	}

	private void init() throws DSIMsgException {
		String procName = "init():  ";
		try {
			// Both intervals are milliseconds, since they are passed to Thread.sleep; 1 and 10 are
			// the fallback values.
			this.getMessageCheckInterval = DataTranslator.getIntForIniString(this.props.getProperty("mail.input.check.interval"), 1);
			this.getMessageSleepInterval = DataTranslator.getIntForIniString(this.props.getProperty("mail.input.retry.interval"), 10);

			encryptionTbl = new Hashtable();
			String[] mailEncryptionPropertyNames = qf.getMailEncryptionPropertyNames();
			for (int i = 0; i < mailEncryptionPropertyNames.length; i++) {
				String value = props.getProperty(mailEncryptionPropertyNames[i]);
				if (value != null) {
					encryptionTbl.put(mailEncryptionPropertyNames[i], value);
				}
			}


			// Set input and output queue names based on specified usage.
			if (this.queueType == DSIMessageQueueFactory.INPUTQUEUE) {
				this.queueName = props.getProperty("mail.input.queue");
			} else if (this.queueType == DSIMessageQueueFactory.OUTPUTQUEUE) {
				this.queueName = props.getProperty("mail.output.queue");
			}
			// Always the input queue, whatever the queue type; outgoing mail names it as sender.
			this.replyTo = props.getProperty("mail.input.queue");
		} catch (Exception e) {
			qf.logError(log, procName + Util.stackTrace(e));
			this.setLastErrorCode(DSIMQERR_ERROR, e);
			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, e);
		}
	}

	/*
	 * Close queue and release the encryption details.
	 */
	public void close() {
		String procName = "close():  ";
		// Dropping the table also stops later server-mode gets on this object from adding
		// encryption properties.
		encryptionTbl = null;
	}

	/**
	 * Nothing to release for mail queues.
	 */
	public void user_close() {
		String procName = "user_close():  ";

	}

	/**
	 * Puts a message on to the MAIL queue, retrying up to three times.
	 *
	 * The message id used is stored via setMessageID.
	 *
	 * @param inKey		The message id to use in client mode
	 * @param obj2Write		The message to be put on the queue
	 * @return The resulting error code
	 */
	@Override
	public int putMessage(String inKey, Object obj2Write) {
		String procName = "putMessage():  ";
		// Starts as failure code 1. Only a completed send returns 0; after three failed attempts
		// the last error code is returned.
		int rc = setLastErrorCode(DSIMQERR_ERROR);
		int retry = 3;
		String errMsg = null;

		// Three attempts, PUTMESSAGE_SLEEPMS apart. A fresh transport is taken and closed on each
		// attempt.
		while (retry-- > 0) {
			Transport tr = null;
			try {
				tr = this.qf.getTransport();
				if (retry < 2) {
					// A retry adds the recipients again, so those of the failed attempt are dropped.
					((ZendatorMimeMessage) obj2Write).setRecipients(Message.RecipientType.TO, (Address[]) null);
					((ZendatorMimeMessage) obj2Write).setRecipients(Message.RecipientType.CC, (Address[]) null);
				}
				String _key = getProperty(CORRELATION_ID);


				int i = 1;
				// In server mode the reply goes to the addresses read from the incoming message's
				// MAIL.FROM and MAIL.CC properties.
				if (this.qf.isServerMode()) {
					String sFroms = getProperty(MAIL_FROM);
					StringTokenizer stCC = null;
					InternetAddress address = null;
					// Process FROM
					StringTokenizer st = new StringTokenizer(sFroms, "|||");
					while (st.hasMoreTokens()) {
						String sAddress = st.nextToken();
						stCC = new StringTokenizer(sAddress, "[]");
						if (stCC.countTokens() == 2) {
							String sName = stCC.nextToken();
							String sEmail = stCC.nextToken();
							address = new InternetAddress(sEmail, sName);
							((ZendatorMimeMessage) obj2Write).addRecipient(Message.RecipientType.TO, address);
							if (log.isDebugEnabled())
								log.debug("[S] - putMessage - Adding recipient " + String.valueOf(i++) + ") email=(" + sEmail + ") name=(" + sName + ") address=(" + address + ")");
						} else {
							String sEmail = stCC.nextToken();
							address = new InternetAddress(sEmail);
							((ZendatorMimeMessage) obj2Write).addRecipient(Message.RecipientType.TO, address);
							if (log.isDebugEnabled())
								log.debug("[S] - putMessage - Adding recipient " + String.valueOf(i++) + ") email=(" + sEmail + ") address=(" + address + ")");
						}
					}

					st = null;
					stCC = null;
					address = null;
					// Process CC
					st = new StringTokenizer(getProperty(MAIL_CC), "|||");
					while (st.hasMoreTokens()) {
						String sAddress = st.nextToken();
						stCC = new StringTokenizer(sAddress, "[]");
						if (stCC.countTokens() == 2) {
							String sName = stCC.nextToken();
							String sEmail = stCC.nextToken();
							address = new InternetAddress(sEmail, sName);
							((ZendatorMimeMessage) obj2Write).addRecipient(Message.RecipientType.CC, address);
							if (log.isDebugEnabled())
								log.debug("[S] - putMessage - Adding CC " + String.valueOf(i++) + ") email=(" + sEmail + ") name=(" + sName + ") address=(" + address + ")");
						} else {
							String sEmail = stCC.nextToken();
							address = new InternetAddress(sEmail);
							((ZendatorMimeMessage) obj2Write).addRecipient(Message.RecipientType.CC, address);
							if (log.isDebugEnabled())
								log.debug("[S] - putMessage - Adding recipient " + String.valueOf(i++) + ") email=(" + sEmail + ") address=(" + address + ")");
						}
					}

					// In server mode the reply-to address is used as sender
					if (log.isDebugEnabled())
						log.debug(procName + "Using reply-to address:  " + this.replyTo);
					((ZendatorMimeMessage) obj2Write).setFrom(new InternetAddress(this.replyTo));

					String sSubject = getProperty(MAIL_SUBJECT);
					if (sSubject != null) {
						((ZendatorMimeMessage) obj2Write).setSubject(sSubject);
					}
					// Set after MAIL.SUBJECT, so an EML.MAIL.SUBJECT value wins when both are
					// present.
					String sSubjectEml = getProperty(EML_MAIL_SUBJECT);
					if (sSubjectEml != null) {
						((ZendatorMimeMessage) obj2Write).setSubject(sSubjectEml);
					}
					if (log.isDebugEnabled())
						log.debug("[S] - putMessage - messageID=(" + _key + ")");

				} else {// Packaging - Single recipient expected
					((ZendatorMimeMessage) obj2Write).addRecipient(Message.RecipientType.TO, new InternetAddress(queueName));
					((ZendatorMimeMessage) obj2Write).setFrom(new InternetAddress(this.replyTo));
					_key = inKey;
					if (_key == null || _key.length() == 0) {
						// With no key in client mode a unique id is generated; it also becomes the
						// subject of the sent message.
						_key = (new UniqueStringGenerator()).generateUniqueString(32);
						if (log.isDebugEnabled())
							log.debug("[C] - putMessage - message bus generated messageID=<" + _key + ">");
					} else {
						if (log.isDebugEnabled())
							log.debug("[C] - putMessage - messageID=(" + _key + ")");
					}
					((ZendatorMimeMessage) obj2Write).setSubject(_key);
				}

				// Recorded before sending, so each retry overwrites it and callers read the id of
				// the last attempt.
				setMessageID(_key); //Tag the correlation id on OK.

				((ZendatorMimeMessage) obj2Write).setMessageID(_key);
				((ZendatorMimeMessage) obj2Write).setSentDate(new Date());
				((ZendatorMimeMessage) obj2Write).saveChanges();
				tr.sendMessage((ZendatorMimeMessage) obj2Write, ((ZendatorMimeMessage) obj2Write).getAllRecipients());
				if (log.isDebugEnabled())
					if (this.qf.isServerMode())
						log.debug("[S] - putMessage - SUCCESS.");
					else
						log.debug("[C] - putMessage - SUCCESS.");

				// Success - exit
				return rc = setLastErrorCode(DSIMQERR_OK);

			} catch (Exception e) {
				errMsg = Util.stackTrace(e);
				rc = setLastErrorCode(DSIMQERR_ERROR, e);
			} // catch
			finally {
				// Release transport resource
				try {
					if (tr != null)
						tr.close();
				} catch (Exception e) {
				}
				tr = null;
			}
			try {
				Thread.sleep(PUTMESSAGE_SLEEPMS);
			} catch (InterruptedException e) {
			}
		} // while ( retry-- > 0 )


		/**
		 *
		 * Log any stack trace to help with any failures.
                 */
		if (Util.isValidString(errMsg)) {
			this.qf.logError(log, errMsg);
		}

		// Failure

		return rc;
	}

	/**
	 * Get a message from the MAIL queue.  This method will block
	 * until a message is available or the tries run out.
	 *
	 * @param key			The message id to fetch in client mode
	 * @param timeout		The amount of time to wait for a get
	 * @param numTries		The number of times to try for a get
	 * @return The contents of the retrieved message, null if no message
	 */
	@Override
	public Object getMessage(String key, int timeout, int numTries) throws InterruptedException {
		String procName = "getMessage():  ";
		String errMsg = null;
		// Cleared first so a failed get leaves no id from an earlier call.
		setMessageID(null);
		String _key = key;
		boolean processed = false;
		// Spread the wait of timeout * numTries over sleep intervals.
		int sleepNumTries = (timeout * numTries) / this.getMessageSleepInterval;
		// A zero or negative product still makes one pass. The maintenance call with timeout -1
		// lands here, and server mode raises it to two passes below.
		sleepNumTries = (sleepNumTries <= 0) ? 1 : sleepNumTries;
		if (this.qf.isServerMode())
			sleepNumTries = (sleepNumTries <= 1) ? 2 : sleepNumTries;
		if (log.isDebugEnabled()) {
			log.debug(procName + "timeout=" + String.valueOf(timeout));
			log.debug(procName + "numTries=" + String.valueOf(numTries));
			log.debug(procName + "sleepNumTries=" + String.valueOf(sleepNumTries));
		}
		Folder folder = null;
		int msgCount = 0;
		byte[] buf = null;
		int i = 0;

		// Code 3 stays unless a message is found or an error occurs, so running out of passes
		// reports no message.
		setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
		// Server messages are cached and deleted from the inbox once read
		while (sleepNumTries-- > 0) {
			try {
				if (this.qf.isServerMode()) {// In server mode, cache messages and process messages one by one
					// The inbox is read only when the cache is empty; otherwise the next cached
					// message is served without contacting the server.
					if (messages.isEmpty()) {
						try {
							Thread.sleep(this.getMessageCheckInterval);
						} catch (InterruptedException e) {
						}
						if (log.isDebugEnabled())
							log.debug("[S] - getMessage - Internal Message list is empty - reading messages from input box!");
						// Check queue; stop trying if the inbox cannot be opened
						try {
							folder = this.qf.getInbox(Folder.READ_WRITE);
						} catch (Exception e) {
							// A locked inbox ends the loop with code 3, the no-message result, and
							// logs nothing. Any other open failure ends it with code 1 and a
							// logged stack trace.
							if (e.getMessage().toLowerCase().indexOf("locked") != -1) {
								setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
								break;
							} else {
								errMsg = Util.stackTrace(e);
								setLastErrorCode(DSIMQERR_ERROR, e);
								break;
							}
						}
						msgCount = folder.getUnreadMessageCount();
						if (log.isDebugEnabled())
							log.debug("[S] - getMessage - Total unread messages =(" + String.valueOf(msgCount) + ")");


						// javax.mail numbers folder messages from 1. At most GET_THRESHHOLD_COUNT
						// messages move into the cache per inbox read; the rest wait for a later
						// read.
						for (i = 1; i <= msgCount && i <= GET_THRESHHOLD_COUNT; i++) {
							if (log.isDebugEnabled())
								log.debug("[S] - getMessage - Reading message number " + String.valueOf(i));

				byte[] buffer = null;
				MimeMessage msg = (MimeMessage) folder.getMessage(i);
				if (msg != null) {
								Address[] addresses = msg.getFrom();
								StringBuffer sFroms = new StringBuffer(512);
								int j = 0;
								while ((addresses != null) && (j < addresses.length)) {
									String sTmp = addresses[j].toString();
									// Address text such as "Name" <mail> is split on quotes and
									// angle brackets, and blank pieces are dropped. This gives
									// [Name][mail]|||, the format putMessage parses back.
									StringTokenizer st = new StringTokenizer(sTmp, "\"<>");
									while (st.hasMoreTokens()) {
										String s = st.nextToken();
										if (s.trim().length() > 0) {
											sFroms.append("[");
											sFroms.append(s);
											sFroms.append("]");
										}
									}
									sFroms.append("|||");// Poor man's separator - Taken to be used in tokenizing if required. 
									j++;
								}
								String sFrom = sFroms.toString();

								// Extract CCs - add to property
								addresses = msg.getRecipients(Message.RecipientType.CC);
								sFroms = new StringBuffer(512);
								j = 0;
								while ((addresses != null) && (j < addresses.length)) {
									String sTmp = addresses[j].toString();
									StringTokenizer st = new StringTokenizer(sTmp, "\"<>");
									while (st.hasMoreTokens()) {
										String s = st.nextToken();
										if (s.trim().length() > 0) {
											sFroms.append("[");
											sFroms.append(s);
											sFroms.append("]");
										}
									}
									sFroms.append("|||");// Poor man's separator - Taken to be used in tokenizing if required. 
									j++;
								}
								String sCC = sFroms.toString();
								
								// Get the byte buffer
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				msg.writeTo(bos);
								buffer = bos.toByteArray();
				bos.close();
				// Set the messageID
					_key = msg.getMessageID();
					if (log.isDebugEnabled()) {
						log.debug("[S] - getMessage - messageID=(" + _key + ")");
						log.debug("[S] - getMessage - subject=(" + msg.getSubject() + ")");
						log.debug("[S] - getMessage - From=(" + sFrom + ")");
						log.debug("[S] - getMessage - CC=(" + sCC + ")");
					}

								//Queue the message
								messages.enqueue(new MessageObject(_key, msg.getSubject(), sFrom, sCC, buffer));
					// Mark as deleted
					msg.setFlag(Flags.Flag.DELETED, true);

				} // if(msg...)
				msg = null;
			} // for ( int i=1...
		} // if (messages. isEmpty())

		if (!messages.isEmpty()) {
			if (log.isDebugEnabled())
							log.debug("[S] - getMessage - Dequeuing the first message from the message list!");
						msgCount = messages.size();
						MessageObject msgObj = (MessageObject) messages.dequeue();
						// Standard properties
						setProperty(MAIL_FROM, msgObj.getFrom());
						setProperty(MAIL_CC, msgObj.getCC());
						_key = msgObj.getMessageID();
						if (_key != null)
							setProperty(CORRELATION_ID, _key);
						String _subject = msgObj.getSubject();
						if (_subject != null)
							setProperty(MAIL_SUBJECT, _subject);
						
						
						buf = msgObj.getBuffer();
						processed = true;
			}
			} else {
				// Client Mode - get messages from inbox
				folder = this.qf.getInbox(Folder.READ_WRITE);
				msgCount = folder.getUnreadMessageCount();
				if (log.isDebugEnabled()) {
					log.debug("[C] - getMessage - Number of unread messages available: " + String.valueOf(msgCount));
					log.debug("[C] - getMessage - messageID=(" + _key + ")");
				}

				// Client mode fetches only a message whose Message-ID equals the key, and uses
				// only the first match.
				MessageIDTerm msgTerm = new MessageIDTerm(_key);
				Message[] msgs = folder.search(msgTerm);

				if (msgs != null && msgs.length > 0) {
					MimeMessage msg = (MimeMessage) msgs[0];
					if (msg != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
						msg.writeTo(bos);
					buf = bos.toByteArray();
					bos.close();
						msg.setFlag(Flags.Flag.DELETED, true);
						processed = true;
				} // if(msg...)
			} // if(msgs != null)

				msgs = null;
			msgTerm = null;
			} // (Server mode...)

				if (processed) {
					if (_key != null) {
						setMessageID(formatMessageID(_key));
					}
					if (this.qf.isServerMode() && encryptionTbl != null) {
						// Add any/all encryption details to properties
						Iterator it = encryptionTbl.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();
							setProperty((String) entry.getKey(), (String) entry.getValue());

						}
					}
					if (log.isDebugEnabled())
						if (this.qf.isServerMode())
							log.debug("[S] - getMessage - SUCCESS.");
						else
							log.debug("[C] - getMessage - SUCCESS.");
					setLastErrorCode(DSIMQERR_OK);
					return buf;
				}

				// Together with the sleep after the finally block, a pass that finds no message
				// waits two intervals.
				Thread.sleep(this.getMessageSleepInterval);
			} catch (Exception e) {
				errMsg = Util.stackTrace(e);
				setLastErrorCode(DSIMQERR_ERROR, e);
			} finally {
				try {
					if (folder != null && folder.exists() && folder.isOpen()) {
						// Expunges only after a message was returned, so flagged messages are
						// purged in that case and kept in the inbox otherwise.
						folder.close(processed); // Purge any messages flagged as deleted
						folder = null;
					}
				} catch (Exception e) {
				}
			}
			try {
				Thread.sleep(this.getMessageSleepInterval);
			} catch (InterruptedException e) {
			}

		}// while ( sleepNumTries-- > 0 )

		/**
		 *
		 * Log any stack trace to help with any failures.
                 */
		if (Util.isValidString(errMsg)) {
			this.qf.logError(log, errMsg);
		}

		// Failure

		return buf;
	}


	private String formatMessageID(String _key) {
		String strMsgID = null;
		String strKey = _key;
		int iStart = 0;
		int iLen = strKey.length();
		int iEnd = iLen;

		// For example, "<abc@host>" becomes "abc@host", and a key without brackets is returned
		// unchanged. The key must be non-empty, since charAt(0) throws on an empty string.
		if (strKey.charAt(0) == '<')
			iStart = 1;
		if (strKey.charAt(iLen - 1) == '>')
			iEnd--;

		strMsgID = strKey.substring(iStart, iEnd);

		return strMsgID;
	}

	private static class Queue extends Vector {

		public Queue() {
			super();
		}

		public Object enqueue(Object object) {
			addElement(object);
			return object;
		}

		/**
		 * Returns null when empty; otherwise removes and returns the oldest element, so order is
		 * first in, first out.
		 */
		public Object dequeue() {
			if (size() == 0)
			return null;
			Object object = elementAt(0);
			removeElementAt(0);
			return object;
		}

	}

	private static class MessageObject {

		private String messageID = null;
		private String subject = null;
		private String FROM = null;
		private String CC = null;
		private byte[] buffer = null;

		public MessageObject(String msgID, String subj, String sFROM, String sCC, byte[] buf) {
			messageID = msgID;
			subject = subj;
			FROM = sFROM;
			CC = sCC;
			buffer = buf;
		}

		public String getMessageID() {
			return messageID;
			}

		public String getSubject() {
			return subject;
}

		public String getFrom() {
			return FROM;
}

		public String getCC() {
			return CC;
	}

		public byte[] getBuffer() {
			return buffer;
	}

}
}
