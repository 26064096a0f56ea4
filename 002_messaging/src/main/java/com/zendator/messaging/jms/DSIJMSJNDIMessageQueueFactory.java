package com.zendator.messaging.jms;

import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMsgException;
import com.zendator.util.Util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * A JMS JNDI MQ Message Queue Factory implementation
 */
public class DSIJMSJNDIMessageQueueFactory extends DSIJMSMessageQueueFactory
{
	private QueueConnectionFactory 	_qcf;
	private QueueSession 			_qSession;
	private InitialContext 			_ctx;
	/**
	 * Environment handed to every InitialContext. It is filled by setProperties, which must run
	 * before any lookup.
	 */
	private Hashtable 				env;
	private String 					_qcfName;  
	private static Logger 			log = Logger.getLogger("jms.debug");

	public DSIJMSJNDIMessageQueueFactory()
	{
		// JNDI finds provider factory classes and jndi.properties through the thread context class
		// loader. The setting below stays on the constructing thread after the constructor
		// returns.
		super();
		
		// Make sure we're all using our class loader.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
	}	
	/**
	 * Initialize from the passed in properties and validate the given
	 * properties.
	 * 
	 * @param props
	 * 
	 * @exception DSIMsgException
	 */
	public void setProperties(Properties props) throws DSIMsgException
	{
		super.setProperties(props);
		// Initialize all the propoerties
		try
		{
			// Initialize the JNDI env variable from the props
			Properties shortProperties = new Properties();
			if (log.isDebugEnabled())
				log.debug("*****JMS JNDI Properties*****");
			// Keys are sorted so the dump is in a stable order. The loop runs even with debug off,
			// because it also collects the jms.env. entries.
			SortedSet sortedSet = Collections.synchronizedSortedSet(new TreeSet(props.keySet()));
			Iterator iterator = sortedSet.iterator();
			String key;
			while (iterator.hasNext())
			{
				key = (String) iterator.next();
				if (key.startsWith("jms.") || key.equals("marshaller.class"))
				{
					String value = props.getProperty(key);
					if (log.isDebugEnabled())
						log.debug(key + "=<" + (key.endsWith("security.credentials") ? "****" : value) + ">");
					// Strips the 8-character prefix "jms.env.", so "jms.env.java.naming.referral"
					// becomes "java.naming.referral".
					if (key.startsWith("jms.env."))
						shortProperties.put(key.substring(8),value);
				}
			}
			if (log.isDebugEnabled())
				log.debug("*****************************");
			// The explicit jms.* settings are stored first. They win over a jms.env. entry for the
			// same JNDI key, which the loop below skips.
			env = new Hashtable();
			String icf = props.getProperty("jms.initial.context.factory");
			if (icf != null)
				env.put(Context.INITIAL_CONTEXT_FACTORY,icf);
			String providerURL = props.getProperty("jms.provider.URL");
			if (providerURL != null)
				env.put(Context.PROVIDER_URL, providerURL);
			// Add security principal and security credentials
			String principal = props.getProperty("jms.security.principal");
			if (principal != null)
				env.put(Context.SECURITY_PRINCIPAL, principal);
			String credentials = props.getProperty("jms.security.credentials");
			if (credentials != null)
				env.put(Context.SECURITY_CREDENTIALS, credentials);
			// Add addition environment
			Enumeration enumeration = shortProperties.propertyNames();
			String value;
			while (enumeration.hasMoreElements())
			{
				key = (String) enumeration.nextElement();
				
				// Check it was not previously stored
				if (key.equals("java.naming.factory.initial") && icf != null)
					continue;
				if (key.equals("java.naming.provider.url") && providerURL != null)
					continue;
				if (key.equals("java.naming.security.principal") && principal != null)
					continue;
				if (key.equals("java.naming.security.credentials") && credentials != null)
					continue;
				value = shortProperties.getProperty(key);
				if (value != null)
				{
					// Add to environment
					if (log.isDebugEnabled())
						log.debug("Adding Additional environment property <" + key + "> value = <"
							+ (key.endsWith("security.credentials") ? "****" : value) + ">");
					env.put(key, value);
				}
			}
			// jms.qcf.name is not checked here; it is first used when the connection is created.
			_qcfName = props.getProperty("jms.qcf.name"); 
		}
		catch (Exception e)
		{
			logError(log, Util.stackTrace(e));
			// Any failure while reading the properties is reported with this single code.
			throw new DSIMsgException(DSIMsgException.DSIMSGERR_MSGERROR);
		}
	}

