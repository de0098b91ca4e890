/*
 * Callback that receives the thread details of a detected deadlock.
 */
package com.caltenia.util.deadlocks;

import java.lang.management.ThreadInfo;

public interface DeadlockConsumer {
	void accept(ThreadInfo[] deadlocked);
}
