/*
 * Stand-in for the IBM MQ client class of this name (no queue manager can be had here): the
 * completion and reason codes of a failed MQ call.
 */
package com.ibm.mq;

import java.io.OutputStreamWriter;

public class MQException extends Exception {

	/** Where MQ exceptions are logged; null turns the logging off. */
	public static OutputStreamWriter log = null;

	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("MQ completion code " + completionCode + ", reason " + reasonCode);
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}

	static MQException failed(int reasonCode, Exception cause) {
		MQException e = new MQException(2, reasonCode, null);
		e.initCause(cause);
		return e;
	}
}
