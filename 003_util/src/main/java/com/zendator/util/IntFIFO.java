package com.zendator.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded first-in first-out queue of ints; each call waits at most the given milliseconds.
 */
public class IntFIFO {

	private final ArrayBlockingQueue<Integer> _queue;

	public IntFIFO(int capacity) {
		_queue = new ArrayBlockingQueue<Integer>(capacity);
	}

	/** @return the oldest value, or Integer.MIN_VALUE when none came within the time-out */
	public int remove(long timeoutMillis) throws InterruptedException {
		Integer value = _queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		return (value == null) ? Integer.MIN_VALUE : value.intValue();
	}

	/** @return false when the queue stayed full for the whole time-out */
	public boolean add(int value, long timeoutMillis) throws InterruptedException {
		return _queue.offer(value, timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
