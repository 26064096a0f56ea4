package com.zendator.messaging.jms;

import com.zendator.messaging.DSIAbstractMessageQueueFactory;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;

import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;

public abstract class DSIJMSMessageQueueFactory
        extends DSIAbstractMessageQueueFactory
        implements DSIMessageQueueFactory
{
    QueueConnectionFactory qcf;
    QueueConnection		   _conn;
    protected Properties   _props;
    protected Object       _propsLock = new Object();

    public void setProperties (Properties props)
    throws DSIMsgException
    {
        // Stores a copy, so later changes to the caller's Properties do not reach queues created
        // afterwards.
        synchronized (_propsLock)
        {
            _props = (Properties) props.clone ();
        }
    }
   public DSIMessageQueue createMessageQueue(int queueType) throws DSIMsgException {
      return new DSIJMSMessageQueue(queueType, _props, null, this);
   }

    protected DSIMessageQueue createMessageQueue (int queueType, String connect)
    throws DSIMsgException
    {
        return new DSIJMSMessageQueue (queueType, _props, connect, this);
    }

    /**
    * Maintain method for JMS message queues - runs a maintenance get on the input and output queues.
    * 
    * @throws DSIMsgException If a maintenance queue cannot be created
    */
    @Override
    public void maintain ()
    throws DSIMsgException
    {
        maintainQueue ((String) _props.get ("jms.inputqueue.connectstring"));
        maintainQueue ((String) _props.get ("jms.outputqueue.connectstring"));
    }

    private void maintainQueue (String queuename)
    throws DSIMsgException
    {
        DSIMessageQueue qq = null;
        
        // Both the input and output connect strings are opened as type 1 so the maintenance get
        // can run on each.
        qq = createMessageQueue (1, queuename);
        // Maintenance get with the reserved maintenance key
        try 
        {
            // Timeout -1 with a single try. The queue is closed whatever the get does, and an
            // interruption is passed on to the caller's thread.
            qq.getMessage ("ZENDATOR-QUEUE-MAINTENANCE", -1, 1);
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            qq.close ();
        }
    }

    public abstract QueueSession getSession()
    throws Exception;


    public abstract Queue getQueue (String queuename)
    throws Exception;

    public void close()
	{
	}
}
