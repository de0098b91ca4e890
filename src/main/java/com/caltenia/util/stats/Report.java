package com.caltenia.util.stats;

import java.util.TreeMap;

/**
 * The highest memory and thread figures seen, by name, as written to the space.
 */
public class Report {

	/**
	 * A figure and when it was seen.
	 */
	public static class Value {
		public long value;
		public long timestamp;

		public Value() {
		}

		public Value(long value, long timestamp) {
			this.value = value;
			this.timestamp = timestamp;
		}
	}

	/**
	 * TreeMap keeps the figures sorted by name.
	 */
	public TreeMap<String, Value> memory;
	public TreeMap<String, Value> threads;

	/**
	 * E.g. "PEAK HEAP G1 Eden Space USED"; the JVM totals have no memory type.
	 */
	public static String fromMemoryStatsKey(MemoryStatsKey key) {
		StringBuilder sb = new StringBuilder(key.group.name()).append(' ');
		if (key.type != null) {
			sb.append(key.type.name()).append(' ');
		}
		// Without a memory type, the key is group, name and kind only, e.g. "PEAK <name> USED".
		return sb.append(key.name).append(' ').append(key.kind.name()).toString();
	}

	public static Value fromMemoryInfo(MemoryInfo info) {
		return new Value(info.getAmount(), info.getTimestamp());
	}

	public static Value fromThreadInfo(ThreadInfo info) {
		return new Value(info.getCount(), info.getTimestamp());
	}
}
