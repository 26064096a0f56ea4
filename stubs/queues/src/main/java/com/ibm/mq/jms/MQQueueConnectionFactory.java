/*
 * Stand-in for the IBM MQ JMS connection factory of this name (no queue manager can be had
 * here): its connections are those of an ActiveMQ broker at tcp://hostName:port.
 */
package com.ibm.mq.jms;

import java.net.URL;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQQueueConnectionFactory implements QueueConnectionFactory {

	private String hostName = "localhost";
	private int port = 1414;

	/**
	 * Transport type, channel and CCDT URL are ignored in this stub, unlike IBM MQ, which connects
	 * by them; only host name and port are used.
	 */
	public void setTransportType(int transportType) throws JMSException {
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) throws JMSException {
		this.port = port;
	}

	public void setChannel(String channel) throws JMSException {
	}

	public void setCCDTURL(URL url) {
	}

	private ActiveMQConnectionFactory broker() {
		return new ActiveMQConnectionFactory("tcp://" + hostName + ":" + port);
	}

	public QueueConnection createQueueConnection() throws JMSException {
		return broker().createQueueConnection();
	}

	public QueueConnection createQueueConnection(String user, String password) throws JMSException {
		return broker().createQueueConnection(user, password);
	}

	public javax.jms.Connection createConnection() throws JMSException {
		return broker().createConnection();
	}

	public javax.jms.Connection createConnection(String user, String password) throws JMSException {
		return broker().createConnection(user, password);
	}

	public javax.jms.JMSContext createContext() {
		return broker().createContext();
	}

	public javax.jms.JMSContext createContext(String user, String password) {
		return broker().createContext(user, password);
	}

	public javax.jms.JMSContext createContext(String user, String password, int sessionMode) {
		return broker().createContext(user, password, sessionMode);
	}

	public javax.jms.JMSContext createContext(int sessionMode) {
		return broker().createContext(sessionMode);
	}
}
