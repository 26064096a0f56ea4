/*
 * Stand-in for the IBM MQ client class of this name: put options (MQPMO_NEW_MSG_ID 0x40 is
 * the one the stand-in reads).
 */
package com.ibm.mq;

public class MQPutMessageOptions {

	public int options = 0;
}
