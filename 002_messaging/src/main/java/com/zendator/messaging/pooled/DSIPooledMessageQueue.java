package com.zendator.messaging.pooled;

import com.zendator.messaging.DSIAbstractMessageQueue;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMsgException;

import org.apache.commons.pool.ObjectPool;

/**
 * Message queue that delegates to a queue borrowed from an object pool.
 */
public class DSIPooledMessageQueue extends DSIAbstractMessageQueue
  implements DSIMessageQueue
{
  private ObjectPool _pool;
  private QFQ _entry;

/**
 * Constructor
 * 
 * @param pool    Queue pool
 * @param entry   Queue entry
 */
  public DSIPooledMessageQueue(ObjectPool pool, QFQ entry)
  {
    _pool = pool;
    _entry = entry;
  }
 
/**
 * Close queue, returning the entry to the pool
 */
  public void close()
  {
    // Any exception from the pool is recorded rather than thrown, so close never fails to the
    // caller.
    try
    {
      if (_entry != null)
      {
        _pool.returnObject(_entry);
      }
    }
    catch(Exception e)
    {
      setLastErrorCode(DSIMsgException.DSIMSGERR_QERR, e);
    }
    // Cleared even when returning fails, so a second close never hands the same entry back to the
    // pool twice, and every later call reports error 2.
    _entry = null;
  }

/**
 * Put a message in the queue.
 * 
 * @param  strMsgType  Message type.
 * @param  objMessage  Actual message.
 * @return int         Result code.
 */
  public int putMessage(String strMsgType, Object objMessage)
  {
    if (_entry != null)
    {
      int returnCode = _entry.getQueue().putMessage(strMsgType, objMessage);
      // The underlying queue's code and exception are copied only on a nonzero result, so a
      // success leaves the earlier error state unchanged.
      if (returnCode != 0)
        setLastErrorCode(_entry.getQueue().getLastErrorCode(), _entry.getQueue().getLastException());
      return returnCode;
    }
    else
      return setLastErrorCode(DSIMQERR_QUEUECLOSED); 
  }

/**
 * Get next binary message.
 * 
 * @param  strMsgType  Type of message to retrieve.
 * @param  intTimeOut  Timeout value for the request to wait for a message.
 * @param  TimeOutAction  Action for the system to take when <intTimeOut> is reached.
 * @return byte[]      Binary data 
 */
  public byte[] getBinaryMessage(String strMsgType, int intTimeOut, int TimeOutAction) 
    throws InterruptedException
  {
    if (_entry != null)
    {
      byte [] bytReturnBinaryData = _entry.getQueue().getBinaryMessage(strMsgType, 
          intTimeOut, TimeOutAction);
      // Failure is judged by the underlying queue's last error code, not by the returned data; the
      // data is returned either way.
      if (_entry.getQueue().getLastErrorCode() != DSIMQERR_OK)
          setLastErrorCode(_entry.getQueue().getLastErrorCode(), _entry.getQueue().getLastException());
        return bytReturnBinaryData;
    }
    else
    {
      // Error 2 is the result for any call after close or with no entry.
      setLastErrorCode(DSIMQERR_QUEUECLOSED);
      return null;
    }
  }

/**
 * Get next text message.
 * 
 * @param  strMsgType  Type of message to retrieve.
 * @param  intTimeOut  Timeout value for the request to wait for a message.
 * @param  TimeOutAction  Action for the system to take when <intTimeOut> is reached.
 * @return String      Text data 
 */
  public String getTextMessage(String strMsgType, int intTimeOut, int TimeOutAction) 
    throws InterruptedException
  {
    if (_entry != null)
    {
      String strReturnTextData = _entry.getQueue().getTextMessage(strMsgType, 
          intTimeOut, TimeOutAction);
      if (_entry.getQueue().getLastErrorCode() != DSIMQERR_OK)
          setLastErrorCode(_entry.getQueue().getLastErrorCode(), _entry.getQueue().getLastException());
        return strReturnTextData;
    }
    else
    {
      setLastErrorCode(DSIMQERR_QUEUECLOSED);
      return null;
    }
  }

/**
 * Get next message.
 * 
 * @param  strMsgType  Type of message to retrieve.
 * @param  intTimeOut  Timeout value for the request to wait for a message.
 * @param  TimeOutAction  Action for the system to take when <intTimeOut> is reached.
 * @return Object      Message data 
 */
  public Object getMessage(String strMsgType, int intTimeOut, int TimeOutAction) 
    throws InterruptedException
  {
    if (_entry != null)
    {
      Object objReturnObjectData = _entry.getQueue().getMessage(strMsgType, 
          intTimeOut, TimeOutAction);
      if (_entry.getQueue().getLastErrorCode() != DSIMQERR_OK)
          setLastErrorCode(_entry.getQueue().getLastErrorCode(), _entry.getQueue().getLastException());
        return objReturnObjectData;
    }
    else
    {
      setLastErrorCode(DSIMQERR_QUEUECLOSED);
      return null;
    }
  }

/**
 * Get the message ID from the underlying queue
 * 
 * @return messageID    ID of the queue message
 */
  public String getMessageID() {
    // Must be called before close; unlike the other methods, a missing entry is not checked here.
    return _entry.getQueue().getMessageID();
  }

}
