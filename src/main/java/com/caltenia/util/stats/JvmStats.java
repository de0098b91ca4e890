/*
 * Contract for feeding timestamped memory-pool and thread readings into process and reading the
 * result back through getLatestReport.
 */
package com.caltenia.util.stats;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;

public interface JvmStats {

	public Report getLatestReport();
	
	public void process(long timestamp, List<MemoryPoolMXBean> memory, ThreadMXBean threads);
	
}
