package com.caltenia.util.stats;

/**
 * An amount of memory in bytes and when it was seen; ordered by the amount.
 */
public class MemoryInfo implements Comparable<MemoryInfo> {

	private final long amount;
	private final long timestamp;

	public MemoryInfo(long amount, long timestamp) {
		this.amount = amount;
		this.timestamp = timestamp;
	}

	public long getAmount() {
		return amount;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Compares amounts only; equal amounts with different timestamps compare as equal.
	 */
	@Override
	public int compareTo(MemoryInfo o) {
		return Long.compare(amount, o.amount);
	}
}
