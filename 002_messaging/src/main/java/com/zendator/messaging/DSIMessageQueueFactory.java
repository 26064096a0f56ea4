package com.zendator.messaging;

import java.util.Properties;

/**
 * The interface for the factory object that creates input and
 * output message queues. A factory must be used to create queues
 * since different types of queues may have different ways of
 * connecting to their intended destinations.
 * 
 * @see com.zendator.messaging.DSIMessageQueueFactory#createMessageQueue
 * @see com.zendator.messaging.DSIMessageQueue 
 */
public interface DSIMessageQueueFactory
{
  /**
   * A parameter that indicates that an input queue has been requested.
   *
   * @see #createMessageQueue
   */
  public static final int INPUTQUEUE = 1;

  /**
   * A parameter that indicates that an output queue has been requested.
   *
   * @see #createMessageQueue
   */
  public static final int OUTPUTQUEUE = 2;

  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  /**
   * Initializes the queue factory with a set of configuration properties.  
   * <b>Note:</b> If the same properties are passed to multiple queue factory
   * objects, each queue factory object will behave identically. Each queue
   * factory object will see the same messages in the queue.
   * 
   * @param props configuration properties
   * @exception DSIMsgException message error exception
   * @see com.zendator.messaging.ZendatorMsgUtil#getPropertiesForFile
   */
  public void setProperties(Properties props) throws DSIMsgException;
  
  /**
   * Creates a queue. The type of queue created is determined from
   * the parameter. The queue types are:
   *
   * <ul>
   * <li><b>INPUTQUEUE</b> returns an object suitable for use as
   *   an input message queue.</li>
   * <li><b>OUTPUTQUEUE</b> returns an object suitable for use as
   *   an output message queue.</li>
   * </ul>
   * 
   * The properties supplied at initialization or by way of the 
   * configuration file are used by all queue instances that are created. 
   *
   * @param queueType the type of queue to create
   * @return new message queue
   * @exception DSIMsgException message error exception
   * @see #INPUTQUEUE
   * @see #OUTPUTQUEUE
   * @see com.zendator.messaging.DSIMessageQueue
   */
  public DSIMessageQueue createMessageQueue(int queueType) throws DSIMsgException;

  /**
   * Closes down the queue factory. This will shutdown any connections that
   * the queue factory has established.
   * 
   */
  public void close();

  /**
   * Performs maintenance for the queue factory.
   * 
   * @exception DSIMsgException message error exception
   */
  public void maintain() throws DSIMsgException;

  //-----------------------------------------------------------------------------
  // Server mode methods
  //-----------------------------------------------------------------------------

  /**
   * Sets a flag indicating that the action rule is running in server mode.
   * 
   * @see DSIMessageQueueFactory#isServerMode
   */
  void setServerMode();
  
  /**
   * Query to determined if we're running in server mode or not.
   * 
   * @see #setServerMode()
   * @return true if running in server mode, false otherwise
   */
  boolean isServerMode();
  
  /**
   * Returns the type of queue represented by this class. The
   * name is used in error messages.
   * 
   * @return queue factory type
   */
  String getType();

  //-----------------------------------------------------------------------------
  // Error bit methods
  //-----------------------------------------------------------------------------
  
  /*
   * Suppresses error reporting through logError.
   */
  void setSupressFlag(boolean flag);
  
  /**
   * Writes an error message out to the log file
   */
  void logError(Object logger, String sMsg);
  
}
