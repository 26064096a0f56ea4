package com.zendator.messaging;

import com.zendator.util.DataTranslator;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Abstract base class for message queues. Provides free services 
 * that all queues need.
 * This class is not normally extended by the user of the DSI messaging 
 * facility.
 * 
 */
public abstract class DSIAbstractMessageQueue
{
  //-----------------------------------------------------------------------------
  // Message retrieval methods
  //-----------------------------------------------------------------------------

  public byte[] getBinaryMessage(String id, int timeout, int flags) throws InterruptedException
  {
    // Returns the message only when getMessage yields a byte[]. A null from getMessage is passed
    // through without touching the error code, so getLastErrorCode is what tells a timeout from a
    // type mismatch.
    Object message = getMessage(id, timeout, flags);
    byte[] result;
    
    // Check for no data
    
    if (message == null)
    {
      result = null;
    }
    // Check for the expected data type
    
    else if (message instanceof byte[])
    {
      result = (byte[])message;
    }
    else
    {
      // Incorrect type of data
      
      setLastErrorCode(DSIMessageQueue.DSIMQERR_DATATYPEERROR);
      // This is the same null as in the no-data case. Only DSIMQERR_DATATYPEERROR in the error
      // code shows that a message of another type arrived.
      result = null;
    }
    
    return result;
  }

  /**
   * Same rules as getBinaryMessage, but only a String is accepted. A byte[] here gives null and
   * DSIMQERR_DATATYPEERROR.
   */
  public String getTextMessage(String id, int timeout, int flags) throws InterruptedException
  {
    Object message = getMessage(id, timeout, flags);
    String result;

    // Check for no data

    if (message == null)
    {
      result = null;
    }
    // Check for the expected data type

    else if (message instanceof String)
    {
      result = (String)message;
    }
    else
    {
      // Incorrect type of data

      setLastErrorCode(DSIMessageQueue.DSIMQERR_DATATYPEERROR);
      result = null;
    }

    return result;
  }

  /**
   * Method to retrieve a message from the queue. This method must be 
   * implemented by the subclass.
   * 
   * The type of the returned object will depend on the
   * marshaller used to send the message into the queue. 
   * 
   * @param id message id
   * @param timeout maximum time to wait for message
   * @param flags not currently used
   * @return return object, or null on failure
   * @exception InterruptedException the interrupted exception
   * @see com.zendator.messaging.DSIMessageQueueFactory#createMessageQueue
   * @see com.zendator.messaging.DSIMessageQueueFactory#INPUTQUEUE
   * @see #getBinaryMessage
   * @see #getTextMessage
   */
  public abstract Object getMessage(String id, int timeout, int flags) throws InterruptedException;

  //-----------------------------------------------------------------------------
  // Message putting methods
  //-----------------------------------------------------------------------------

  /**
   * Method to put a message into a queue. This method must be implemented by
   * the subclass.
   *
   * @param id message id
   * @param obj message object (may be a byte[], String, or defined object)
   * @see com.zendator.messaging.DSIMessageQueueFactory#createMessageQueue
   * @see com.zendator.messaging.DSIMessageQueueFactory#OUTPUTQUEUE
   * @return status code
   */
  public abstract int putMessage(String id, Object obj);

  //-----------------------------------------------------------------------------
  // Message ID handling methods
  //-----------------------------------------------------------------------------

  /**
   * Returns the message ID. This is not normally used by the user of the 
   * DSI messaging facility. This method is normally used by the subclasses 
   * of DSIAbstractMessageQueue.
   * 
   * @return message ID
   */
  public String getMessageID()
  {
    return _messageID;
  }
  
  /**
   * Sets a message ID.
   * 
   * @param id message id
   */
  protected void setMessageID(String id)
  {
    _messageID = id;
  }

  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  /**
   * The error status that has been saved from the last queue operation.
   * 
   * @return short error status
   */
  public int getLastErrorCode()
  {
    int errorCode;
    
    // Read on the same lock that setLastErrorCode writes under, so a reader on another thread sees
    // the latest stored value.
    synchronized (_errorCodeLock)
    {
      errorCode = _errorCode;
    }
    
    return errorCode;
  }
  
