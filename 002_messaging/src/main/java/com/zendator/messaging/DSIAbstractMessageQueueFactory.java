package com.zendator.messaging;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Abstract base class for message queue factories. Provides free services 
 * that all message queue factories can use. In order to create custom
 * message queue factories to use with the messaging facility, the 
 * developer can use this class to help develop them.
 * 
 */
public abstract class DSIAbstractMessageQueueFactory
{
  //-----------------------------------------------------------------------------
  // Constructors
  //-----------------------------------------------------------------------------

  /**
   * Default constructor. This constructor is not normally used by the 
   * developer, rather it is called by the subclasses to create one.
   * 
   */
  public DSIAbstractMessageQueueFactory()
  {
  }
  
  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  public void maintain() throws DSIMsgException
  {
  }

  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  protected boolean isInDebugMode()
  {
    boolean debugMode;
    
    // Synchronize on the class object
    
    synchronized (DSIAbstractMessageQueueFactory.class)
    {
      // The property is read once per factory instance and cached. Later changes are not seen.
      if (!_debugModeChecked)
      {
        _debugModeChecked = true;
        String flag = System.getProperty(DEBUG_KEY);
        if (flag != null && flag.length() > 0)
        {
          // Only the first character counts. "Y", "yes" or "y1" enable debug mode, while "true",
          // "1" or an empty value leave it off.
          char ch = flag.charAt(0);
          if (ch == 'y' || ch == 'Y')
            _debugMode = true;
        }
      }
      debugMode = _debugMode;
    }
    
    return debugMode;
  }

  protected void handleException(Exception ex)
  {
    // Log only if log4j loaded, and print the trace only in debug mode. Either, both or neither
    // may happen.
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
  // Server mode methods
  //-----------------------------------------------------------------------------
  
  public void setServerMode()
  {
    // This is a one-way switch; nothing here turns server mode off again.
    bServerMode = true;
  }
  
  public boolean isServerMode()
  {
    return bServerMode;
  }

  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  public abstract String getType();

  //-----------------------------------------------------------------------------
  // Error bit methods
  //-----------------------------------------------------------------------------
  
  public void setSupressFlag(boolean flag)
  {
    bSupressFlag = flag;
  }
  
  public void logError(Object logger, String sMsg)
  {
    // The suppress flag is checked first, so a suppressed call never touches logger. Otherwise
    // logger must be an org.apache.log4j.Logger, or the cast throws ClassCastException.
    if (!bSupressFlag)
      ((Logger) logger).error(sMsg);
  }
  
  //-----------------------------------------------------------------------------
  // Fields
  //-----------------------------------------------------------------------------

  /**
   * Determined if the debug service property has been checked.
   */
  private boolean _debugModeChecked = false;
  
  /**
   * Whether debugging is enabled.
   */
  private boolean _debugMode = false;
  
  /**
   * Flag indicating whether to run in server mode
   */
  private boolean bServerMode = false;
  
  /**
   * When set, errors passed to logError are not reported.
   */
  private boolean bSupressFlag = false;
  
  /**
   * The name of the Log4j category to which we direct all messages.
   */
  static final String LOG4J_CATNAME = "com.zendator.messaging"; 

  /**
   * The name of the system property that enables debug mode.
   */
  static final String DEBUG_KEY = "dsimessage.debug";

  /**
   * Reference to the category to use for logging progress.
   */
  private static Category _cat;
  
  /**
   * Indicates whether Log4j is enabled.
   */
  private static boolean _isLog4jEnabled = true;
  
  static
  {
    try
    {
      // If log4j cannot be loaded, _isLog4jEnabled goes false and handleException skips _cat.
      _cat = Category.getInstance(LOG4J_CATNAME);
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
