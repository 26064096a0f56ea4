/*
 * Stand-in for the IBM MQ client class of this name: a queue opened through the stand-in
 * MQQueueManager.
 */
package com.ibm.mq;

public class MQQueue {

	private final MQQueueManager queueManager;
	private final String name;

	MQQueue(MQQueueManager queueManager, String name) {
		this.queueManager = queueManager;
		this.name = name;
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		queueManager.put(name, null, message, options, null);
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		queueManager.get(name, message, options);
	}

	public void close() throws MQException {
	}
}
