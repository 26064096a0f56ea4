package com.zendator.messaging.pooled;

import com.zendator.messaging.DSIAbstractMessageQueueFactory;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;

import java.util.Properties;

import org.apache.commons.pool.ObjectPool;

public class DSIPooledMessageQueueFactory extends DSIAbstractMessageQueueFactory 
  implements DSIMessageQueueFactory
{
  private ObjectPool _inputPool;
  private ObjectPool _outputPool;

  public DSIPooledMessageQueueFactory(ObjectPool inputPool, ObjectPool outputPool)
  {
    _inputPool = inputPool;
    _outputPool = outputPool;
  }

  /**
   * Set properties for the factory. Does nothing.
   * 
   * @param props       Properties, specific to the type of factory
   * @throws            DSIMsgException
   */
  public void setProperties(Properties props) throws DSIMsgException
  {
  }

  /**
   * Create an instance of the corresponding message queue.
   * 
   * @param type      Type of queue to create. 
   *                  1 for input queue; otherwise output queue.
   * @return          Instance of implemented message queue, or null if none could be borrowed.
   * @throws          DSIMsgException
   */
  @Override
  public DSIMessageQueue createMessageQueue(int type) throws DSIMsgException
  {
    DSIMessageQueue messageQueue = null;
    // Any type other than 1, including 0 or negative values, selects the output pool.
    ObjectPool pool = (type == INPUTQUEUE) ? _inputPool : _outputPool;

    // Use pool
    try {
      // The cast assumes the pool yields QFQ objects; a ClassCastException is caught below like
      // any other failure.
      QFQ entry = (QFQ) pool.borrowObject();
      messageQueue = new DSIPooledMessageQueue(pool, entry);
    } catch (Exception e) {
      // The cause is discarded, so callers must check for null instead of catching
      // DSIMsgException.
      messageQueue = null;
    }

    return messageQueue;
  }

  /**
   * The pools are not closed here; they stay usable for other factories sharing them.
   */
  @Override
  public void close() {
  }

  /**
   * Get the class name for the factory.
   * 
   * @return            Class name for the factory.
   */
  @Override
  public String getType() {
    return DSIPooledMessageQueueFactory.class.getName();
  }
}
