/*
 * Writes every deadlocked thread's ThreadInfo text into one error message at level L0 of the given
 * Log.
 */
package com.caltenia.util.deadlocks;

import com.caltenia.log.Log;

import java.lang.management.ThreadInfo;

public class DeadlockLogger implements DeadlockConsumer {
	private final Log log;

	public DeadlockLogger(Log logger) {
		this.log = logger;
	}

	@Override
	public void accept(ThreadInfo[] deadlocked) {
		StringBuilder sb = new StringBuilder();
		sb.append("Deadlock detected:\n");
		for (ThreadInfo ti : deadlocked)
			sb.append(ti.toString());
		log.errorCtrl(Log.Ctrl.L0, "%s", sb);
	}
}
