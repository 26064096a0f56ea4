package com.zendator.messaging.jms;

import com.zendator.messaging.DSIAbstractMessageQueue;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;
import com.zendator.util.DataTranslator;
import com.zendator.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Message queue used to send and receive messages to and from JMS queues.
 */
public class DSIJMSMessageQueue extends DSIAbstractMessageQueue implements DSIMessageQueue
{
	// Default expiry set to 30mins
	private static final int DEFAULT_EXPIRY = 30 * 60;
	
	/**
	 * Property key under which getMessage saves the incoming correlation ID for the server-mode
	 * reply.
	 */
	private static final String CORRELATION_ID = "CORRELATION_ID";
	
	private QueueConnection 	_connection;			// Connection to the message bus
	private QueueSession 		_queueSession;          // Queue session object for put or get
	private Queue 				_queue;  				// Queue which connects to a queue
	private DSIJMSMessageQueueFactory qf;
	protected Properties 		_props;                 // Parameters specific to this instance
	private long 				_expiry; 	    		// Expiry time in MS
	private static Logger 		log = Logger.getLogger("jms.debug");
	private String 				connectString = null;
	private boolean 			isMQ = false;
	private static final char[] BYTECONVERTERS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',   '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Constructor. Connects to the message bus through qf.
	 *
	 * @param qType The queue type, input (1) or output (2)
	 * @param props The properties to initialize message queue
	 * @param connectString The connect string, or null to take it from the properties
	 * @param qf The queue factory
	 * @exception DSIMsgException
	 */	
	DSIJMSMessageQueue(int qType, Properties props, String connectString, DSIJMSMessageQueueFactory qf)
	throws DSIMsgException
	{
		super();
		
		try
		{
			// Copy the properties, so the caller can re-use the Properties object safely
			_props = (Properties) props.clone();
			this.qf = qf;
			if (this.qf.getType().equals("com.zendator.messaging.jms.DSIJMSMQSeriesFactory"))
				isMQ = true;
			// Expiry is read in seconds and converted to milliseconds using long arithmetic. The
			// default 1800 s gives 1,800,000 ms.
			_expiry = DataTranslator.getIntForIniString(_props.getProperty("jms.outputqueue.expiry"), DEFAULT_EXPIRY) * 1000L;
			// Type 1 is input and 2 is output. An explicit connect string wins over the property,
			// and any other type fails with DSIMSGERR_QERR.
			if (qType == DSIMessageQueueFactory.INPUTQUEUE)
			{
				// Input queue
				this.connectString = 
					connectString != null ? connectString : props.getProperty("jms.inputqueue.connectstring");
			}
			else if (qType == DSIMessageQueueFactory.OUTPUTQUEUE)
			{
				// Output queue
				this.connectString = 
					connectString != null ? connectString : props.getProperty("jms.outputqueue.connectstring");
			}
			else
				throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR);
			
			// Handles are obtained right away, so a bad connect string makes construction fail.
			init();
		}
		catch (DSIMsgException e)
		{
			// Log the problem and re-throw
			setLastErrorCode(DSIMQERR_ERROR, e);
			throw e;
		}
	}

	/**
	 * Gets the shared session and the named queue from the factory. Interruptions are not logged,
	 * but they still set the error code and raise DSIMSGERR_QERR.
	 */
	private void init() throws DSIMsgException
	{
		try
		{
			// Create the session
			_queueSession = qf.getSession();
			_queue = qf.getQueue(connectString);
		}
		catch (Exception e)
		{
			// Log the error and throw exception
            Throwable t = Util.getRootCause(e);
            if (t == null)
            {
    			qf.logError(log, Util.stackTrace(e));
    			debugProperties();            	
            }
            else
            {
                if (!(t instanceof InterruptedException || t instanceof InterruptedIOException))
		        {
        			qf.logError(log, Util.stackTrace(e));
        			debugProperties();
                }
            }
			setLastErrorCode(DSIMQERR_ERROR, e);
			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR);			
		}
	}
	/**
	 * Disconnect from the message bus.
	 */
	public synchronized void close()
	{
		// Only drops the queue; the session and connection belong to the factory. A put or get
		// holding the lock then sees the null queue and returns code 2.
		_queue = null;
	}

	/**
	  * Place a message on the queue.
	  *
	  * @param messageID     the message ID to place on the queue
	  * @param msg           the message content, a byte array or a String
	  * @return the last error code
	  */
	public int putMessage(String messageID, Object msg)
	{
		// Start with an error code set; it is cleared once the message is sent
		int retCode = setLastErrorCode(DSIMQERR_ERROR);
		QueueSender qSender = null;
		Message message = null;
		// Up to three attempts are made. After each failure the handles are rebuilt through
		// close() and init(), and only the last stack trace is kept.
		int maxAttempts = 3;
		String stackTrace = null;
		boolean isPutMessageSucess = false;

		// Only byte[] and String payloads are built. Any other type leaves message null, and the
		// exception that follows takes the retry path.
		while (maxAttempts-- > 0)
		{
			try
			{
				// Create the JMS message.
				if (msg instanceof byte[])
				{
					// Binary data
					message = _queueSession.createBytesMessage();
					// Set the byte content
					((BytesMessage) message).writeBytes((byte[])msg);
				}
				else if(msg instanceof String)
				{
					// String data
					message = _queueSession.createTextMessage();
					// Set the text content
					((TextMessage) message).setText((String)msg);
				}
				//
				// Send the message to the queue
				qSender = _queueSession.createSender(_queue);
				qSender.setTimeToLive(_expiry);
				String correlationID;
				// In server mode the reply carries the correlation ID saved by the last
				// getMessage, which ties it to the request.
				if (qf.isServerMode())
				{
					correlationID = getProperty(CORRELATION_ID);
					if (log.isDebugEnabled())
						log.debug("[S] - putMessage - correlationID=<" + correlationID + ">");
					message.setJMSCorrelationID(correlationID);
				}
				else
				{
					if (messageID != null)
					{
						// Same conversion as getMessage, so a client's get selector matches what
						// it put.
						correlationID = createMessageIDFor(messageID);
						message.setJMSCorrelationID(correlationID);
						if (log.isDebugEnabled())
						{
							log.debug("[C] - putMessage - messageID=<" + messageID + ">");
							log.debug("[C] - putMessage - JMSCorrelationID=<" + message.getJMSCorrelationID() + ">");
						}						
					}
				}
				//
				message.setJMSTimestamp(System.currentTimeMillis());	
				
				// Checked under the same lock as close(), so nothing is sent to a queue closed
				// during the put.
				synchronized (this)
				{
					// The queue has been closed
					if (_queue == null)
					{
						return setLastErrorCode(DSIMQERR_QUEUECLOSED);
					}
					//
					if (qSender != null)
						qSender.send(message);
					// Get the message ID just sent
					if (!this.qf.isServerMode())
					{
						// With no caller ID, the provider-assigned JMSMessageID becomes the
						// message ID. It starts with "ID:", so getMessage uses it unchanged.
						if (messageID == null || messageID.length() == 0)
						{
							messageID = message.getJMSMessageID();
							if (messageID != null)
								if (log.isDebugEnabled())
									log.debug("[C] - putMessage - message bus generated JMSMessageID <" + messageID + ">.");
						}
					}
					//				
					setMessageID(messageID);
				}	
				
				if (log.isDebugEnabled())
				{
					if (this.qf.isServerMode())
						log.debug("[S] - putMessage - SUCCESS");
					else
						log.debug("[C] - putMessage - SUCCESS");
				}
				
				retCode = setLastErrorCode(DSIMQERR_OK);
				isPutMessageSucess = true;
				break;
			}
			catch (Exception e)
			{
				stackTrace = Util.stackTrace(e);
				retCode = setLastErrorCode(DSIMQERR_ERROR, e);
				if (this.qf.isServerMode())
					log.debug("[S] - putMessage - resetting connection handles.");
				else
					log.debug("[C] - putMessage - resetting connection handles.");
				close();
				try  
				{  
					init();
				}  
				catch (DSIMsgException qe)
				{
					; // Ignore
				}  
			}
			finally
			{	
				// Runs on every path, including the early return, so no sender is left open.
				if (qSender != null)
				{
					try
					{
						qSender.close();
					}
					catch (Exception e)
					{
						; // Ignore
					}
					qSender = null;
				}
			}
		}
		// Errors are logged once, and only when every attempt failed.
		if (!isPutMessageSucess && Util.isValidString(stackTrace))
		{
			qf.logError(log, stackTrace);
			debugProperties();							
		}
		//
		return retCode;
	}

	/**
	 * Get a message from the message queue.
	 * It will first try to get a matching message.
	 *
	 * @param messageID message to get from the queue
	 * @param waitTime to wait for any message, -1 will not wait
	 * @param nRetries is the number of times to try to get the message
	 * @return  the message or null if an error occured, null and 0 if message not found
	 * @exception InterruptedException
	 */
	public Object getMessage(String messageID, int waitTime, int nRetries) 
	throws InterruptedException
	{
		QueueReceiver qReceiver = null;
		BytesMessage bMsgReceived = null;
		TextMessage tMsgReceived = null;
		byte[] bData;
		String text;
		Message message = null;
		boolean isGetMessageSucess = false;
		String stackTrace = null;
		
		try
		{
			// Code 3 stays set if no message arrives. A null return with code 3 means not found;
			// with code 1 it means an error.
			setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
			setMessageID(null);
			
			// Create the receiver through which receipt of the message is accomplished
			if (!this.qf.isServerMode())
			{
				// The client side gets the message with the
				// message selector JMSCorrelationID = messageID
				String messageIdCorrelation;
				
				if (log.isDebugEnabled())
				{
					if (messageID != null && messageID.equals("ZENDATOR-QUEUE-MAINTENANCE"))		
						log.debug("[S] - getMessage - messageID=<" + messageID + ">");
					else
						log.debug("[C] - getMessage - messageID=<" + messageID + ">");
				}

				// IDs beginning with "ID:" are matched directly, and others get the same
				// conversion as putMessage. In client mode messageID must not be null.
				if (!messageID.startsWith("ID:"))
				{
					messageIdCorrelation = createMessageIDFor(messageID);
				}
				else
				{
					// IDs starting with "ID:" are used as they are
					messageIdCorrelation = messageID;
				}

				// Quotes are doubled inside the selector string literal
				String selector = "JMSCorrelationID = '" + messageIdCorrelation.replace("'", "''") + "'";
				try
				{
					qReceiver = _queueSession.createReceiver(_queue, selector);
				}
                catch (Exception e)
                {
					stackTrace = Util.stackTrace(e);
					setLastErrorCode(DSIMQERR_ERROR, e);
					if (log.isDebugEnabled())
					{
						if (messageID != null && messageID.equals("ZENDATOR-QUEUE-MAINTENANCE"))		
							log.debug("[S] - getMessage - resetting connection handles.");
						else
							log.debug("[C] - getMessage - resetting connection handles.");
					}
					close();
					try  
					{  
						init();
					}  
					catch (DSIMsgException de)
					{
						; // Ignore
					}
					// Receiver creation is retried once after the handles are rebuilt; a second
					// failure goes to the outer catch.
					qReceiver = _queueSession.createReceiver(_queue, selector);
				}
			}
			else
			{
				try
				{
					qReceiver = _queueSession.createReceiver(_queue);
				}
                catch (Exception e)
                {
					stackTrace = Util.stackTrace(e);
					setLastErrorCode(DSIMQERR_ERROR, e);
					log.debug("[S] - getMessage - resetting connection handles.");
					close();
					try  
					{  
						init();
					}  
					catch (DSIMsgException de)
					{
						; // Ignore
					}
					qReceiver = _queueSession.createReceiver(_queue);					
				}
			}
			// With nRetries of zero or less, no receive is attempted.
			while (nRetries-- > 0)
			{
				// Try to get a message from the queue
				try
				{
					// The lock is held during receive, so close() can wait up to waitTime per try.
					// wait(1) releases the lock briefly first.
					synchronized (this)
					{
						// The queue has been closed
						if (_queue == null)
						{
							setLastErrorCode(DSIMQERR_QUEUECLOSED);
							return null;
						}
						// Give up the scheduling control to other waiting 
						// threads/procecess while block on the queue.
						this.wait(1);
						// -1 polls without blocking. Note that JMS receive(0) would block until a
						// message arrives.
						if (waitTime == -1)
						{
							message = qReceiver.receiveNoWait();
							if (message != null)
								break;
						}
						else
						{
							message = qReceiver.receive(waitTime);
							if (message != null)
								break;
						}
					}
				}   
				catch (Exception e)
				{
					// Interruptions are not recorded; the loop moves on to the next try.
					Throwable t = Util.getRootCause(e);
		            if (t == null)
		            {
			            stackTrace = Util.stackTrace(e);
			            setLastErrorCode(DSIMQERR_ERROR, e);          	
		            }
		            else
		            {
		                if (!(t instanceof InterruptedException || t instanceof InterruptedIOException))
				        {
				            stackTrace = Util.stackTrace(e);
				            setLastErrorCode(DSIMQERR_ERROR, e);               		
		                }
		            }
				}
			}

			if (message != null)
			{
	    		if (qf.isServerMode())
	    		{
	    			// Handle when CorrelationID is empty
	    			String correlationID = message.getJMSCorrelationID();
	    			// An empty correlation ID falls back to the request's JMSMessageID, which is
	    			// the same ID a client holds after putting without a messageID.
	    			if (correlationID == null || correlationID.trim().length() <= 0)
	    				correlationID = message.getJMSMessageID().trim();
	    			else
	    				correlationID = correlationID.trim();
	    			
	    			// Save the correlationID in server mode for the reply
					setProperty(CORRELATION_ID, correlationID);
					if (log.isDebugEnabled())
						log.debug("[S] - getMessage - JMSCorrelationID=<" + correlationID + ">");	    			
	    		}
	    		else
	    		{
					if (log.isDebugEnabled())
					{
						if (messageID != null && messageID.equals("ZENDATOR-QUEUE-MAINTENANCE"))		
							log.debug("[S] - getMessage - JMSCorrelationID=<" + message.getJMSCorrelationID().trim() + ">");
						else
							log.debug("[C] - getMessage - JMSCorrelationID=<" + message.getJMSCorrelationID().trim() + ">");
					}	    			
	    		}
				setMessageID(messageID);
				final int MAXBUFSIZE = 1024;
				byte[] b = null; 
				// Messages of any other type are consumed but return null with code 3.
				if (message instanceof BytesMessage)
				{
					bMsgReceived = (BytesMessage) message;
					byte[] temp = new byte[MAXBUFSIZE];
					int len = 0;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Message received, read it 
					try 
					{
					     // readBytes returns -1 once the body is exhausted, which ends the loop.
					     // The 1024-byte buffer only limits the chunk size.
					     while ((len = bMsgReceived.readBytes(temp)) > 0)
					     {
					         baos.write(temp,0,len);
					     }
				    } 
					catch (MessageEOFException e) 
				    {
				        ; // Ignore, till all read
				    }
				    if (baos != null)
				    	b = baos.toByteArray();
				    if (baos != null)
					    baos.close();
				    //
				    bData = b;
					// Mark message received success
					if (log.isDebugEnabled())
					{

						if (this.qf.isServerMode())
							log.debug("[S] - getMessage - SUCCESS");
						else if (messageID != null && messageID.equals("ZENDATOR-QUEUE-MAINTENANCE")) 
							log.debug("[S] - getMessage - SUCCESS");
						else
							log.debug("[C] - getMessage - SUCCESS");

					}
					setLastErrorCode(DSIMQERR_OK);
					return bData;
				}
				else if (message instanceof TextMessage)
				{
					tMsgReceived = (TextMessage) message;
					// Mark message received success
					if (log.isDebugEnabled())
					{

						if (this.qf.isServerMode())
							log.debug("[S] - getMessage - SUCCESS");
						else if (messageID != null && messageID.equals("ZENDATOR-QUEUE-MAINTENANCE")) 
							log.debug("[S] - getMessage - SUCCESS");
						else
							log.debug("[C] - getMessage - SUCCESS");

					}					
					setLastErrorCode(DSIMQERR_OK);
					isGetMessageSucess = true;
					// Get the text content
					text = tMsgReceived.getText();
					return text;
				}
			}
        }
        catch (Exception e)
        {
            Throwable t = Util.getRootCause(e);
            if (t == null)
            {
	            stackTrace = Util.stackTrace(e);
	            setLastErrorCode(DSIMQERR_ERROR, e);            	
            }
            else
            {
                if (!(t instanceof InterruptedException || t instanceof InterruptedIOException))
		        {
		            stackTrace = Util.stackTrace(e);
		            setLastErrorCode(DSIMQERR_ERROR, e);               		
                }
            }
        }
		finally
		{	
			// The receiver is closed on every path, including the returns above.
			try
			{
				if (qReceiver != null)
				{
					qReceiver.close();
					qReceiver = null;
				}
			}
			catch (Exception e)
			{
				; // Ignore
			}
		}
		// Return error, so check stack string
		if (!isGetMessageSucess && Util.isValidString(stackTrace))
		{
			qf.logError(log, stackTrace);
			debugProperties();							
		}		
		return null;
	}

	/**
	 * Build the correlation ID used on the message bus
	 * for the passed in message ID.
	 * 
	 * @param messageID
	 * @return String
	 */
	private String createMessageIDFor(String messageID)
	{
		// Non-MQ gives "ID:" plus the ID. MQ gives "ID:" + ID + its first 17 characters, cut to 51
		// and trimmed, so the ID needs at least 17 characters. A 20-character ID gives 3+20+17 =
		// 40, padded with 11 NULs that trim() removes. A 40-character ID gives 60, which is cut to
		// 51.
		StringBuffer sb = new StringBuffer();

		if (!isMQ)
			return "ID:" + messageID;
		
		try
		{
			messageID.getBytes("ISO8859_1");
		}
		catch (UnsupportedEncodingException e)
		{
			messageID.getBytes();
		}
		
		sb.append("ID:");
		sb.append(messageID);
		sb.append(messageID.substring(0, 17));
		sb.setLength(51);
		
		return sb.toString().trim();
	}		
	
	/**
	 * Log the JMS properties and connect string when an error occurs.
	 */
	private void debugProperties()
	{
		// Same sorted dump as the factories, with credentials masked, plus this queue's connect
		// string.
		qf.logError(log, "*****JMS Properties for Error*****");
		SortedSet sortedSet = Collections.synchronizedSortedSet(new TreeSet(_props.keySet()));
		Iterator iterator = sortedSet.iterator();
		String key;
		while (iterator.hasNext())
		{
			key = (String) iterator.next();
			if (key.startsWith("jms.") || key.equals("marshaller.class"))
			{
				String value = _props.getProperty(key);
				qf.logError(log, key + "=<" + (key.endsWith("security.credentials") ? "****" : value) + ">");
			}
		}
			
		qf.logError(log, "connectString=<" + connectString + ">");
		qf.logError(log, "*********************************");
	}	
}
