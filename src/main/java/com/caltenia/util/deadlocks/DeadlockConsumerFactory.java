/*
 * Creates a DeadlockConsumer on demand, leaving its kind to the implementation.
 */
package com.caltenia.util.deadlocks;

public interface DeadlockConsumerFactory {
	DeadlockConsumer createDeadlockConsumer();
}
