/*
 * Stand-in for the IBM MQ client class of this name (no queue manager can be had here). It hands
 * the queueing on to an ActiveMQ broker at tcp://hostname:port from the connection properties:
 * each MQ message becomes a JMS bytes message whose IDs, format and reply-to names travel as
 * message properties, so a get can match the correlation ID.
 */
package com.ibm.mq;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQQueueManager {

	static final int MQRC_NO_MSG_AVAILABLE = 2033;
	static final int MQRC_CONNECTION_BROKEN = 2009;
	static final int MQRC_Q_MGR_NOT_AVAILABLE = 2059;
	private static final int MQPMO_NEW_MSG_ID = 0x40;
	private static final int MQGMO_WAIT = 1;

	private final Connection connection;
	private final Session session;
	private final String name;

	public MQQueueManager(String name, Hashtable properties) throws MQException {
		this.name = (name == null) ? "" : name;
		Object host = properties.get("hostname");
		Object port = properties.get("port");
		String url = "tcp://" + ((host == null) ? "localhost" : host) + ":" + ((port == null) ? 1414 : port);
		try {
			connection = new ActiveMQConnectionFactory(url).createConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (JMSException e) {
			throw MQException.failed(MQRC_Q_MGR_NOT_AVAILABLE, e);
		}
	}

	/**
	 * The CCDT URL is ignored in this stub, unlike IBM MQ, which takes connection details from
	 * that channel table.
	 */
	public MQQueueManager(String name, Hashtable properties, URL ccdtURL) throws MQException {
		this(name, properties);
	}

	/**
	 * In this stub this opens nothing and never fails, whatever the queue name or options, whereas
	 * IBM MQ opens the queue and throws for an unknown one.
	 */
	public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName,
			String dynamicQueueName, String alternateUserId) throws MQException {
		return new MQQueue(this, queueName);
	}

	public synchronized void put(String queueName, String queueManagerName, MQMessage message,
			MQPutMessageOptions options, String alternateUserId) throws MQException {
		try {
			if ((options.options & MQPMO_NEW_MSG_ID) != 0 || isNone(message.messageId)) {
				message.messageId = Arrays.copyOf(java.util.UUID.randomUUID().toString()
						.replace("-", "").getBytes(StandardCharsets.ISO_8859_1), 24);
			}
			message.replyToQueueManagerName = name;
			// putDateTime is left unset here, whereas IBM MQ fills in the put date and time on
			// each put.
			BytesMessage jms = session.createBytesMessage();
			jms.writeBytes(message.data.toByteArray());
			jms.setStringProperty("mqMsgId", hex(message.messageId));
			jms.setStringProperty("mqCorrelId", hex(message.correlationId));
			jms.setStringProperty("mqFormat", message.format);
			jms.setStringProperty("mqReplyToQ", message.replyToQueueName);
			jms.setStringProperty("mqReplyToQMgr", message.replyToQueueManagerName);
			MessageProducer producer = session.createProducer(session.createQueue(queueName));
			long timeToLive = (message.expiry > 0) ? message.expiry * 100L : 0L;
			producer.send(jms, producer.getDeliveryMode(), producer.getPriority(), timeToLive);
			producer.close();
		} catch (JMSException e) {
			throw MQException.failed(MQRC_CONNECTION_BROKEN, e);
		}
	}

	/** Takes the next message, or the next with the message's correlation ID when it has one. */
	void get(String queueName, MQMessage message, MQGetMessageOptions options) throws MQException {
		try {
			String selector = isNone(message.correlationId) ? null : "mqCorrelId = '" + hex(message.correlationId) + "'";
			MessageConsumer consumer;
			synchronized (this) {
				consumer = session.createConsumer(session.createQueue(queueName), selector);
			}
			BytesMessage jms;
			try {
				// A wait interval of zero or less receives without waiting here, unlike IBM MQ,
				// where MQWI_UNLIMITED (-1) waits with no limit.
				jms = (BytesMessage) (((options.options & MQGMO_WAIT) != 0 && options.waitInterval > 0)
						? consumer.receive(options.waitInterval) : consumer.receiveNoWait());
			} finally {
				consumer.close();
			}
			if (jms == null) {
				throw new MQException(2, MQRC_NO_MSG_AVAILABLE, this);
			}
			byte[] body = new byte[(int) jms.getBodyLength()];
			jms.readBytes(body);
			message.setData(body);
			message.messageId = unhex(jms.getStringProperty("mqMsgId"));
			message.correlationId = unhex(jms.getStringProperty("mqCorrelId"));
			message.format = jms.getStringProperty("mqFormat");
			message.replyToQueueName = jms.getStringProperty("mqReplyToQ");
			message.replyToQueueManagerName = jms.getStringProperty("mqReplyToQMgr");
		} catch (JMSException e) {
			throw MQException.failed(MQRC_CONNECTION_BROKEN, e);
		}
	}

	public void disconnect() throws MQException {
		try {
			connection.close();
		} catch (JMSException e) {
			throw MQException.failed(MQRC_CONNECTION_BROKEN, e);
		}
	}

	private static boolean isNone(byte[] id) {
		if (id != null) {
			for (byte b : id) {
				if (b != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/** IDs are compared as 24 bytes, shorter ones filled with zeros. */
	private static String hex(byte[] id) {
		StringBuilder s = new StringBuilder();
		for (byte b : Arrays.copyOf(id == null ? new byte[0] : id, 24)) {
			s.append(String.format("%02X", b & 0xFF));
		}
		return s.toString();
	}

	private static byte[] unhex(String s) {
		byte[] id = new byte[s.length() / 2];
		for (int i = 0; i < id.length; i++) {
			id[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return id;
	}
}
