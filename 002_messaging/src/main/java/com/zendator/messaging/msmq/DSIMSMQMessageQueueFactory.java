package com.zendator.messaging.msmq;

import com.zendator.messaging.DSIAbstractMessageQueueFactory;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/** Provides objects that implement the DSIMessageQueue interface. */

public class DSIMSMQMessageQueueFactory
	extends DSIAbstractMessageQueueFactory
	implements DSIMessageQueueFactory {

	// ----------------------- Instance Variables ----------------------

	/** Properties object. This contains the properties contained in
	    properties files and default values. */
	protected Properties _props;

	/**
	 * Used for synchronization when loading
	 */
	protected final Object _propsLock = new Object();

	/** The name of the logger. */
	public static String MSMQ_DEBUG = "msmq.debug";

	// Logging variables
	private static Logger log = Logger.getLogger(MSMQ_DEBUG);

	// token mapping
	protected Map _table = Collections.synchronizedMap(new HashMap());
	
	// ------------------------- Public Methods --------------------------

	/** Loads the defaults for all MSMQPlugin properties. */
	public void setProperties(Properties props) throws DSIMsgException {

		/* Copy properties. */
		synchronized (_propsLock) {
			_props = (Properties) props.clone();
		}

		/* Reset msmq properties. */
		_props.setProperty("msmq.server.name", _props.getProperty("msmq.server.name", "localhost"));
		// Queue names always get a value, so queues built from these properties never read a null
		// name.
		_props.setProperty("msmq.inputqueue.name", _props.getProperty("msmq.inputqueue.name", "UNDEFINED_INPUT_QUEUE"));
		_props.setProperty("msmq.outputqueue.name", _props.getProperty("msmq.outputqueue.name", "UNDEFINED_OUTPUT_QUEUE"));


		if (log.isDebugEnabled()) {

			log.debug("********MSMQ properties**************");
			// Sort the properties by name.
			SortedSet sortedSet = Collections.synchronizedSortedSet(new TreeSet(_props.keySet()));
			for (Iterator it = sortedSet.iterator(); it.hasNext();) {

				String propName = (String) it.next();
				/** Prints all msmq and marshaller properties. */
				if (propName.startsWith("msmq.") || propName.equals("marshaller.class")) {
					String propValue = _props.getProperty(propName);
					log.debug(propName + "=<" + propValue + ">");
				}
			}
			log.debug("***************************************\n");
		}
	}

	/**
	 * Gets a message queue.
	 *
	 * @param queueType type of queue: Invocation or Response
	 *
	 * @return DSIMessageQueue object
	 * @exception DSIMsgException
	 * @see DSIMessageQueue
	 */
	public DSIMessageQueue createMessageQueue(int queueType) throws DSIMsgException {

		if (log.isDebugEnabled())
			log.debug("createMessageQueue - (" + String.valueOf(queueType) + ")");

		// setProperties must be called first; with a null _props the constructor fails with
		// DSIMsgException.
		return new DSIMSMQMessageQueue(queueType, _props, this);
	}

	/** Called by the container to allow the object to close itself. */
	public void close() {
	}

	/**
	 * Shared by every queue this factory creates, which is why _table is a synchronized map; it
	 * maps caller keys to message IDs in client mode.
	 */
	Map getTable() {
		
		return _table;
	    
	}

    @Override
    public String getType() {
    	return DSIMSMQMessageQueueFactory.class.getName();
    }    	
}
