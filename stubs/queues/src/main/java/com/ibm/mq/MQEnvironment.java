/*
 * Stand-in for the IBM MQ client class of this name: tracing switches, which the stand-in
 * queue manager does not trace.
 */
package com.ibm.mq;

import java.io.OutputStream;

public class MQEnvironment {

	public static void enableTracing(int level) {
	}

	public static void enableTracing(int level, OutputStream stream) {
	}

	public static void disableTracing() {
	}
}
