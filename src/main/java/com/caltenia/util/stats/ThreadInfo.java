package com.caltenia.util.stats;

/**
 * A count of threads and when it was seen; ordered by the count.
 */
public class ThreadInfo implements Comparable<ThreadInfo> {

	private final int count;
	private final long timestamp;

	public ThreadInfo(int count, long timestamp) {
		this.count = count;
		this.timestamp = timestamp;
	}

	public int getCount() {
		return count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int compareTo(ThreadInfo o) {
		// Compares counts only, so the greatest ThreadInfo is the highest count, whatever its
		// timestamp.
		return Integer.compare(count, o.count);
	}
}
