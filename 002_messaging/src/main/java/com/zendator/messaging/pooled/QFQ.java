/*
 * Pairs a message queue with its factory; the pooled factory borrows these entries from a pool,
 * and DSIPooledMessageQueue forwards its put and get calls to getQueue().
 */
package com.zendator.messaging.pooled;

import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;

public class QFQ {
  private DSIMessageQueueFactory _queueFactory;
  private DSIMessageQueue _queue;

  public QFQ (DSIMessageQueueFactory factory, DSIMessageQueue queue) {
    _queueFactory = factory;
    _queue = queue;
  }

  public DSIMessageQueueFactory getQueueFactory() {
    return _queueFactory;
  }

  /**
   * Set only by the constructor, so a borrowed entry keeps the same queue until it returns to the
   * pool.
   */
  public DSIMessageQueue getQueue() {
    return _queue;
  }

}
