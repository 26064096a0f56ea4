package com.zendator.messaging;

import com.zendator.messaging.pooled.QFQ;

import java.util.Properties;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Poolable object factory that creates pairs of message queue
 * factories and message queues.
 *
 * @see DSIMessageQueueFactory
 * @see DSIMessageQueue
 */
class QFQPoolableObjectFactory
  extends BasePoolableObjectFactory
{
  //--------------------------------------------------------------------------
  // Constructor
  //--------------------------------------------------------------------------
  
  public QFQPoolableObjectFactory(Properties props, int queueType)
  {
    // props is kept by reference and passed to every queue factory this pool creates.
    _props = props;
    _queueType = queueType;
  }
  
  //--------------------------------------------------------------------------
  // Queue factory methods
  //--------------------------------------------------------------------------

  public Object makeObject() throws Exception
  {
    DSIMessageQueueFactory qFact;
    DSIMessageQueue dsiMsgQ;
    
    // Each pooled object is a new queue factory together with one queue of _queueType made from
    // it.
    qFact = ZendatorMsgUtil.internalGetQueueFactory(_props);
    try
    {
      dsiMsgQ = qFact.createMessageQueue(_queueType);
    }
    catch (Exception e)
    {
      // No pooled object holds the factory, so its connections are closed here.
      qFact.close();
      throw e;
    }

    return new QFQ(qFact, dsiMsgQ);
  }

  public void destroyObject(Object obj) throws Exception
  {
    QFQ qfq;
    
    qfq = (QFQ) obj;
    // The queue is closed before its factory, whose close shuts down the connections the queue may
    // still use.
    try
    {
      qfq.getQueue().close();
    }
    finally
    {
      qfq.getQueueFactory().close();
    }
  }

  //--------------------------------------------------------------------------
  // Variables
  //--------------------------------------------------------------------------
  
  private Properties _props;
  
  private int _queueType;
}
