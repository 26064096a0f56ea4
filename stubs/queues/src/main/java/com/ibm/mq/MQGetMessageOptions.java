/*
 * Stand-in for the IBM MQ client class of this name: get options (MQGMO_WAIT 1 with
 * waitInterval in milliseconds is the one the stand-in reads).
 */
package com.ibm.mq;

public class MQGetMessageOptions {

	public int options = 0;
	public int waitInterval = 0;
}
