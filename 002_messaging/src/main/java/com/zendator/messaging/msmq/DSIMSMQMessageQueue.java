package com.zendator.messaging.msmq;

import com.zendator.messaging.DSIAbstractMessageQueue;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;
import com.zendator.util.DataCrypt;
import com.zendator.util.DataTranslator;
import com.zendator.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Microsoft Messaging Queue component that receives or sends messages
 * to or from a server.
 */

public class DSIMSMQMessageQueue
    extends DSIAbstractMessageQueue
    implements DSIMessageQueue {
		
	/** Success return value. */
	private static final long MQ_OK = 0L;
	/** Send message. */
	private static final int MQ_SEND_ACCESS = 1;
	/** Receive message. */
	private static final int MQ_RECEIVE_ACCESS = 2;
	/** Maximum number of bytes in a message. */
	private static final long MQ_MESSAGE_SIZE_LIMIT = 4000000L;
	
	/** Message default timeout ( 30 seconds ). */
	private static final int MQ_DEFAULT_TIMEOUT = 30000;

	/** Message default expiry ( 30 min = 1800 seconds ). */
	private static final int MQ_DEFAULT_EXPIRY = 30 * 60 * 1000; 

	/** Errors and Warnings codes */
	private static final long MQ_ERROR = 0xC00E0001L; 
	private static final long MQ_ERROR_PROPERTY = 0xC00E0002L; 
	private static final long MQ_ERROR_QUEUE_NOT_FOUND = 0xC00E0003L; 
	private static final long MQ_ERROR_QUEUE_EXISTS = 0xC00E0005L; 
	private static final long MQ_ERROR_INVALID_PARAMETER = 0xC00E0006L; 
	private static final long MQ_ERROR_INVALID_HANDLE = 0xC00E0007L; 
	private static final long MQ_ERROR_OPERATION_CANCELLED = 0xC00E0008L; 
	private static final long MQ_ERROR_SHARING_VIOLATION = 0xC00E0009L; 
	private static final long MQ_ERROR_SERVICE_NOT_AVAILABLE = 0xC00E000BL; 
	private static final long MQ_ERROR_MACHINE_NOT_FOUND = 0xC00E000DL; 
	private static final long MQ_ERROR_ILLEGAL_SORT = 0xC00E0010L; 
	private static final long MQ_ERROR_ILLEGAL_USER = 0xC00E0011L; 
	private static final long MQ_ERROR_NO_DS = 0xC00E0013L; 
	private static final long MQ_ERROR_ILLEGAL_QUEUE_PATHNAME = 0xC00E0014L; 
	private static final long MQ_ERROR_ILLEGAL_PROPERTY_VALUE = 0xC00E0018L; 
	private static final long MQ_ERROR_ILLEGAL_PROPERTY_VT = 0xC00E0019L; 
	private static final long MQ_ERROR_BUFFER_OVERFLOW = 0xC00E001AL; 
	private static final long MQ_ERROR_IO_TIMEOUT = 0xC00E001BL; 
	private static final long MQ_ERROR_ILLEGAL_CURSOR_ACTION = 0xC00E001CL; 
	private static final long MQ_ERROR_MESSAGE_ALREADY_RECEIVED = 0xC00E001DL; 
	private static final long MQ_ERROR_ILLEGAL_FORMATNAME = 0xC00E001EL; 
	private static final long MQ_ERROR_FORMATNAME_BUFFER_TOO_SMALL = 0xC00E001FL; 
	private static final long MQ_ERROR_UNSUPPORTED_FORMATNAME_OPERATION = 0xC00E0020L; 
	private static final long MQ_ERROR_ILLEGAL_SECURITY_DESCRIPTOR = 0xC00E0021L; 
	private static final long MQ_ERROR_SENDERID_BUFFER_TOO_SMALL = 0xC00E0022L; 
	private static final long MQ_ERROR_SECURITY_DESCRIPTOR_TOO_SMALL = 0xC00E0023L; 
	private static final long MQ_ERROR_CANNOT_IMPERSONATE_CLIENT = 0xC00E0024L; 
	private static final long MQ_ERROR_ACCESS_DENIED = 0xC00E0025L; 
	private static final long MQ_ERROR_PRIVILEGE_NOT_HELD = 0xC00E0026L; 
	private static final long MQ_ERROR_INSUFFICIENT_RESOURCES = 0xC00E0027L; 
	private static final long MQ_ERROR_USER_BUFFER_TOO_SMALL = 0xC00E0028L; 
	private static final long MQ_ERROR_MESSAGE_STORAGE_FAILED = 0xC00E002AL; 
	private static final long MQ_ERROR_SENDER_CERT_BUFFER_TOO_SMALL = 0xC00E002BL; 
	private static final long MQ_ERROR_INVALID_CERTIFICATE = 0xC00E002CL; 
	private static final long MQ_ERROR_CORRUPTED_INTERNAL_CERTIFICATE = 0xC00E002DL; 
	private static final long MQ_ERROR_NO_INTERNAL_USER_CERT = 0xC00E002FL; 
	private static final long MQ_ERROR_CORRUPTED_SECURITY_DATA = 0xC00E0030L; 
	private static final long MQ_ERROR_CORRUPTED_PERSONAL_CERT_STORE = 0xC00E0031L; 
	private static final long MQ_ERROR_COMPUTER_DOES_NOT_SUPPORT_ENCRYPTION = 0xC00E0033L; 
	private static final long MQ_ERROR_BAD_SECURITY_CONTEXT = 0xC00E0035L; 
	private static final long MQ_ERROR_COULD_NOT_GET_USER_SID = 0xC00E0036L; 
	private static final long MQ_ERROR_COULD_NOT_GET_ACCOUNT_INFO = 0xC00E0037L; 
	private static final long MQ_ERROR_ILLEGAL_MQCOLUMNS = 0xC00E0038L; 
	private static final long MQ_ERROR_ILLEGAL_PROPID = 0xC00E0039L; 
	private static final long MQ_ERROR_ILLEGAL_RELATION = 0xC00E003AL; 
	private static final long MQ_ERROR_ILLEGAL_PROPERTY_SIZE = 0xC00E003BL; 
	private static final long MQ_ERROR_ILLEGAL_RESTRICTION_PROPID = 0xC00E003CL; 
	private static final long MQ_ERROR_ILLEGAL_MQQUEUEPROPS = 0xC00E003DL; 
	private static final long MQ_ERROR_PROPERTY_NOTALLOWED = 0xC00E003EL; 
	private static final long MQ_ERROR_INSUFFICIENT_PROPERTIES = 0xC00E003FL; 
	private static final long MQ_ERROR_MACHINE_EXISTS = 0xC00E0040L; 
	private static final long MQ_ERROR_ILLEGAL_MQQMPROPS = 0xC00E0041L; 
	private static final long MQ_ERROR_DS_IS_FULL = 0xC00E0042L; 
	private static final long MQ_ERROR_DS_ERROR = 0xC00E0043L; 
	private static final long MQ_ERROR_INVALID_OWNER = 0xC00E0044L; 
	private static final long MQ_ERROR_UNSUPPORTED_ACCESS_MODE = 0xC00E0045L; 
	private static final long MQ_ERROR_RESULT_BUFFER_TOO_SMALL = 0xC00E0046L; 
	private static final long MQ_ERROR_DELETE_CN_IN_USE = 0xC00E0048L; 
	private static final long MQ_ERROR_NO_RESPONSE_FROM_OBJECT_SERVER = 0xC00E0049L; 
	private static final long MQ_ERROR_OBJECT_SERVER_NOT_AVAILABLE = 0xC00E004AL; 
	private static final long MQ_ERROR_QUEUE_NOT_AVAILABLE = 0xC00E004BL; 
	private static final long MQ_ERROR_DTC_CONNECT = 0xC00E004CL; 
	private static final long MQ_ERROR_TRANSACTION_IMPORT = 0xC00E004EL; 
	private static final long MQ_ERROR_TRANSACTION_USAGE = 0xC00E0050L; 
	private static final long MQ_ERROR_TRANSACTION_SEQUENCE = 0xC00E0051L; 
	private static final long MQ_ERROR_MISSING_CONNECTOR_TYPE = 0xC00E0055L; 
	private static final long MQ_ERROR_STALE_HANDLE = 0xC00E0056L; 
	private static final long MQ_ERROR_TRANSACTION_ENLIST = 0xC00E0058L; 
	private static final long MQ_ERROR_QUEUE_DELETED = 0xC00E005AL; 
	private static final long MQ_ERROR_ILLEGAL_CONTEXT = 0xC00E005BL; 
	private static final long MQ_ERROR_ILLEGAL_SORT_PROPID = 0xC00E005CL; 
	private static final long MQ_ERROR_LABEL_TOO_LONG = 0xC00E005DL; 
	private static final long MQ_ERROR_LABEL_BUFFER_TOO_SMALL = 0xC00E005EL; 
	private static final long MQ_ERROR_MQIS_SERVER_EMPTY = 0xC00E005FL; 
	private static final long MQ_ERROR_MQIS_READONLY_MODE = 0xC00E0060L; 
	private static final long MQ_ERROR_SYMM_KEY_BUFFER_TOO_SMALL = 0xC00E0061L; 
	private static final long MQ_ERROR_SIGNATURE_BUFFER_TOO_SMALL = 0xC00E0062L; 
	private static final long MQ_ERROR_PROV_NAME_BUFFER_TOO_SMALL = 0xC00E0063L; 
	private static final long MQ_ERROR_ILLEGAL_OPERATION = 0xC00E0064L; 
	private static final long MQ_ERROR_WRITE_NOT_ALLOWED = 0xC00E0065L; 
	private static final long MQ_ERROR_WKS_CANT_SERVE_CLIENT = 0xC00E0066L; 
	private static final long MQ_ERROR_DEPEND_WKS_LICENSE_OVERFLOW = 0xC00E0067L; 
	private static final long MQ_ERROR_REMOTE_MACHINE_NOT_AVAILABLE = 0xC00E0069L; 

	
	/** Property key for the correlation ID. */
	private static final String CORRELATION_ID = "MSMQ_CORRELATION_ID";

	/** MSMQ machine name to which to connect. */
	private String _serverName;
	
	/** Queue name. */
	private String _queueName;
	
	/** Message timeout in milliseconds. */
	private int _timeOut;
	
	/** Message expiry in milliseconds. */
	private int _expiry;
	
	/** Invocation queue type (input or output). */
	protected int queueType;

	/** MSMQueue properties. */
	protected Properties props;

	/** Reference to the Factory. */
	private DSIMSMQMessageQueueFactory qf;

	// Logging variables
	private static Logger log = Logger.getLogger(DSIMSMQMessageQueueFactory.MSMQ_DEBUG);

	/** The underlying MSMQ queue. */
	private MSMQQueue _queue = null;

	// ------------------------- Constructors -------------------------	

	/**
	 * Constructor for the DSIMSMQMessageQueue object.
	 * 
	 * @param queueType type of queue: Invocation or Response
	 * @param props properties
	 * @param qf reference to the Factory
	 * @exception DSIMsgException
	 */
	public DSIMSMQMessageQueue(int queueType, Properties props, DSIMSMQMessageQueueFactory qf) throws DSIMsgException {

		try {
			this.queueType = queueType;
			// Cloned so later changes to the caller's properties do not affect this queue.
			this.props = (Properties) props.clone();
			this.qf = qf;

			// Read settings for messaging queue from ini file.
			readProperties();

			// Initialize MSMQ message queue.
			init();
			
	
		}
		catch (Exception e) {
			qf.logError(log, Util.stackTrace(e));
			setLastErrorCode(DSIMQERR_ERROR, e);
			// Any failure during setup, including a null props, is reported as DSIMsgException
			// DSIMSGERR_QERR.
			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, e);
		}
	}

	// ------------------------- Protected Methods -------------------------	
	/**
	 * reads the properties and sets the class instance variables.
	 */
	private void readProperties() throws Exception {
		
		try{
         
		
			_serverName = Util.getStringForIniString(props.getProperty("msmq.server.name"), "localhost");
            
            // Type 1 reads the input queue name and type 2 the output queue name; any other type
            // leaves the name null.
            if(queueType == DSIMessageQueueFactory.INPUTQUEUE)           
            	_queueName    = props.getProperty("msmq.inputqueue.name");
            else if(queueType == DSIMessageQueueFactory.OUTPUTQUEUE)               
            	_queueName    = props.getProperty("msmq.outputqueue.name");

			// Timeout and expiry are in milliseconds; MQ_DEFAULT_TIMEOUT and MQ_DEFAULT_EXPIRY
			// apply when the setting is absent.
			_timeOut = DataTranslator.getIntForIniString(props.getProperty("msmq.timeout"), MQ_DEFAULT_TIMEOUT);
			_expiry = DataTranslator.getIntForIniString(props.getProperty("msmq.expiry"), MQ_DEFAULT_EXPIRY);
			
		}catch(Exception e){
			qf.logError(log, Util.stackTrace(e));
			setLastErrorCode(DSIMQERR_ERROR, e);
			throw e;
		}
    }

	/**
	 * Initialization. Input queues are opened for receiving,
	 * output queues for sending.
	 * 
	 * @exception DSIMsgException
	 */
	private void init() throws DSIMsgException {
				
		if (log.isDebugEnabled()) {
			log.debug("init()");
		}

		if(queueType == DSIMessageQueueFactory.INPUTQUEUE) {
		
			_queue = new MSMQQueue(_serverName, _queueName, MQ_RECEIVE_ACCESS);
	
		} else if(queueType == DSIMessageQueueFactory.OUTPUTQUEUE) {

			_queue = new MSMQQueue(_serverName, _queueName, MQ_SEND_ACCESS);
		}
		
		// Only queue types 1 and 2 create a queue, so any other type fails here, as does a queue
		// that reports itself invalid.
		if(_queue==null || _queue.isValid() == false ) {

			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, new Exception("Unable to initialize input queue."));
		}
			
		// Any result other than MQ_OK is a failure; the queue's own error message becomes the
		// exception text.
		long qOut = _queue.open();
		
		if (qOut != MQ_OK ) {

			throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, new Exception(_queue.getErrorMessage()));
		}
		
	}
	

	/**
	 * Close the queue.
	 */
	public void close() {
		
		if (log.isDebugEnabled()) {
			log.debug("close()");
		}
	
		if (_queue != null) {
			try {
				// Close _queue.
				_queue.close();
			} catch (Exception e) {
				/* Ignore */
			}
			// Clearing the reference makes the next putMessage or getMessage reopen the queue
			// through init.
			_queue = null;
		}
	}

	public int putMessage(String key, byte[] msg) {
		return putMessage(key, (Object) msg);
	}

	public int putMessage(String key, String msg) {
		return putMessage(key, (Object) msg);
	}

	/**
	 * Put the message in the queue.
	 * Messages larger than MQ_MESSAGE_SIZE_LIMIT are rejected.
	 * 
	 * @param key A Unique ID.
	 * @param msg the message, a String or byte[]
	 * @return the error code
	 */
	@Override
	public int putMessage(String key, Object msg) {

	 	final String ME = "putMessage():  ";

		int maxPuts = 3;
		long rc = MQ_OK; 
		String errorMsg = "";
		String tag = qf.isServerMode()?"[S] - putMessage - ":"[C] - putMessage - ";
		int retval = setLastErrorCode(DSIMQERR_ERROR);		

		try {
			
			String correlationID = null;
			
			
			String message = null;
			
			// Check to make sure the size & object of the message is valid.
			if(isValidMessage(msg)  ==  false) {
				errorMsg = ME + "Invalid Message size.";				
				qf.logError(log, errorMsg);
				retval = setLastErrorCode(DSIMQERR_DATATYPEERROR, new Exception(errorMsg));
				return retval;
			}			
			
			if(msg instanceof byte[]) {
				try {
					// ISO-8859-1 maps each byte to exactly one char, so the message keeps its
					// length and the original bytes can be recovered.
					message = new String((byte[])msg, "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					qf.logError(log, Util.stackTrace(e));
					retval = setLastErrorCode(DSIMQERR_DATATYPEERROR, e);	
					return retval;
				}
			}else if(msg instanceof String) {
				message = (String) msg;
			}else{
				errorMsg = ME + "Invalid Message data type.";				
				qf.logError(log, errorMsg);
				retval = setLastErrorCode(DSIMQERR_DATATYPEERROR, new Exception(errorMsg));
				return retval;
			}
			
			// Server mode replies with the correlation ID stored from the
			// received request.  Client mode sends without a correlation ID
			// and maps the caller's key to the new message ID afterwards.
			
			if (qf.isServerMode()) {				
				// Server mode replies to the request last received by getMessage on this object,
				// which stores the encrypted message ID under CORRELATION_ID; without a prior
				// receive there is no stored ID.
				correlationID = DataCrypt.decryptString(getProperty(CORRELATION_ID));

				if (log.isDebugEnabled()) {
					log.debug("[S] - putMessage().");
				}

			}
			else {
				if (log.isDebugEnabled()) {
					log.debug("[C] - putMessage().");
				}
			}		
						
			// Convert timeout from milliseconds to seconds.
			long timeOutToSend = (long) (_timeOut / 1000);
					
			// Convert expiry from milliseconds to seconds.
			long expiryToSend = (long) (_expiry / 1000);
			
			// putMessage into message queue.
			while(maxPuts-- > 0) {
											
				try {
					
					// Make sure MSMQ is valid before 
					// each try.
					if(_queue  ==  null ||    
	                   _queue.isValid()  ==  false) {
						
						// A failed reopen is swallowed so the remaining attempts still run; if the
						// queue is still unusable, that attempt ends in the catch below.
						try{
							init();					
						}catch(DSIMsgException emt) {
							//ignore and try again.
						}
					}							

					rc = _queue.putMessage(correlationID, message, timeOutToSend, expiryToSend);
					
					if (rc != MQ_OK) {						
										
						errorMsg = tag + _queue.getErrorMessage();
						retval = setLastErrorCode(DSIMQERR_ERROR, new Exception(errorMsg));
						// Only handle-type errors close the queue; other failures retry on the
						// same handle.
						internalClose(rc);
						continue;					
					}
					
					// Get message id after sending the message to queue 
					// because message ID is assigned by queuing system.
					correlationID = _queue.getMsgID();
						
					if (qf.isServerMode() == false) {						

                                           // Client mode only: the caller's key is mapped to the
                                           // new message ID so getMessage can find the reply by
                                           // that key. Without a valid key, no mapping is stored.
                                           if (Util.isValidString(key))
                                            {
                                              // Map the caller's key to the message ID of the request.
                                              qf.getTable().put(key, correlationID);
                                            }


						if(log.isDebugEnabled()) {
							log.debug(tag + "Correlation ID=<" + correlationID + ">.");
							log.debug(tag + "SUCCESS.");								
						}
					}else{
						if(log.isDebugEnabled()) {
							log.debug("[S] - putMessage() - Correlation ID=<" + correlationID  + ">.");
							log.debug(tag + "SUCCESS.");								
						}
					}

					// The queuing system's message ID replaces the caller's key and is published
					// through setMessageID.
					key = correlationID;						
									
					// after success return correlationID
					setMessageID(key);

					//Success!!
					retval = setLastErrorCode(DSIMQERR_OK);
					return retval;
				}catch(Exception e) {
					
					// Records the trace for logging but leaves retval at the last error code set.
					errorMsg = Util.stackTrace(e);													
				}
			}
		}catch(Exception e){
			errorMsg = Util.stackTrace(e);													
			retval = setLastErrorCode(DSIMQERR_ERROR, e);	
		}

		// Only failures reach here with a message; they log the stack trace or error text,
		// followed by the connection settings.
		if(Util.isValidString(errorMsg)) {
			qf.logError(log, errorMsg);		
			debugProperties();
		}

		return retval;
	}
	
	/**
	 * Gets the message specified by the correlation ID.
	 * In client mode the correlation ID mapped to the key is
	 * used to receive the message.  In server mode the next
	 * message in the queue is received.
	 * 
	 * @param key A Unique ID.
	 * @return The message as an Object
	 * @exception InterruptedException
	 */
	@Override
	public Object getMessage(String key, int timeOut, int maxGets) throws InterruptedException {
		
		final String ME = "getMessage():  ";
		
		int maxAttempt = maxGets;
		String message = null; 
		long errorCode = 0; 
		boolean byCorrelation = false;
		// The caller's key, whose mapping is removed once its reply is read.
		String mappedKey = key;
		// Clears the ID of any earlier message so a failed call leaves none behind.
		setMessageID(null);
		
		String tag = qf.isServerMode()?"[S] - getMessage - ":"[C] - getMessage - ";
		String errorMsg = "";
		// Code 3 stands unless a receive succeeds or an error replaces it.
		setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
		
		// If Property is null, set as a default value.
		if(maxGets < 1) {
			//Set to default.
			maxAttempt = 3;	
		}
		
		if (qf.isServerMode() == false) {
					
				// Does a correlation ID for this message exists.
				Object key_id = qf.getTable().get(key);
				
				if (key_id != null) {
					key = (String)key_id;
				}
				
				// Use the correlation ID as key to get the message.
				byCorrelation = true; 

		} 
		else {
				
			// Receive the next message in the queue.
			key = null;
		}
				
		// Timeout passed to each receive call.
		int timeOutToReceive = 1000;
		
		// Each attempt polls for up to timeOut ms in one-second receives, then sleeps 50 ms. For
		// example, timeOut 5000 and maxGets 2 wait about 10 s in all. A receive can run up to one
		// second past endTime.
		while(maxAttempt-- > 0) {
			
			long endTime = System.currentTimeMillis() + timeOut;

		   while ( System.currentTimeMillis( ) < endTime ) {					
	
				try {
	
					// Make sure MSMQ is valid before 
					// each try.
					if(_queue  ==  null || 
	                   _queue.isValid()  ==  false) {
					
						try{
							init();					
						}catch(DSIMsgException emt) {
							//ignore and try again.
						}
					}
					
					
					// With byCorrelation true (client mode) the receive matches the key as a correlation
					// ID. With a null key (server mode) it takes the next message.
					message = _queue.getMessage(key, timeOutToReceive, byCorrelation);					
					
					if (message == null) {
					
						// If a error occurs, check errorCode for valid error code.
						errorCode = _queue.getErrorCode();
						
						if(errorCode != MQ_OK) {
						
							// A timeout is not logged as an error; it only sets code 3.
							if(errorCode == MQ_ERROR_IO_TIMEOUT)
								setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
 							else {
 								
								errorMsg = tag + _queue.getErrorMessage();
								setLastErrorCode(DSIMQERR_ERROR, new Exception(errorMsg));
								
							}
						}											
						// Handle-type errors close the queue so the next pass reopens it; timeouts
						// keep it open.
						internalClose(errorCode);					
						continue;				
					}					
	
					if (qf.isServerMode()) {
	
						// Obtain the message ID.
						String msgID = _queue.getMsgID();
		
						// Set MSMQ_CORRELATION_ID.
						setProperty(CORRELATION_ID, DataCrypt.encryptString(msgID));
					
						if(log.isDebugEnabled()) {
							log.debug(tag + "Correlation ID=<" + msgID  + ">.");
							log.debug(tag + "SUCCESS.");								
						}
					}else{
	                     
						if(log.isDebugEnabled()) {
							log.debug(tag + "Correlation ID=<" + key  + ">.");
							log.debug(tag + "SUCCESS.");								
						}

						// The mapping is removed once the reply is read, so each key is used for
						// one reply only.
						qf.getTable().remove(mappedKey);
					}
	
					//Success!!
					return message;
					
				}catch(Exception e) {
					
					errorMsg = Util.stackTrace(e);	
					setLastErrorCode(DSIMQERR_ERROR, e);
				}
				
				
			}
			           
			Thread.sleep( 50 );    // Wait a short time before trying again...
            
		
		}		
		
		// Only return timeout error for serverside.
		if(qf.isServerMode() == true) {
			
			// If a error occurs, check errorCode for valids error code.
			if(errorCode == MQ_ERROR_IO_TIMEOUT
				|| errorCode == MQ_ERROR_MESSAGE_ALREADY_RECEIVED
				|| errorCode == MQ_OK) {

				// No message was received; report a timeout instead of an error.
				setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
	 			
				return message;
			}
		}
		
		if(Util.isValidString(errorMsg)) {
			qf.logError(log, errorMsg);
			debugProperties();
		}
				
		return null;
	}

	/**
	 * determine if the message object is valid.
	 * Currently, the message size can not be larger 
	 * than MQ_MESSAGE_SIZE_LIMIT and have to be a String or byte[].
	 */
	private boolean isValidMessage(Object message) {		
		
		// String length counts chars while byte[] length counts bytes; both are capped at
		// 4,000,000. Any other type is rejected.
		if(message instanceof String) {
			return ((String)message).length() <= MQ_MESSAGE_SIZE_LIMIT;
		}else if(message instanceof byte[]) {
			return ((byte[])message).length <= MQ_MESSAGE_SIZE_LIMIT;		
		}
		return false;
	}		
	
	/**
	 * debug properties (no encryted info).
	 */
	private void debugProperties() {
		
		qf.logError(log, "*****MSMQ Properties for Error*****");
		qf.logError(log, "server name=<" + _serverName + ">");		
		qf.logError(log, "queue name=<" + _queueName + ">");		
		qf.logError(log, "timeout=<" + String.valueOf(_timeOut) + ">");
		qf.logError(log, "expiry=<" + String.valueOf(_expiry) + ">");	
		qf.logError(log, "*********************************");
		
	}
	
	/**
	 * close MSMQueue if error occurred below.
	 *
	 * @param rc error code.
	 */
	private void internalClose(long rc) {
					
		// Closes only on errors that suggest the handle or its state is unusable; other codes
		// leave the queue open.
		if(rc == MQ_ERROR_ILLEGAL_CURSOR_ACTION ||
		   rc == MQ_ERROR_INVALID_PARAMETER ||
		   rc == MQ_ERROR_INVALID_HANDLE ||
		   rc == MQ_ERROR_SHARING_VIOLATION ||
		   rc == MQ_ERROR_ILLEGAL_PROPERTY_VALUE ||
		   rc == MQ_ERROR_ILLEGAL_PROPERTY_VT ||
		   rc == MQ_ERROR_BUFFER_OVERFLOW ||
		   rc == MQ_ERROR_ILLEGAL_CURSOR_ACTION ||
		   rc == MQ_ERROR_STALE_HANDLE ||
		   rc == MQ_ERROR_ILLEGAL_OPERATION)         
		{
			close();
		}				
	}							   
}
