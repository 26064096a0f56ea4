/*
 * Stand-in for the MSMQ bridge class of this name (MSMQ is a Windows service that can't be had
 * here). It hands the queueing on to an ActiveMQ broker on the server named (port 61616, or the
 * one after a ':'): the broker's message IDs stand for MSMQ's, and a reply is found by its
 * correlation ID.
 */
package com.zendator.messaging.msmq;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MSMQQueue {

	private static final long MQ_OK = 0L;
	private static final long MQ_ERROR_IO_TIMEOUT = 0xC00E001BL;
	private static final long MQ_ERROR_REMOTE_MACHINE_NOT_AVAILABLE = 0xC00E0069L;
	private static final long MQ_ERROR_INVALID_HANDLE = 0xC00E0007L;

	private final String server;
	private final String queue;
	private Connection connection;
	private Session session;
	private String msgID;
	private long errorCode = MQ_OK;
	private String errorMessage;

	public MSMQQueue(String server, String queue, int access) {
		this.server = server;
		this.queue = queue;
	}

	public boolean isValid() {
		return queue != null && errorCode != MQ_ERROR_INVALID_HANDLE;
	}

	public long open() {
		try {
			String url = "tcp://" + (server.contains(":") ? server : server + ":61616");
			connection = new ActiveMQConnectionFactory(url).createConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			return setError(MQ_OK, null);
		} catch (JMSException e) {
			return setError(MQ_ERROR_REMOTE_MACHINE_NOT_AVAILABLE, e.getMessage());
		}
	}

	public void close() {
		try {
			connection.close();
		} catch (Exception e) {
		}
		errorCode = MQ_ERROR_INVALID_HANDLE;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public String getMsgID() {
		return msgID;
	}

	public synchronized long putMessage(String correlationID, String body, long timeOutSeconds, long expirySeconds) {
		try {
			TextMessage message = session.createTextMessage(body);
			if (correlationID != null) {
				message.setJMSCorrelationID(correlationID);
			}
			MessageProducer producer = session.createProducer(session.createQueue(queue));
			producer.send(message, producer.getDeliveryMode(), producer.getPriority(), expirySeconds * 1000L);
			producer.close();
			msgID = message.getJMSMessageID();
			return setError(MQ_OK, null);
		} catch (Exception e) {
			return setError(MQ_ERROR_INVALID_HANDLE, e.getMessage());
		}
	}

	/** @return the body, or null when none came within the time-out (error MQ_ERROR_IO_TIMEOUT) */
	public String getMessage(String correlationID, int timeOutMillis, boolean byCorrelationID) {
		try {
			String selector = byCorrelationID ? "JMSCorrelationID = '" + correlationID + "'" : null;
			MessageConsumer consumer;
			synchronized (this) {
				consumer = session.createConsumer(session.createQueue(queue), selector);
			}
			TextMessage message;
			try {
				message = (TextMessage) consumer.receive(timeOutMillis);
			} finally {
				consumer.close();
			}
			if (message == null) {
				setError(MQ_ERROR_IO_TIMEOUT, "Timeout");
				return null;
			}
			msgID = message.getJMSMessageID();
			setError(MQ_OK, null);
			return message.getText();
		} catch (Exception e) {
			setError(MQ_ERROR_INVALID_HANDLE, e.getMessage());
			return null;
		}
	}

	private long setError(long code, String message) {
		errorCode = code;
		errorMessage = message;
		return code;
	}
}
