package com.zendator.messaging;

import java.util.Properties;

/**
 * A object that enables the storage and retrieval of objects 
 * from a message queue.
 * 
 * A message queue is an object that captures the 
 * idea of a storage area for data that can be partitioned by 
 * a string id. For example, a message queue could accept a message 
 * with a queue id of "jobinfo" and another with an id of "cr1234". 
 * The job status for a particular job could then be stored in a 
 * message for the id. Some types of queues may accept only one 
 * message with a given id, others may accept more than one.
 *
 * Message queues are created from a factory. Input queues and output 
 * queues have different properties and are created separately.
 * 
 * @see com.zendator.messaging.DSIMessageQueueFactory
 * @see com.zendator.messaging.DSIMessageQueueFactory#INPUTQUEUE
 * @see com.zendator.messaging.DSIMessageQueueFactory#OUTPUTQUEUE
 */
public interface DSIMessageQueue
{
  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------

  public static final int NOWAIT = -1;
  
  //-----------------------------------------------------------------------------
  // Error codes
  //-----------------------------------------------------------------------------
  
  /**
   * Error code indicating no error
   * @see #getLastErrorCode
   */
  public static final int DSIMQERR_OK = 0; 
  
  /**
   * Error code indicating some error occurred
   * @see #getLastErrorCode
   */
  public static final int DSIMQERR_ERROR = 1;

  /**
   * Error code indicating the queue has shutdown
   * @see #getLastErrorCode
   */
  public static final int DSIMQERR_QUEUECLOSED = 2;

  /**
   * Error code indicating no message retrieved 
   * @see #getLastErrorCode
   */
  public static final int DSIMQERR_NOMSGRECEIVED = 3;

  /**
   * Error code indicating the message retrieved has the wrong data type
   * @see #getLastErrorCode
   */
  public static final int DSIMQERR_DATATYPEERROR = 4;
  
  //-----------------------------------------------------------------------------
  // Methods
  //-----------------------------------------------------------------------------
  
  /**
   * Close the queue. This method should be the last method called
   * on a queue object. It shuts down the queue, disconnects it from
   * the underlying queue manager and deletes persistent resources if 
   * appropriate for this type of queue.
   * 
   */
  public void close();

  /**
   * Puts the given object into the queue and associates the
   * given ID with it. If the message queue implementation allows
   * multiple messages with the same ID, they will be placed in the
   * order received. The format of the messages can be anything. The
   * client action rule will need to know what these messages look like
   * for the interaction to work properly.
   *
   * @param msgID ID for the message in the queue
   * @param msg message text
   * @return return code
   * @see #DSIMQERR_OK
   * @see #DSIMQERR_ERROR
   * @see #DSIMQERR_QUEUECLOSED
   * @see #getMessage
   */
  public int putMessage(String msgID, Object msg);
  
  /**
   * Method to retrieve a message from the queue. The client action rule
   * uses this method to read its input messages.
   *
   * @param msgID short name of the form to retrieve data from
   * @param timeout time to wait for a message
   * @param options not used
   * @return byte array for the message retrieved, null if timeout
   */
  public byte[] getBinaryMessage(String msgID, int timeout, int options) throws InterruptedException;

  /**
   * Method to retrieve a message from the queue. The client action rule
   * uses this method to read its input messages.
   *
   * @param msgID short name of the form to retrieve data from
   * @param timeout time to wait for a message
   * @param options not used
   * @return text string for the message retrieved, null if timeout
   */
  public String getTextMessage(String msgID, int timeout, int options) throws InterruptedException;

  /**
   * Method to retrieve a message from the queue. The client action rule
   * uses this method to read its input messages.
   *
   * @param msgID short name of the form to retrieve data from
   * @param timeout time to wait for a message
   * @param options not used
   * @return object for the message retrieved, null if timeout
   */
  public Object getMessage(String msgID, int timeout, int options) throws InterruptedException;

  /**
   * Gets the message id for this session. If there is none
   * then null is returned.
   * 
   * @return message id for this session
   * @see #getBinaryMessage
   * @see #getTextMessage
   */
  public String getMessageID();

  /**
   * The error status that has been saved from the last queue operation.
   * 
   * @return short error status
   */
  public int getLastErrorCode();
  
  /**
   * The Throwable exception that has been saved from the last queue operation.
   * 
   * @return throwable
   */
  public Throwable getLastException();

  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  public void setProperty(String key, String value);
  
  /**
   * Looks up one queue setting stored by setProperty or setProperties. DSIAbstractMessageQueue
   * returns null for a key not present in its properties.
   */
  public String getProperty(String key);
  
  /**
   * In DSIAbstractMessageQueue this is the live property object, not a copy, so edits through it
   * change the queue's settings.
   */
  public Properties getProperties();
  
  /**
   * Replaces the whole set of queue settings. DSIAbstractMessageQueue keeps a clone, so the caller
   * may reuse or change its own object afterwards.
   */
  public void setProperties(Properties qProps);
  
}
