package com.caltenia.util.stats;

import java.lang.management.MemoryType;
import java.util.Objects;

/**
 * What a memory figure is of: current or peak usage, the memory type (null for the whole JVM),
 * the pool or total name, and used or committed amount.
 */
public class MemoryStatsKey {

	public enum Group { STANDARD, PEAK }

	/**
	 * These names appear verbatim in Report keys, so renaming a constant changes the written keys.
	 */
	public enum Kind { USED, COMMITED }

	final Group group;
	final MemoryType type;
	final String name;
	final Kind kind;

	public MemoryStatsKey(Group group, MemoryType type, String name, Kind kind) {
		this.group = group;
		this.type = type;
		this.name = name;
		this.kind = kind;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MemoryStatsKey)) return false;
		MemoryStatsKey k = (MemoryStatsKey) o;
		// A null type, for whole-JVM figures, matches only another null type.
		return group == k.group && type == k.type && Objects.equals(name, k.name) && kind == k.kind;
	}

	@Override
	public int hashCode() {
		return Objects.hash(group, type, name, kind);
	}
}
