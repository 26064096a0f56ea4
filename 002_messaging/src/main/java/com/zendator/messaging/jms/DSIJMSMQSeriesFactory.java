package com.zendator.messaging.jms;

import com.zendator.messaging.DSIMsgException;
import com.zendator.util.Util;
import com.ibm.mq.jms.JMSC;
import com.ibm.mq.jms.MQQueueConnectionFactory;

import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;

import org.apache.log4j.Logger;

/**
 * A JMS MQSeries implementation
 */
public class DSIJMSMQSeriesFactory extends DSIJMSMessageQueueFactory
{
	private QueueConnection 			_conn;                  // Connection to the message bus
	private QueueSession 				_queueSession;
	private MQQueueConnectionFactory 	_qcf;
	private static Logger 				log = Logger.getLogger("jms.debug");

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
		// Initialize the properties
		try
		{
			// The sorted dump runs only with debug on, since this factory collects nothing from
			// it.
			if (log.isDebugEnabled())
			{
				log.debug("*****JMS MQSeries Properties*****");
				SortedSet sortedSet = Collections.synchronizedSortedSet(new TreeSet(props.keySet()));
				Iterator iterator = sortedSet.iterator();
				String key;
				while (iterator.hasNext())
				{
					key = (String) iterator.next();
					if (key.startsWith("jms.") || key.equals("marshaller.class"))
					{
						String value = props.getProperty(key);
						log.debug(key + "=<" + (key.endsWith("security.credentials") ? "****" : value) + ">");
					}
				}
				log.debug("*********************************");
			}
			_qcf = new MQQueueConnectionFactory();
			// Set various connection parameters
			int port;
			String host = props.getProperty("jms.mq.tcpip.host");
			String portValue = props.getProperty("jms.mq.tcpip.port");
			String channel = props.getProperty("jms.mq.queue.channel");
			String ccdtURL = props.getProperty("jms.mq.ccdt.url");
			// Setting any one of host, port, channel or CCDT URL switches to TCP/IP client
			// transport. With none set, the factory keeps its default transport.
			if (Util.isValidString(host)
				|| Util.isValidString(portValue)
				|| Util.isValidString(channel)
				|| Util.isValidString(ccdtURL))
				_qcf.setTransportType(JMSC.MQJMS_TP_CLIENT_MQ_TCPIP);
			
			if (Util.isValidString(host))
				_qcf.setHostName(host.trim());
			if (Util.isValidString(portValue))
			{
				// A non-numeric port throws NumberFormatException, which is reported as DSIMSGERR_MSGERROR
				// below.
				port = Integer.parseInt(portValue.trim());
				_qcf.setPort(port);
			}
			if (Util.isValidString(channel))
				_qcf.setChannel(channel.trim());
			// A malformed CCDT URL is also reported as DSIMSGERR_MSGERROR.
			if (Util.isValidString(ccdtURL))
				_qcf.setCCDTURL(new URL(ccdtURL.trim()));
		}
		catch (Exception e)
		{
			logError(log, Util.stackTrace(e));
			throw new DSIMsgException(DSIMsgException.DSIMSGERR_MSGERROR);
		}
	}

	/**
	 * Get the interface type that datastream.ini should use
	 * to instantiate the queue factory.
	 * @return String
	 */
	public String getType()
	{
		// DSIJMSMessageQueue compares against this exact class name to use the MQ correlation ID
		// format; renaming the class changes that format.
		return DSIJMSMQSeriesFactory.class.getName();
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
		if (_conn == null)
			_conn = _qcf.createQueueConnection();
		
		_conn.start();
		
		return _conn;
	}	
	
	public QueueSession getSession() throws Exception
	{
		// One non-transacted, auto-acknowledged session is shared by all queues from this factory.
		if (_queueSession == null)
			_queueSession = getConnection().createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		
		return _queueSession;			
	}
	
	public Queue getQueue(String name) throws Exception
	{
		// The name goes straight to the provider; no JNDI lookup is involved.
		return getSession().createQueue(name);
	}
	
	/** 
	 * Close the factory and all associated resources.
	 */
	public void close()
	{
		// Only the connection is closed; closing it also closes its sessions.
		if (_conn != null)
		{
			try
			{
				_conn.close();
			}
			catch (Exception ignore) { /* Ignore error. */ }
		}
		_conn = null;
		_queueSession = null;
	}
}
