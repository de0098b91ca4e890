/*
 * Reports deadlocked threads through the platform ThreadMXBean. It prefers the reflective calls
 * that also cover ownable synchronizers and lock details, and falls back to the monitor-only
 * methods when those calls fail.
 */
package com.caltenia.util.deadlocks;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;

/**
 * Detects deadlocked threads using two different interfaces to {@link ThreadMXBean}
 */
public class DeadlockDetector2 {
	public ThreadInfo[] getDeadlockedThreadInfos() {
		ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
		long[] ids = deadlockedThreads(tmx);
		// Both find methods return null when no thread is deadlocked, mapped here to an empty
		// array.
		if (ids == null)
			return new ThreadInfo[0];
		return getThreadInfos(tmx, ids);
	}

	private static long[] deadlockedThreads(ThreadMXBean tmx) {
		try {
			return (long[]) invoke(tmx, "findDeadlockedThreads", null, null);
		} catch (Exception e) {
			return tmx.findMonitorDeadlockedThreads();
		}
	}

	private static ThreadInfo[] getThreadInfos(ThreadMXBean tmx, long[] ids) {
		try {
			return (ThreadInfo[]) invoke(tmx, "getThreadInfo",
					new Class[] { long[].class, boolean.class, boolean.class },
					new Object[] {ids, true, true});
		} catch (Exception e) {
			// Fallback: full stack traces but no lock ownership details.
			return tmx.getThreadInfo(ids, Integer.MAX_VALUE);
		}
	}

	private static Object invoke(Object o, String methodName, Class[] parTypes, Object[] pars) {
		try {
			// A null parTypes matches a no-argument method; any failure, including one thrown by
			// the called method, surfaces as IllegalArgumentException so the callers take their
			// fallbacks.
			Method m = ThreadMXBean.class.getMethod(methodName, parTypes);
			return m.invoke(o, pars);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
