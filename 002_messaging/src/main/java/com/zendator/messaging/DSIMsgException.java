package com.zendator.messaging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Base exception class for the DSI Messaging environment.
 * This class holds a return status value, which contains the
 * type of exception that occurred. This class also contains
 * utility methods for manipulating and testing the error code.
 *
 */
public class DSIMsgException 
  extends Exception 
  implements Cloneable, Serializable
{
  //-----------------------------------------------------------------------------
  // Constants
  //-----------------------------------------------------------------------------

  // Add the core error codes
  
  public static final int DSIMSGERR_SUCCESS     = 0x0000;
  /**
   * Codes fall in two blocks: 0x8001 to 0x8003, and 0xC001 upward. The constructor accepts
   * anything from 0 to DSIMSGERR_LAST_CODE, so values between these constants also pass its check.
   */
  public static final int DSIMSGERR_NOTFOUND    = 0x8001;
  public static final int DSIMSGERR_EOF         = 0x8002;
  public static final int DSIMSGERR_MSGNOTFOUND = 0x8003;
  public static final int DSIMSGERR_INVPARM     = 0xC001;
  public static final int DSIMSGERR_MEMORY      = 0xC002;
  public static final int DSIMSGERR_QERR        = 0xC003;
  public static final int DSIMSGERR_IOERR       = 0xC004;
  public static final int DSIMSGERR_INTERNAL    = 0xC005;
  public static final int DSIMSGERR_UNKNOWN     = 0xC006;
  public static final int DSIMSGERR_CLEANUP     = 0xC007;
  public static final int DSIMSGERR_INIT        = 0xC008;
  public static final int DSIMSGERR_INSTANCE    = 0xC009;
  public static final int DSIMSGERR_RULEUNK     = 0xC00A;
  public static final int DSIMSGERR_RULECRASH   = 0xC00B;
  public static final int DSIMSGERR_COMERR      = 0xC00C;

  // Added for the Java side
  
  public static final int DSIMSGERR_NOJAVARULE  = 0xC00D;
  public static final int DSIMSGERR_QCFERROR    = 0xC00E;
  public static final int DSIMSGERR_WRONGQUEUE  = 0xC00F;
  public static final int DSIMSGERR_NOTSUPPORTED = 0xC010;
  public static final int DSIMSGERR_MSGERROR     = 0xC011;
  /**
   * This is the highest code. A new code above it must also be assigned to DSIMSGERR_LAST_CODE, or
   * the constructor replaces it with DSIMSGERR_UNKNOWN.
   */
  public static final int DSIMSGERR_MSGTYPEERROR = 0xC012;
  
  // Used when checking range of incoming error code 
  
  protected static final int DSIMSGERR_LAST_CODE = DSIMSGERR_MSGTYPEERROR; 
  
  /**
   * Heading written before the nested exception's message in getMessage, and before its stack
   * trace in the printStackTrace overloads.
   */
  private static final String NE_MSG = "Nested Exception: ";
  
  //-----------------------------------------------------------------------------
  // Constructors
  //-----------------------------------------------------------------------------

  /**
   * Creates a default exception with the Unknown error code
   */
  public DSIMsgException()
  {
    // The default code is DSIMSGERR_UNKNOWN (0xC006), with no nested exception.
    this(DSIMSGERR_UNKNOWN);
  }

  /**
   * Creates a new exception with the given error code.
   *
   * @param errorCode error code
   */
  public DSIMsgException(int errorCode)
  {
    this(errorCode, null);
  }

  /**
   * Creates a new exception with the given error code.
   *
   * @param errorCode error code
   * @param ne nested exception
   */
  public DSIMsgException(int errorCode, Throwable ne)
  {
    // The nested exception is kept even when errorCode is rejected below.
    _nestedException = ne;
    // The accepted range is 0 to DSIMSGERR_LAST_CODE (0xC012, 49170). For example, -1 or 0xC013 is
    // replaced by DSIMSGERR_UNKNOWN and reported on System.err, while 0xC003 is kept. A bad code
    // never throws.
    if (errorCode >= 0 && errorCode <= DSIMSGERR_LAST_CODE)
      _errorCode = errorCode;
    else
    {
      // The error code is not valid, set it to unknown and indicate the
      // new value in the system log.
      
      _errorCode = DSIMSGERR_UNKNOWN;
      System.err.println("DSIMsgException(): Invalid error code (" + errorCode + ")");
    }
  }

  /**
   * Sets the error code represented by the exception.
   *
   * @param errorCode new error code
   * @return true if new value accepted, false if illegal
   * @see #GetErrorCode
   */
  public boolean SetErrorCode(int errorCode)
  {
    if (errorCode >= 0 && errorCode <= DSIMSGERR_LAST_CODE)
    {
      _errorCode = errorCode;
      return true;
    }
    else
      return false;
  }

  /**
   * Gets the error code from the exception
   *
   * @return error code
   * @see #SetErrorCode
   */
  public int GetErrorCode()
  {
    return _errorCode;
  }

  /**
   * Gets the error code from the exception
   *
   * @return error code
   * @see #SetErrorCode
   */
  public int getErrorCode()
  {
    // Same value as GetErrorCode; both names read _errorCode.
    return _errorCode;
  }

  /**
   * Gets the nested exception for this exception
   *
   * @return nested exception
   */
  public Throwable getNestedException()
  {
    // Set by the constructor, and null when none was given.
    return _nestedException;
  }

  //-----------------------------------------------------------------------------
  // Test methods
  //-----------------------------------------------------------------------------

  /**
   * Tests for success
   *
   * @return true for success
   */
  public boolean IsSuccess()
  {
    return _errorCode == DSIMSGERR_SUCCESS;
  }

  /**
   * Tests for invalid parm
   *
   * @return true for invalid parm
   */
  public boolean IsInvalidParm()
  {
    return _errorCode == DSIMSGERR_INVPARM;
  }

  /**
   * Tests for memory error
   *
   * @return true for memory error
   */
  public boolean IsMemoryError()
  {
    return _errorCode == DSIMSGERR_MEMORY;
  }

  /**
   * Tests for not found
   *
   * @return true for not found
   */
  public boolean IsNotFound()
  {
    return _errorCode == DSIMSGERR_NOTFOUND;
  }

  /**
   * Tests for queue error
   *
   * @return true for queue error
   */
  public boolean IsQueueError()
  {
    return _errorCode == DSIMSGERR_QERR;
  }

  /**
   * Tests for IO error
   *
   * @return true for IO error
   */
  public boolean IsIOError()
  {
    return _errorCode == DSIMSGERR_IOERR;
  }

  /**
   * Tests for EOF error
   *
   * @return true for EOF error
   */
  public boolean IsEOF()
  {
    return _errorCode == DSIMSGERR_EOF;
  }

  /**
   * Tests for Internal error
   *
   * @return true for Internal error
   */
  public boolean IsInternal()
  {
    return _errorCode == DSIMSGERR_INTERNAL;
  }

  /**
   * Tests for Unknown error
   *
   * @return true for Unknown error
   */
  public boolean IsUnknown()
  {
    return _errorCode == DSIMSGERR_UNKNOWN;
  }

  /**
   * Tests for Cleanup error
   *
   * @return true for Cleanup error
   */
  public boolean IsCleanup()
  {
    return _errorCode == DSIMSGERR_CLEANUP;
  }

  /**
   * Tests for Init error
   *
   * @return true for Init error
   */
  public boolean IsInit()
  {
    return _errorCode == DSIMSGERR_INIT;
  }

  /**
   * Tests for Instance error
   *
   * @return true for Instance error
   */
  public boolean IsInstance()
  {
    return _errorCode == DSIMSGERR_INSTANCE;
  }

  /**
   * Tests for Rule unknown error
   *
   * @return true for Rule unknown error
   */
  public boolean IsRuleUnknown()
  {
    return _errorCode == DSIMSGERR_RULEUNK;
  }

  /**
   * Tests for Rule crash error
   *
   * @return true for Rule crash error
   */
  public boolean IsRuleCrash()
  {
    return _errorCode == DSIMSGERR_RULECRASH;
  }

  /**
   * Tests for Com error
   *
   * @return true for Com error
   */
  public boolean IsComErr()
  {
    return _errorCode == DSIMSGERR_COMERR;
  }

  /**
   * Reports success. This is a synonym for SetErrorCode( DSIERR_SUCCESS )
   */
  public void SetSuccess()
  {
    // The Set methods below assign a defined constant directly, so they need no range check.
    _errorCode = DSIMSGERR_SUCCESS;
  }

  /**
   * Reports invalid parm. This is a synonym for SetErrorCode( DSIERR_INVPARM )
   */
  public void SetInvalidParm()
  {
    _errorCode = DSIMSGERR_INVPARM;
  }

  /**
   * Reports a memory error. This is a synonym for SetErrorCode( DSIERR_MEMORY )
   */
  public void SetMemoryError()
  {
    _errorCode = DSIMSGERR_MEMORY;
  }

  /**
   * Reports not found. This is a synonym for SetErrorCode( DSIERR_NOTFOUND )
   */
  public void SetNotFound()
  {
    _errorCode = DSIMSGERR_NOTFOUND;
  }

  /**
   * Reports a queue error. This is a synonym for SetErrorCode( DSIERR_QERR )
   */
  public void SetQueueError()
  {
    _errorCode = DSIMSGERR_QERR;
  }

  /**
   * Reports an IO error. This is a synonym for SetErrorCode( DSIERR_IOERR )
   */
  public void SetIOError()
  {
    _errorCode = DSIMSGERR_IOERR;
  }

  /**
   * Reports end of file. This is a synonym for SetErrorCode( DSIERR_EOF )
   */
  public void SetEOF()
  {
    _errorCode = DSIMSGERR_EOF;
  }

  /**
   * Reports an internal error. This is a synonym for SetErrorCode( DSIERR_INTERNAL )
   */
  public void SetInternal()
  {
    _errorCode = DSIMSGERR_INTERNAL;
  }

  /**
    * Reports an unknown error. This is a synonym for SetErrorCode( DSIERR_UNKNOWN)
    */
  public void SetUnknown()
  {
    _errorCode = DSIMSGERR_UNKNOWN;
  }

  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  /**
   * String representation of the exception
   *
   * @return string representation of the exception
   */
  public String toString()
  {
    // Each code needs its own branch here. A code without one falls through to the last line,
    // which prints the code in decimal.
    if( _errorCode == DSIMSGERR_SUCCESS )
      return "Success";
    else if( _errorCode == DSIMSGERR_INVPARM )
      return "(DSIJ) Invalid parameter";
    else if( _errorCode == DSIMSGERR_MEMORY )
      return "(DSIJ) Memory error";
    else if( _errorCode == DSIMSGERR_NOTFOUND )
      return "(DSIJ) Not found";
    else if( _errorCode == DSIMSGERR_QERR )
      return "(DSIJ) Queue error";
    else if( _errorCode == DSIMSGERR_IOERR )
      return "(DSIJ) IO error";
    else if( _errorCode == DSIMSGERR_EOF )
      return "(DSIJ) End of file";
    else if( _errorCode == DSIMSGERR_INTERNAL )
      return "(DSIJ) Internal Error";
    else if( _errorCode == DSIMSGERR_MSGNOTFOUND )
      return "(DSIJ) Message Not Found";
    else if( _errorCode == DSIMSGERR_CLEANUP )
      return "(DSIJ) Cleanup error";
    else if( _errorCode == DSIMSGERR_INIT )
      return "(DSIJ) Initialization error";
    else if( _errorCode == DSIMSGERR_INSTANCE )
      return "(DSIJ) Instance error";
    else if( _errorCode == DSIMSGERR_RULEUNK )
      return "(DSIJ) Rule unknown error";
    else if( _errorCode == DSIMSGERR_RULECRASH )
      return "(DSIJ) Rule crash error";
    else if( _errorCode == DSIMSGERR_COMERR )
      return "(DSIJ) COM error";
    else if( _errorCode == DSIMSGERR_NOJAVARULE )
      return "(DSIJ) Messaging version cannot be used for Java rules.";
    else if( _errorCode == DSIMSGERR_QCFERROR )
      return "(DSIJ) Messaging error creating Queue Factory object.";
    else if( _errorCode == DSIMSGERR_WRONGQUEUE )
      return "(DSIJ) Wrong queue for this action.";
    else if( _errorCode == DSIMSGERR_NOTSUPPORTED )
      return "(DSIJ) This function not supported by this version of the library.";
    else if( _errorCode == DSIMSGERR_MSGERROR )
        return "(DSIJ) Messaging error.";
    else if( _errorCode == DSIMSGERR_MSGTYPEERROR )
        return "(DSIJ) Message type error.";
    else
      return "DSIMsgException: (" + _errorCode + ") unknown error code";
  }
  
  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  
  /**
   * Creates a nicer representation of the exception for the user.
   * All of the information in this method is in toString. This
   * version of the representation indicates it is a Java exception.
   * 
   * @return friendlier exception message
   * @see #toString
   */
  public String getMessage()
  {
    // Create the representation of this exception

    String msg = "DSI Msg exception, code=" + _errorCode + ", " + toString();
    
    // If there's a nested exception, dig out its message and append it
    // along with a heading indicating what it is
    
    if (_nestedException != null)
       msg += "\n" + NE_MSG + _nestedException.getMessage();
    
    // For DSIMSGERR_QERR this gives "DSI Msg exception, code=49155, (DSIJ) Queue error", since
    // 0xC003 is 49155. A nested exception adds a second line starting with NE_MSG.
    return msg;
  }
  
  // This overrides Throwable's method by the same name. It provides stack trace
  // support for nested exceptions

  public void printStackTrace()
  {
    // Print standard stack trace; Throwable's no-argument form would call the PrintStream
    // override below, which prints the nested trace as well.
    
    super.printStackTrace(System.err);
    
    // If there's a nested exception, dig out its stack trace

    if (_nestedException != null)
    {
        System.err.println(NE_MSG);
        _nestedException.printStackTrace();
    }
  }

  // These methods override Throwable's methods by the same name. They provide 
  // stack trace support for nested exceptions.
  
  public void printStackTrace(PrintWriter serr)
  {
    // Print standard stack trace
    
    super.printStackTrace(serr);
    
    // If there's a nested exception, dig out its stack trace
    
    if (_nestedException != null)
    {
        // The nested trace goes to the same writer right after the outer trace, under the NE_MSG
        // heading.
        serr.println(NE_MSG);
        _nestedException.printStackTrace(serr);
    }
  }
  
  public void printStackTrace(PrintStream serr)
  {
    // Print standard stack trace
    
    super.printStackTrace(serr);
    
    // If there's a nested exception, dig out its stack trace
    
    if (_nestedException != null)
    {
        // As with the PrintWriter form, the nested trace follows the outer one on the same stream.
        serr.println(NE_MSG);
        _nestedException.printStackTrace(serr);
    }
  }
  
  //-----------------------------------------------------------------------------
  // Members
  //-----------------------------------------------------------------------------

  /**
   * Holds the current value of the exception.  
   * @serial
   */
  protected int _errorCode;
  
  /**
   * Holds, if any, the nested exception associated with this exception.
   * @serial
   */
  protected Throwable _nestedException;
}