  /**
   * The exception that has been saved from the last queue operation.
   * 
   * @return throwable
   */
  public Throwable getLastException()
  {
    Throwable ex;
    
    synchronized (_errorCodeLock)
    {
      ex = _exception;
    }
    
    return ex;
  }
  
  /**
   * Sets the last error code.
   * 
   * @param errorCode new value
   * @return error code that was passed in
   */
  protected int setLastErrorCode(int errorCode)
  {
    // A null throwable keeps any earlier exception, unless errorCode is DSIMQERR_OK.
    return setLastErrorCode(errorCode, null);
  }
  
  /**
   * Saves the error code and throwable.
   * 
   * @param errorCode new error code
   * @param ex new throwable
   * @return error code passed in
   */
  protected int setLastErrorCode(int errorCode, Throwable ex)
  {
    int errCode;

    synchronized (_errorCodeLock)
    {
      errCode = _errorCode = errorCode;
      // With a null ex, the previously saved exception stays attached to the new code. Only
      // DSIMQERR_OK clears it.
      if( ex != null )
        _exception = ex;
      
      // If error code is not an error, clear any previous exception
      if( _errorCode == DSIMessageQueue.DSIMQERR_OK )
        _exception = null;
    }
    
    return errCode;
  }

  protected boolean isInDebugMode()
  {
    boolean debugMode;
    
    // Synchronize on the class object
    
    synchronized (DSIAbstractMessageQueue.class)
    {
      // dsimessage.debug is read once per queue instance. Later changes to the system property are
      // not seen by that instance.
      if (!_debugModeChecked)
      {
        _debugModeChecked = true;
        _debugMode = DataTranslator.getBooleanForIniString(System.getProperty("dsimessage.debug"),
          false);
      }
      debugMode = _debugMode;
    }
    
    return debugMode;
  }

  protected void handleException(Exception ex)
  {
    // Logging and the stack trace are independent: either, both or neither may happen. _cat is
    // used only when the static initializer loaded log4j.
    if (_isLog4jEnabled)
    {
      // Indicate exception in log file
      _cat.error("Messaging exception", ex);
    }
    
    // Print stack trace
    if (isInDebugMode())
      ex.printStackTrace();
  }

  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  public void setProperty(String key, String value)
  {
    _qProps.put(key, value);
  }
  
  public String getProperty(String key)
  {
    return _qProps.getProperty(key);
  }
  
  public Properties getProperties()
  {
    // Returns the live object, so changes made through it act on this queue's settings.
    return _qProps;
  }
  
  public void setProperties(Properties qProps)
  {
    // Stores a copy, so later edits to the caller's object do not reach this queue. A null
    // argument throws NullPointerException.
    _qProps = (Properties) qProps.clone();
  }
  
  //-----------------------------------------------------------------------------
  // Fields
  //-----------------------------------------------------------------------------

  /**
   * Message ID
   */
  protected String _messageID;
  
  /**
   * The service code of the last message queue operation.
   */
  protected int _errorCode = DSIMessageQueue.DSIMQERR_OK;

  /**
   * The last throwable that occurred in this session.
   */
  protected Throwable _exception;
  
  /**
   * The lock for the error code and the throwable exception
   */
  protected final Object _errorCodeLock = new Object();
  
  /** 
   * Holds properties for this message queue. 
   */
  private Properties _qProps = new Properties();

  /** 
   * Determines if the debug service property has been checked.
   */
  private boolean _debugModeChecked = false;
  
  /** 
   * Whether debugging is enabled.
   */
  private boolean _debugMode = false;
  
  /**
   * Reference to the category to use for logging progress.
   */
  private static Category _cat;
  
  /**
   * Indicates whether Log4j is enabled.
   */
  private static boolean _isLog4jEnabled = true;
  
  /**
   * If the Category lookup fails, _cat stays null and logging is off, instead of class loading
   * failing.
   */
  static
  {
    try
    {
      _cat = Category.getInstance("com.zendator.messaging");
    }
    catch (Throwable t)
    {
      // If log4j fails to be enabled-- this is likely a NoClassDefFoundError--
      // do nothing more. Do not report the error since that is 
      // not possible. Do not throw the exception since this is within
      // the static initializer.
      _isLog4jEnabled = false;
    }
  }
}
