/*
 * Tracks JVM memory-pool and thread figures across repeated samples and turns them into a sorted
 * report. Each process call reads every pool's current and peak usage, records used and committed
 * amounts per pool, and sums them per memory type and for the whole JVM. Those sums and four
 * thread counts are stored through updateInfo, which keeps a new reading only when it compares
 * greater than the stored one. getLatestReport copies both maps into TreeMaps keyed by Report's
 * converted keys, so the output is in sorted order rather than hash order.
 */
package com.caltenia.util.stats;

import com.caltenia.util.stats.MemoryStatsKey.Group;
import com.caltenia.util.stats.MemoryStatsKey.Kind;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class BasicJvmStats implements JvmStats {

	private final Map<MemoryStatsKey,MemoryInfo> memoryStats = new HashMap<MemoryStatsKey,MemoryInfo>();
	private final Map<String,ThreadInfo> threadStats = new HashMap<String,ThreadInfo>();
	
	@Override
	public Report getLatestReport() {
		Report report = new Report();
		report.memory = new TreeMap<>();
		for (Entry<MemoryStatsKey, MemoryInfo> e : memoryStats.entrySet())
			report.memory.put(Report.fromMemoryStatsKey(e.getKey()), Report.fromMemoryInfo(e.getValue()));
		report.threads = new TreeMap<>();
		for (Entry<String, ThreadInfo> e : threadStats.entrySet())
			report.threads.put(e.getKey(), Report.fromThreadInfo(e.getValue()));
		return report;
	}
	
	@Override
	public void process(long timestamp, List<MemoryPoolMXBean> memory, ThreadMXBean threads) {		
		// Subtotals start empty on each call, so they sum only the pools seen in this sample
		// before being merged into memoryStats.
		Map<MemoryStatsKey,Long> subtotals = new HashMap<MemoryStatsKey,Long>();
		for (MemoryPoolMXBean memoryPool : memory) {
			MemoryType type = memoryPool.getType();
			String name = memoryPool.getName();
			processMemoryUsage(Group.STANDARD, type, name, timestamp, memoryPool.getUsage(), subtotals);
			processMemoryUsage(Group.PEAK, type, name, timestamp, memoryPool.getPeakUsage(), subtotals);
		}
		for (Entry<MemoryStatsKey,Long> e : subtotals.entrySet()) {
			updateInfo(memoryStats, e.getKey(), new MemoryInfo(e.getValue().longValue(), timestamp));
		}
		processThreadUsage(timestamp, threads);
	}

	private void processMemoryUsage(Group group, MemoryType type, String name, long timestamp, MemoryUsage usage, Map<MemoryStatsKey,Long> subtotals) {
		processMemoryUsageKind(group, type, name, timestamp, subtotals, usage.getUsed(), Kind.USED);
		processMemoryUsageKind(group, type, name, timestamp, subtotals, usage.getCommitted(), Kind.COMMITED);
	}
	
	private void processMemoryUsageKind(Group group, MemoryType type, String name, long timestamp, Map<MemoryStatsKey,Long> subtotals, long amount, Kind kind) {
		// Peak subtotals add each pool's own peak, and those peaks may have occurred at different
		// moments, so the sum can exceed any real combined peak; for example, peaks of 30 and 50
		// give 80 even if the two pools never held that much together.
		String typeSubtotalName = new StringBuilder(type.toString()).append(" Total (Upper Bound Estimate)").toString();
		String jvmSubtotalName = "JVM Total (Upper Bound Estimate)";
		MemoryInfo info = new MemoryInfo(amount, timestamp);
		updateInfo(memoryStats, new MemoryStatsKey(group,type,name,kind), info);
		addSubtotal(subtotals, new MemoryStatsKey(group,type,typeSubtotalName,kind), info);
		// A null type marks the JVM-wide total, which collects pools of every type under one key
		// per group and kind.
		addSubtotal(subtotals, new MemoryStatsKey(group,null,jvmSubtotalName,kind), info);
	}
	
	private void addSubtotal(Map<MemoryStatsKey,Long> subtotals, MemoryStatsKey key, MemoryInfo value) {
		if (subtotals.containsKey(key))
			subtotals.put(key, subtotals.get(key).longValue() + value.getAmount());
		else
			subtotals.put(key, value.getAmount());
	}
	
	private void processThreadUsage(long timestamp, ThreadMXBean threads) {
		int liveCount = threads.getThreadCount();
		int daemonCount = threads.getDaemonThreadCount();
		int nonDaemonCount = liveCount - daemonCount;
		int peakThreadCount = threads.getPeakThreadCount();
		updateInfo(threadStats,"Live Thread Count",new ThreadInfo(liveCount, timestamp));
		updateInfo(threadStats,"Live Thread Count (non-daemon)", new ThreadInfo(nonDaemonCount, timestamp));
		updateInfo(threadStats,"Live Thread Count (daemon)", new ThreadInfo(daemonCount, timestamp));
		updateInfo(threadStats,"Live Thread Count (peak)", new ThreadInfo(peakThreadCount, timestamp));
	}
	
	@SuppressWarnings("unchecked")
	private <E,T extends Comparable<T>> void updateInfo(Map<E,T> map, E key, T value) {
		// Unseen keys are stored as given; for an existing key the new value replaces the old only
		// when compareTo ranks it higher, so an equal or lower reading leaves the stored one in
		// place.
		if (!map.containsKey(key)) map.put(key, value);
		else {
			T existing = map.get(key);
			if (value.compareTo(existing) > 0) map.put(key, value);
		}
	}
	
}
