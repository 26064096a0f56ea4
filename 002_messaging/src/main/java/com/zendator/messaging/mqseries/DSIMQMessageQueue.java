package com.zendator.messaging.mqseries;

import com.zendator.messaging.DSIAbstractMessageQueue;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;
import com.zendator.util.DataTranslator;
import com.zendator.util.Decoder;
import com.zendator.util.Encoder;
import com.zendator.util.Util;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A queue opened either for input (type 1) or for output (type 2) on an MQ queue manager. It
 * reconnects itself after connection errors, and in server mode it keeps the request's reply-to
 * details and correlation ID for the reply.
 */
public class DSIMQMessageQueue
	extends
	DSIAbstractMessageQueue
	implements
	DSIMessageQueue
{
	private static final	int		DEFAULT_EXPIRY           = 1800;
	private static final	int		DEFAULT_INPUT_BUFFER_SIZE = 131072;
	private static final	String	UTFFORMAT                = "dc_UTF  ";
	private static final	String	REPLY_TO_QM              = "CTLBLOCK.REPLYTOQUEUEMANAGER";
	private static final	String	REPLY_TO_Q               = "CTLBLOCK.REPLYTOQUEUE";
	private static final	String	CORRELATION_ID           = "CORRELATION_ID";

	private					DSIMQMessageQueueFactory qf;
	private					MQQueueManager	_queueManager;
	private					MQQueue			_queue;
	private					String			_replyQ;
	private					String			_qName;
	private					String			_qManagerName;
	private					boolean			bOverrideReplyQM;
	private					String			_ccdtUrlLocation;
	private					URL				ccdtURL;
	private					int				_expiry;
	private					int				_inputBufferSize = DEFAULT_INPUT_BUFFER_SIZE;
	private					boolean			user_close	= false;

	protected				int				queueType;
	protected				Properties		props;
	private static			Logger			log = Logger.getLogger("mqseries.debug");

	/**
	 *
	 * The constructor
	 *
	 * @param		queueType MQ Queue Type
	 * @param		properties MQ Properties
	 * @param		correlationId not used
	 * @param		qf the owning queue factory
	 *
	 * @exception	DSIMsgException
	 */

	public DSIMQMessageQueue(
		int queueType,
		Properties properties,
		String correlationId,
		DSIMQMessageQueueFactory qf)
		throws
		DSIMsgException
	{
		try
		{
			/* queuetype determines if we're putting or getting */
			this.queueType = queueType;
			// The properties are copied, so later changes to the caller's object do not reach this
			// queue.
			this.props     = (Properties) properties.clone();
			this.qf        = qf;

			init();
		}
		catch (Exception ioex)
		{
			qf.logError(log, Util.stackTrace(ioex));
			setLastErrorCode(DSIMQERR_ERROR, ioex);

			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, ioex);
		}
	}

	/**
	 *
	 * The constructor
	 *
	 * @param		queueType MQ Queue Type
	 * @param		properties MQ Properties
	 * @param		qf the owning queue factory
	 *
	 * @exception	DSIMsgException
	 */

	public DSIMQMessageQueue(
		int queueType,
		Properties properties,
		DSIMQMessageQueueFactory qf)
		throws
		DSIMsgException
	{
		try
		{
			/* queuetype determines if we're putting or getting */
			this.queueType = queueType;
			this.props     = (Properties) properties.clone();
			this.qf        = qf;

			init();
		}
		catch (Exception ioex)
		{
			qf.logError(log, Util.stackTrace(ioex));
			setLastErrorCode(DSIMQERR_ERROR, ioex);

			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, ioex);
		}
	}

	private void init()
		throws
		DSIMsgException
	{
		try
		{
			String		queueName = null;
			int			accessOptions = 0;
			int			qExpiry;

			if( queueType == DSIMessageQueueFactory.INPUTQUEUE )
			{
				queueName = props.getProperty( "mq.inputqueue.name" );
				_qName = queueName;
				accessOptions = 1;		// MQOO_INPUT_AS_Q_DEF

				_inputBufferSize = DataTranslator.getIntForIniString( props.getProperty( "mq.inputqueue.starting.buffer.size" ), DEFAULT_INPUT_BUFFER_SIZE );
			}
			else if( queueType == DSIMessageQueueFactory.OUTPUTQUEUE )
			{
				queueName = props.getProperty( "mq.outputqueue.name" );
				_qName = queueName;
				accessOptions = 16;		// MQOO_OUTPUT

				/* expiry is configured in seconds, MQ wants tenths of a second */
				qExpiry = DataTranslator.getIntForIniString( props.getProperty( "mq.outputqueue.expiry" ), DEFAULT_EXPIRY );
				// Expiry is scaled only when positive, so 1800 seconds becomes 18000 tenths, while
				// zero or a negative value such as -1 is passed to MQ unchanged.
				_expiry = (( qExpiry <= 0 ) ? qExpiry : qExpiry * 10 );
			}

			/* attempt to get CCDT location value */
			_ccdtUrlLocation = props.getProperty( "mq.ccdt.url" );
			// A CCDT URL is built only when mq.ccdt.url holds non-blank text. Otherwise the plain
			// queue manager constructor is used.
			if( _ccdtUrlLocation != null )
			{
				_ccdtUrlLocation = _ccdtUrlLocation.trim();
				if( _ccdtUrlLocation.length() > 0 )
				{
					ccdtURL = new URL( _ccdtUrlLocation );
				}
			}

			/* Get queue manager from properties */
			_qManagerName = props.getProperty( "mq.queue.manager" );
			if( _qManagerName != null )
			{
				_qManagerName = _qManagerName.trim();
			}

			if( ccdtURL != null )
			{
				_queueManager = new MQQueueManager( _qManagerName, qf.getProperties(), ccdtURL );
			}
			else
			{
				_queueManager = new MQQueueManager(_qManagerName, qf.getProperties());
			}

            // In server mode an output queue is never opened and _queue stays null, so every put
            // in that mode must go through _queueManager.put with the reply-to names.
            if ((qf.isServerMode()) && (queueType == DSIMessageQueueFactory.OUTPUTQUEUE))
            {
                // server-mode puts go straight through the queue manager to the reply-to queue
            }
            else
            {
                _queue = _queueManager.accessQueue(queueName, accessOptions, null, null, null);
            }

            // This is kept as the server-mode fallback reply queue when a request names none.
            _replyQ = props.getProperty( "mq.outputqueue.name" );
            bOverrideReplyQM = DataTranslator.getBooleanForIniString( props.getProperty( "mq.override.reply.qm" ), false );
        }
		catch (Exception e)
		{
			qf.logError(log, Util.stackTrace(e));
			debugProperties();
			setLastErrorCode(DSIMQERR_ERROR, e);
			// A queue manager connected before the failure is disconnected.
			internal_close();

			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, e);
		}
	}

	/**
	 * Unlike close(), this does not set user_close, so the retry loops can still reconnect through
	 * init().
	 */
	private void internal_close()
	{
		// _queue is null for server-mode output queues. The exception from close() is swallowed,
		// and both handles are cleared anyway.
		try			 { _queue.close();			}  catch (Exception e) {}
					   _queue			= null;
		try			 { if(_queueManager!=null)
							_queueManager.disconnect();}  catch (Exception e) {}
					   _queueManager	= null;
	}

	public void close()
	{
		// This is set before the handles go, so retry loops running at that point see it and skip
		// reconnecting.
		user_close			= true;

		try			 { _queue.close();			}  catch (Exception e) {}
					   _queue			= null;
		try			 { if(_queueManager!=null)
							_queueManager.disconnect();}  catch (Exception e) {}
					   _queueManager	= null;
	}

	public int putMessage( String messageID, byte[] msgContents )
	{
		return putMessage( messageID, (Object) msgContents );
	}

	public int putMessage( String messageID, String msgContents )
	{
		return putMessage( messageID, (Object) msgContents );
	}

	/**
	 *
	 * Puts a message to an open MQ queue.
	 *
	 * @param		messageID the message ID to use, or null/empty to let MQ generate one
	 * @param		msgContents a String or a byte array
	 *
	 * @return		the resulting status code
	 *
	 */

	@Override
	public int putMessage( String messageID, Object msgContents )
	{
		String		errMessage = null;
		int			numtries = 3;
		// Status starts as a failure, so any path out of the loop other than the success return
		// reports an error.
		int			status = setLastErrorCode(DSIMQERR_ERROR);

		try
		{
			// Build the message.
			MQMessage message = new MQMessage();

			/* in server mode, reuse the correlation ID saved (base64 encoded) by
			 * getMessage() as both the message ID and the correlation ID.
			 */
			if( qf.isServerMode() )
			{
				String encodeString;

				encodeString		= getProperty(CORRELATION_ID);
				// The saved ID is base64 text, so it is turned into bytes with ISO-8859-1 before
				// decoding. The same bytes then serve as both message and correlation ID.
				message.correlationId = Decoder.decode(encodeString.getBytes("8859_1"), "base64");
				message.messageId    = message.correlationId;

				if(log.isDebugEnabled())
				{
					log.debug("[S] - putMessage - messageID=<" + messageID + ">");
					log.debug("[S] - putMessage - message.messageId=<" + new String(message.messageId) + ">");
					log.debug("[S] - putMessage - message.correlationId=<" + new String(message.correlationId) + ">");
				}
			}
			else if( messageID != null )
			{
				/* set the message id and correlation id provided by the client */
				message.messageId	 = createMessageIDBytesFor(messageID);
				message.correlationId = message.messageId;

				if(log.isDebugEnabled())
				{
					log.debug("[C] - putMessage - messageID=<" + messageID + ">");
					log.debug("[C] - putMessage - message.messageId=<" + new String(message.messageId) + ">");
					log.debug("[C] - putMessage - message.correlationId=<" + new String(message.correlationId) + ">");
				}
			}

			message.expiry		  = _expiry;
			message.putDateTime   = new GregorianCalendar();


			if (msgContents instanceof String)
			{
				//set the format property of the message appropriately
				message.format    = "MQSTR   ";

				message.writeString((String) msgContents);
			}
			else
			{
				message.write((byte []) msgContents);
			}

			// Set put options.
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = 4;		// MQPMO_NO_SYNCPOINT

			// An empty ID is treated like null, so MQ is asked to generate the message ID.
			if ( ( messageID == null ) || ( messageID.length() == 0 ) )
			{
				/* tell MQ we need a new message id if the user did not
				 * provide one
				 */
				pmo.options |= 0x40;	// MQPMO_NEW_MSG_ID
			}

			// At most three attempts are made. Only connection or handle errors and unexpected
			// exceptions lead to another attempt, and those reconnect first.
			for( ; numtries-->0;)
			{
				try
				{
					/* check the user_close variable */
					if( ( _queue == null ) && !qf.isServerMode() )
					{
						/* check to see if this connection was closed by user */
						if (user_close)
						{
							// The flag is cleared, so only the first put after close() reports
							// status 2.
							user_close = false;
							return setLastErrorCode( DSIMQERR_QUEUECLOSED );
						}
					}

					if (qf.isServerMode())
					{
						String replyToQueueManagerName;
						String replyToQueueName;
						String tmpStr;

						tmpStr = getProperty(REPLY_TO_QM);
						if( tmpStr == null )
						{
							tmpStr = "";
						}

						// An empty queue manager name leaves MQ to resolve the target queue
						// itself.
						replyToQueueManagerName = tmpStr.trim();

						tmpStr = getProperty(REPLY_TO_Q);
						if( tmpStr == null )
						{
							// When no reply-to queue was saved, the reply goes to this queue's own
							// name, which here is mq.outputqueue.name.
							tmpStr = _qName;
						}

						replyToQueueName        = tmpStr.trim();

						if(log.isDebugEnabled())
						{
							log.debug("[S] - putMessage - replyToQueueManagerName=<" + replyToQueueManagerName + "> replyToQueueName=<" + replyToQueueName + ">");
						}

						_queueManager.put(replyToQueueName, replyToQueueManagerName, message, pmo, null);

						if(log.isDebugEnabled())
						{
							log.debug("[S] - putMessage - SUCCESS");
						}
					}
					else
					{
						message.replyToQueueName = props.getProperty( "mq.inputqueue.name" );
						_queue.put(message, pmo);

						/* in client mode, record the message ID (generated by MQ if none was given) */
						if( ( messageID == null ) || ( messageID.length() == 0 ) )
						{
							// Decoding as ISO-8859-1 maps each byte to one char, so a 24-byte
							// generated ID becomes 24 chars and createMessageIDBytesFor turns it
							// back into the same bytes.
							messageID = new String(message.messageId, "ISO8859_1");

							if(log.isDebugEnabled())
							{
								log.debug("[C] - putMessage - message bus generated message.messageId=<" + messageID + ">.");
							}
						}

						setMessageID(messageID);

						if(log.isDebugEnabled())
						{
							log.debug("[C] - putMessage - SUCCESS");
						}
					}

					return setLastErrorCode( DSIMQERR_OK );
				}
				catch (MQException mqe)
				{
					errMessage = Util.stackTrace(mqe);

					// A data length error is final. It returns status 4 without a reconnect,
					// because the same message would fail again.
					if (mqe.reasonCode == 2010)		// MQRC_DATA_LENGTH_ERROR
					{
						status = setLastErrorCode( DSIMQERR_DATATYPEERROR, mqe );
						break;
					}
					else
					{
						status = setLastErrorCode( DSIMQERR_ERROR, mqe );

						/* connection/handle errors: reconnect and retry */
						if ( ( mqe.reasonCode == 2018 ) ||
							 ( mqe.reasonCode == 2019 ) ||
							 ( mqe.reasonCode == 2009 ) ||
							 ( mqe.reasonCode == 2195 ) )
						{
							if (!user_close)
							{
								if(log.isDebugEnabled())
								{
									if (qf.isServerMode())
									{
										log.debug("[S] - putMessage - resetting connection handles.");
									}
									else
									{
										log.debug("[C] - putMessage - resetting connection handles.");
									}
								}

								internal_close();
								// A failed reconnect is ignored here. The next attempt fails again
								// and uses up a try, or the loop ends with status 1.
								try			 { init();			}  catch (DSIMsgException e) {}
							}
						}
						else
						{
							break;
						}
					}
				}
				catch( Exception e )
				{
					errMessage = Util.stackTrace(e);
					status = setLastErrorCode( DSIMQERR_ERROR, e );

					if (!user_close)
					{
						if(log.isDebugEnabled())
						{
							if (qf.isServerMode())
							{
								log.debug("[S] - putMessage - resetting connection handles.");
							}
							else
							{
								log.debug("[C] - putMessage - resetting connection handles.");
							}
						}

						internal_close();

						try
						{
							init();
						}
						catch (DSIMsgException irex)
						{
							/* if an error occurs, it's okay */
						}
					}
				}
			}
		}
		catch (Exception mqe)
		{
			errMessage = Util.stackTrace(mqe);
			status = setLastErrorCode( DSIMQERR_ERROR, mqe );
		}

		// Only the last error of the whole call is logged, once, after all retries.
		if (Util.isValidString(errMessage))
		{
			qf.logError(log, errMessage);
			debugProperties();
		}

		return status;
	}

	/**
	 *
	 * Gets a message from an open MQ queue.
	 *
	 * @param	messageID The message ID whose correlation ID to match, or null/empty
	 *          to get the next message.
	 *
	 * @param	wait The number of milliseconds that the caller will wait
	 *          for a message; -1 means do not wait.
	 *
	 * @param	maxTries The number of times you should try to get a message from
	 *          a queue (awaiting a message to arrive) before giving up.
	 *
	 * @return	The message as a String or a byte array, or null if none was read.
	 *
	 * @exception	InterruptedException
	 *
	 */

	@Override
	public Object getMessage( String messageID, int wait, int maxTries )
		throws
		InterruptedException
	{
		String		method	= "getMesage():  ";
		boolean 	gotMsg	= false;
		String		errMessage 	= null;
		MQMessage message 	= null;

		// Clearing the ID and setting status 3 first means every failure path returns null with no
		// ID left from an earlier call.
		this.setMessageID(null);
		setLastErrorCode(DSIMQERR_NOMSGRECEIVED);

		message = new MQMessage();

		try
		{
			message.setVersion(1);
		}
		catch (MQException mqex)
		{
			qf.logError(log, Util.stackTrace(mqex));
		}

		message.encoding     = 273;
		message.characterSet = 0;

		// The maintenance ID and an empty ID get no correlation match, so the next message on the
		// queue is taken.
		if (messageID != null && messageID.length() > 0 && !messageID.equals("ZENDATOR-QUEUE-MAINTENANCE"))
		{
			/* set the correlation ID in the client so the message can be
		 	 * retrieved properly from the queue.
		     */
			message.correlationId = createMessageIDBytesFor(messageID);

			if(log.isDebugEnabled())
			{
				log.debug("[C] - getMessage - messageID=<" + messageID + ">");
				log.debug("[C] - getMessage - message.correlationId=<" + new String(message.correlationId) + ">");
			}
		}

		try
		{
			// The buffer starts at mq.inputqueue.starting.buffer.size, or 131072 bytes. A failure
			// to resize is only logged.
			message.resizeBuffer(_inputBufferSize);
		}
		catch (IOException ioe)
		{
			qf.logError(log, Util.stackTrace(ioe));
		}

		// Set retrieval options.
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options |= 4;		// MQGMO_NO_SYNCPOINT

		// Wait for a message up to the given wait time.
		if ( wait == -1)
		{
			gmo.options |= 0;	// MQGMO_NO_WAIT
		}
		else
		{
			gmo.options |= 1;	// MQGMO_WAIT
			// The wait is in milliseconds, and -1 above means no wait at all.
			gmo.waitInterval = wait;
		}

		// Get the message.
		for ( ; maxTries-->0 ; )
		{
			try
			{
				/* check the user_close variable */
				if ((_queue != null) || !user_close)
				{
					/* put a small sleep before getting the message */
					try { Thread.sleep(1); } catch (InterruptedException hex) {}

					_queue.get(message, gmo);

					setLastErrorCode(DSIMQERR_OK);
					gotMsg = true;

					if (qf.isServerMode())
					{
						String replyToQueueManagerName;
						String replyToQueueName;

						replyToQueueManagerName  = message.replyToQueueManagerName.trim();
						if( replyToQueueManagerName != null && replyToQueueManagerName.length() > 0 )
						{
							// A reply-to queue manager of "*" is stored as empty, so the reply put
							// leaves MQ to resolve it.
							if( replyToQueueManagerName.equals( "*" ) )
							{
								replyToQueueManagerName = "";
							}

							// With mq.override.reply.qm set, the queue manager named in the
							// request is not saved, and replies use no queue manager name.
							if( ! bOverrideReplyQM )
							{
								setProperty(REPLY_TO_QM, replyToQueueManagerName);
							}
						}
						else
						{
							// No queue manager named: the one of an earlier request is not kept.
							setProperty(REPLY_TO_QM, "");
						}

						// A blank reply-to queue in the request falls back to mq.outputqueue.name.
						replyToQueueName = ((message.replyToQueueName.trim()).length() > 0) ? message.replyToQueueName.trim(): _replyQ;
						if( replyToQueueName != null && replyToQueueName.length() > 0 )
						{
							setProperty(REPLY_TO_Q, replyToQueueName);
						}

						/* base 64 encode the correlation ID, or the message ID if the
						 * correlation ID is blank, and keep it for the reply
						 */

						setProperty(CORRELATION_ID,
						            ((new String(message.correlationId)).trim()).length() > 0 ?
						            new String(Encoder.encode(message.correlationId, "base64")) :
						            new String(Encoder.encode(message.messageId, "base64")));

						if(log.isDebugEnabled())
						{
							log.debug("[S] - getMessage - message.messageId=<" + new String(message.messageId) + ">");
							log.debug("[S] - getMessage - message.correlationId=<" + new String(message.correlationId) + ">");
						}
					}

					break;
				}
				else
				{
					qf.logError(log, method + "The queue is closed.");

					setLastErrorCode(DSIMQERR_QUEUECLOSED);
					user_close = false;
					return null;
				}
			}
			catch (MQException mqe)
			{
				if (mqe.reasonCode == 2033)		// MQRC_NO_MSG_AVAILABLE
				{
					setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
				}
				else if (mqe.reasonCode == 2080)	// MQRC_TRUNCATED_MSG_FAILED
				{
					setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
					// A truncated get does not use up one of maxTries, so it is retried with no
					// count limit.
					maxTries++;
					continue;
				}
				else if ( ( mqe.reasonCode == 2018 ) ||
						  ( mqe.reasonCode == 2019 ) ||
						  ( mqe.reasonCode == 2009 ) ||
						  ( mqe.reasonCode == 2195 ) )
				{
					errMessage = Util.stackTrace(mqe);
					setLastErrorCode(DSIMQERR_ERROR, mqe);

					if (!user_close)
					{
						if(log.isDebugEnabled())
						{
							if (qf.isServerMode())
							{
								log.debug("[S] - getMessage - resetting connection handles.");
							}
							else
							{
								if ( (messageID != null) && (messageID.equals("ZENDATOR-QUEUE-MAINTENANCE")) )
								{
									log.debug("[S] - getMessage - resetting connection handles.");
								}
								else
								{
									log.debug("[C] - getMessage - resetting connection handles.");
								}
							}
						}

						internal_close();
						try			 { init();			}  catch (DSIMsgException e) {}
					}
				}
				else
				{
					errMessage = Util.stackTrace(mqe);
					setLastErrorCode(DSIMQERR_ERROR, mqe);
					break;
				}

				// No message arrived this time, so the loop goes on to the next try.
				gotMsg=false;
			}
			catch (Exception mqe)
			{
				errMessage = Util.stackTrace(mqe);
				setLastErrorCode(DSIMQERR_ERROR, mqe);
				break;
			}
		}

		if( gotMsg )
		{
			try
			{
				// The stored ID is the caller's messageID, not the ID of the message that was
				// read.
				setMessageID(messageID);

				if(log.isDebugEnabled())
				{
					if (qf.isServerMode())
					{
						log.debug("[S] - getMessage - SUCCESS.");
					}
					else
					{
						if ( (messageID != null) && (messageID.equals("ZENDATOR-QUEUE-MAINTENANCE")) )
						{
							log.debug("[S] - getMessage - SUCCESS.");
						}
						else
						{
							log.debug("[C] - getMessage - SUCCESS.");
						}
					}
				}

				// Only messages in MQSTR format are returned as a String, decoded one byte per
				// char. All other messages are returned as raw bytes.
				if( (message.format != null) && message.format.equals("MQSTR   ") )
				{
					byte [] byteResp = new byte [message.getMessageLength()];
					message.readFully (byteResp);
					return new String (byteResp,"8859_1");
				}
				else
				{
					byte [] byteResp = new byte [message.getMessageLength()];
					message.readFully (byteResp);
					return byteResp;
				}
			}
			catch (Exception mqe)
			{
				errMessage = Util.stackTrace(mqe);
				setLastErrorCode(DSIMQERR_ERROR, mqe);
			}
		}

		if(Util.isValidString(errMessage))
		{
			qf.logError(log, errMessage);
			debugProperties();
		}

		return null;
	}

	private byte[] createMessageIDBytesFor(String messageID)
	{
		byte[] b = null;

		try
		{
			b = createMessageIDFor(messageID).getBytes("8859_1");
		}
		catch (UnsupportedEncodingException uee)
		{
		  /* should never happen */
			setLastErrorCode(DSIMQERR_ERROR, uee);
			qf.logError(log, Util.stackTrace(uee));
		}

		return b;
	}

	/* MQ message and correlation IDs hold at most 24 bytes */
	private String createMessageIDFor(String messageID)
	{
		// Only the first 24 chars are kept, so a 30-char ID keeps chars 0 to 23. Encoding as
		// 8859_1 then gives one byte per char, which is 24 bytes at most.
		if (messageID.length() > 24)
		{
			return messageID.substring(0,24);
		}
		else
		{
			return messageID;
		}
	}

	private void debugProperties()
	{
		/* display the MQ properties to the error log */
		Hashtable mqProps = qf.getProperties();

		qf.logError(log, "*****MQ Properties for Error*****");
		// The port entry is read as an Integer, while host and channel are read as Strings.
		qf.logError(log, "host=<" + ( (mqProps != null) && mqProps.containsKey("hostname") ?
		                              (String) mqProps.get("hostname") : "" ) + ">");
		qf.logError(log, "port=<" + ( (mqProps != null) && mqProps.containsKey("port") ?
		                              String.valueOf( ( (Integer) mqProps.get("port")).intValue()) : "" ) + ">");
		qf.logError(log, "channel=<" + ( (mqProps != null) && mqProps.containsKey("channel") ?
		                              (String) mqProps.get("channel") : "" ) + ">");
		qf.logError(log, "queue manager=<" + _qManagerName + ">");
		qf.logError(log, "queue=<" + _qName + ">");
		qf.logError(log, "ccdt=<" + _ccdtUrlLocation + ">");
		qf.logError(log, "*********************************");
	}
}
