/*
 * Samples JVM memory and thread statistics on a timer and publishes them as a status report. init
 * reads the configuration through LoaderAgent and watches its block. Each reload detaches any
 * running timer and drops the collected stats, then, when sampling is enabled, attaches a new
 * timer and a fresh BasicJvmStats. Each timer tick feeds the current MX beans into the stats and
 * writes the report to the status block.
 */
package com.caltenia.util.stats;

import com.caltenia.agentspace.Agent;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.agentspace.agents.LoaderAgent.Item;
import com.caltenia.agentspace.agents.LoaderAgent.ItemInstance;
import com.caltenia.log.Log;
import com.caltenia.log.Log.Ctrl;
import com.caltenia.schd.Proxy;
import com.caltenia.xplatform.ToXMLStringDecorator;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;

public class JvmStatsAgent extends Agent {

	private static final String NAME = JvmStatsAgent.class.getSimpleName();

	public static final String STATUS_BLOCK_NAME = "STATUS/JvmStatusReport";
	
	private static final String CONFIG_BLOCK_NAME = "c/JvmStatsConfig";
	private static final String CONFIG_PATH = "../cfg/station/JvmStatsAgent.xml";

	private static final Log LOG = new Log(NAME);

	public static class Config {
		public int logLevel = 0;
		/**
		 * Any value above zero turns sampling on; zero or below leaves no timer and no stats.
		 */
		public double enabled = 0;
		/**
		 * in milliseconds
		 */
		public long period = 60000L;
		public long offset = 47500;
	}
	
	private Proxy configProxy, timerProxy;
	
	private JvmStats stats;

	public void init(String[] args) {

		Item laItem = new Item(CONFIG_BLOCK_NAME, CONFIG_PATH, Config.class, true);
		ItemInstance laInstance = LoaderAgent.register(laItem, LOG);
		Config config = (Config) laInstance.read();
		if (config == null) {
			LOG.errorCtrl(Ctrl.L0, "Unable to read configuration, exiting!");
			exit();
			return;
		}
		configProxy = attachTrigger(CONFIG_BLOCK_NAME);
		reloadConfig(config);
		LOG.note(null, "%s agent started", NAME);

	}
	
	public void senseSelectAct(Proxy p) {
		try {
			if (p.equals(configProxy)) {
				reloadConfig((Config) readFirst(p).value);
			} else if (p.equals(timerProxy)) {
				periodicTask(p.getTimestamp());
			}
		} catch (Exception e) {
			LOG.errorCtrl(Ctrl.L0, "Error: %s - %s", e.getClass().getName(), e
					.getMessage());
			LOG.exceptionCtrl(Ctrl.L1, e);
		}
	}
	
	private void periodicTask(long timestamp) {
		// Stats are null while sampling is disabled, so a tick that arrives then does nothing.
		if (stats == null) return;
		LOG.noteCtrl(Ctrl.L5, "Periodic task start");
		List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		stats.process(timestamp, memoryPoolMXBeans, threadMXBean);
		Report report = stats.getLatestReport();
		LOG.noteCtrl(Ctrl.L4, "Saving status report %s", new ToXMLStringDecorator(report));
		space.write(STATUS_BLOCK_NAME, report);
	}
	
	private void reloadConfig(Config newConfig) {
		LOG.setLogLevel(newConfig.logLevel);
		LOG.noteCtrl(Ctrl.L3, "Reloading the config: %s", new ToXMLStringDecorator(newConfig));
		if (timerProxy != null) {
			try {
				detachTrigger(timerProxy);
			} finally {
				// Cleared in finally so that a failed detach still leaves no stale timer
				// reference.
				timerProxy = null;
			}
		}
		stats = null;
		if (newConfig.enabled > 0) {
			long now = System.currentTimeMillis();
			// Aligns the first tick to the next multiple of period, plus offset: with period
			// 60000, offset 47500 and now % period = 12000, the delay is 48000 + 47500 = 95500 ms.
			// A period of 0 makes the modulo throw ArithmeticException.
			long startDelay = newConfig.period - (now % newConfig.period) + newConfig.offset;
			timerProxy = attachTimer(startDelay, newConfig.period);
			stats = new BasicJvmStats();
		}
	}
}