	/**
	 * Creat a message queue of the passed in type.
	 * 
	 * @param  queueType The type of queue
	 * @return DSIMessageQueue
	 * 
	 * @exception DSIMsgException
	 */
	public DSIMessageQueue createMessageQueue(int queueType)
	throws DSIMsgException
	{
		return new DSIJMSMessageQueue(queueType, _props, null, this);
	}

	/**
	 * Create a message queue of the passed in type and with the passed in
	 * connect string.
	 * 
	 * @param queueType The type of queue
	 * @param connectString The connect string for the queue.
	 * @return DSIMessageQueue
	 *
	 * @exception DSIMsgException
	 */	
	protected DSIMessageQueue createMessageQueue(int queueType, String connectString) throws DSIMsgException
	{
		return new DSIJMSMessageQueue(queueType, _props, connectString, this);
	}

	/** 
	 * Close the factory and all associated resources.
	 */
	public void close()
	{
		// Base resources are released first. Close errors are ignored so that every handle is
		// still cleared.
		super.close();
		if (_conn != null)
		{
			try
			{
				_conn.close();
			}
			catch (Exception e) { /* Ignore Errors */ }
		}
		_conn = null;
		if (_ctx != null)
		{
			try
			{
				_ctx.close();
			}
			catch (Exception e) { /* Ignore Errors */ }
		}
		_ctx = null;
		// The session is only dropped here; closing a JMS connection also closes its sessions.
		_qSession = null;
	}

	/**
	 * Get the interface type that datastream.ini should use
	 * to instantiate the queue factory.
	 * @return String
	 */
	public String getType()
	{
		// DSIJMSMessageQueue compares this name to pick its correlation ID format, so queues from
		// this factory use the plain "ID:" form.
		return DSIJMSJNDIMessageQueueFactory.class.getName();
	}	

	/**
	 * Get the JMS Context
	 * 
	 * @return InitialContext
	 * 
	 * @exception Exception
	 */
	private InitialContext getContext() throws Exception
	{
		// With no settings, the default JNDI environment is used. Each call builds a new context
		// and replaces _ctx, closing the one before, so close() has only the most recent left.
		if (_ctx != null)
			_ctx.close();
		if (env.isEmpty())
			_ctx = new InitialContext();
		else
			_ctx = new InitialContext(env);
		
		return _ctx;
	}	

	/**
	 * Get a JMS Queue Connection Factory
	 * 
	 * @return QueueConnectionFactory
	 * 
	 * @exception Exception
	 */
	private QueueConnectionFactory getQueueConnectionFactory() throws Exception
	{
		// Look up the connection factory for the message bus
		_qcf = (QueueConnectionFactory) getContext().lookup(_qcfName);
			
		return _qcf;
	}

	/**
	 * Get a JMS Queue Connection
	 * 
	 * @return QueueConnection
	 * 
	 * @exception Exception
	 */
	private QueueConnection getConnection() throws Exception
	{
		// The connection is created once. start() runs on every call, and starting an already
		// started JMS connection has no effect.
		if (_conn == null)
			_conn = getQueueConnectionFactory().createQueueConnection();
		
		_conn.start();
		
		return _conn;
	}
	
	public QueueSession getSession() throws Exception
	{
		// One non-transacted, auto-acknowledged session is shared by every queue made from this
		// factory. A JMS session is meant for one thread at a time.
		if (_qSession == null)
			_qSession = 
				getConnection().createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);

		return _qSession;
	}
	
	public Queue getQueue(String name) throws Exception
	{
		// The name must be a JNDI name bound to a Queue. Each call opens a fresh context.
		return (Queue)getContext().lookup(name);		
	}	
}
