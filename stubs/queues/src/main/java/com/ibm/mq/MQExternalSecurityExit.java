/*
 * Stand-in for the IBM MQ client class of this name: a security exit in a native library,
 * which the stand-in queue manager does not load.
 */
package com.ibm.mq;

public class MQExternalSecurityExit implements MQSecurityExit {

	public MQExternalSecurityExit(String libraryName, String functionName, String userData) {
	}
}
