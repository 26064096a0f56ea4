/*
 * Stand-in for the IBM MQ JMS constants class of this name.
 */
package com.ibm.mq.jms;

public interface JMSC {

	int MQJMS_TP_BINDINGS_MQ = 0;
	int MQJMS_TP_CLIENT_MQ_TCPIP = 1;
}
