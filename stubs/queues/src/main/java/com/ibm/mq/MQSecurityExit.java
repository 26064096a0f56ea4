/*
 * Stand-in for the IBM MQ client interface of this name: a channel security exit. The stand-in
 * queue manager runs no exits.
 */
package com.ibm.mq;

public interface MQSecurityExit {
}
