/*
 * Exercises the agent space end to end against the running environment. It covers blocks written
 * to the shared LocalSpace singleton, trigger-driven agents, the file loader, the deleter, the
 * watch and JVM statistics agents, the deadlock daemon and the time-limited executor. Agents
 * started through Agent.main publish into the same LocalSpace, so tests read their results with
 * await, which polls a block until it appears. Files go below the directory named by the
 * PROJECTDIR environment variable, and log output is checked through logOf, which reads the
 * current day's log file.
 */
package com.caltenia.agentspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.log.Log;
import com.caltenia.mgmt.BITEBlock;
import com.caltenia.schd.Proxy;
import com.caltenia.util.deadlocks.DeadlockDetectorDaemon;
import com.caltenia.util.deleter.Deleter;
import com.caltenia.util.stats.JvmStatsAgent;
import com.caltenia.util.stats.Report;
import com.caltenia.util.thread.TimeoutableExecutorService;
import com.caltenia.xplatform.X2O;

import java.io.File;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AgentsTest {

	/**
	 * Read when the class loads; if PROJECTDIR is unset, getenv gives null and the File
	 * constructor throws NullPointerException.
	 */
	private static final File PROJECT = new File(System.getenv("PROJECTDIR"));

	/** Waits up to the milliseconds for the block. */
	static Object await(String block, long millis) throws InterruptedException {
		// Polls every 100 ms until the block is non-null or the deadline passes, and returns null
		// on timeout; the last check may land up to one sleep after the deadline.
		long end = System.currentTimeMillis() + millis;
		Object value;
		while ((value = LocalSpace.getInstance().read(block)) == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return value;
	}

	/**
	 * Returns the text of today's log file for the name, or an empty string when it does not exist
	 * yet, so contains assertions fail with the log as their message instead of throwing.
	 */
	static String logOf(String name) throws Exception {
		File f = new File(Log.getFileName(name, System.currentTimeMillis()));
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void spaceBlocksAndTriggers() throws Exception {
		LocalSpace space = LocalSpace.getInstance();
		space.write("space/a", "one");
		space.write("space/b", 2, 1L);
		assertEquals("one", space.read("space/a"));
		// readSpace looks in a named space: the test expects DATA to be the one the singleton
		// writes to, and an unknown space to give null.
		assertEquals("one", LocalSpace.readSpace("DATA", "space/a"));
		assertNull(LocalSpace.readSpace("OTHER", "space/a"));
		// The extra 1L argument is expected to let space/b lapse, so after this 20 ms sleep its
		// read gives null.
		Thread.sleep(20);
		assertNull(space.read("space/b"));
		// readMatching takes a regular expression over block names; only space/a is still present,
		// so the array holds one value.
		assertArrayEquals(new Object[] { "one" }, LocalSpace.readMatching("DATA", "space/.*"));

		final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
		Agent agent = new Agent() {
			Proxy trigger;

			public void init(String[] args) {
				// Attaching in init means the Proxy is stored before any write can call
				// senseSelectAct.
				trigger = attachTrigger("space/trigger");
			}

			public void senseSelectAct(Proxy proxy) {
				// Comparing with the stored proxy handles only this trigger's wakeups;
				// readFirst(proxy).value gives the written value.
				if (proxy.equals(trigger)) {
					seen.add(readFirst(proxy).value);
				}
			}
		};
		agent.start(new String[0]);
		// The 200 ms pause gives the agent time to start and attach its trigger before the write.
		Thread.sleep(200);
		space.write("space/trigger", "fired");
		// poll waits up to 5 s and returns null on timeout, which fails the assertion.
		assertEquals("fired", seen.poll(5, TimeUnit.SECONDS));
		agent.exit();
	}

	@Test
	public void loaderAgentMapsAFileToItsBlock() throws Exception {
		File file = new File(PROJECT, "loader.xml");
		file.getParentFile().mkdirs();
		JvmStatsAgent.Config cfg = new JvmStatsAgent.Config();
		cfg.period = 1234;
		// Writes a config with period 1234 so that registration has a known value to load.
		X2O.mapToXML(file, cfg);
		final BlockingQueue<Object> changes = new LinkedBlockingQueue<Object>();
		LoaderAgent.Item item = new LoaderAgent.Item("test/loader", file.getPath(), JvmStatsAgent.Config.class, true);
		item.onChange.add(new LoaderAgent.OnChange() {
			public void onChange(String block, Object value) {
				changes.add(value);
			}
		});
		// Registering loads the file at once: both the returned instance and the first onChange
		// callback see 1234.
		LoaderAgent.ItemInstance instance = LoaderAgent.register(item, null);
		assertEquals(1234, ((JvmStatsAgent.Config) instance.read()).period);
		assertEquals(1234, ((JvmStatsAgent.Config) changes.poll(1, TimeUnit.SECONDS)).period);

		cfg.period = 99;
		// updateConfig writes the new value to the same file and fires onChange, so both the file
		// and the listener show 99.
		assertTrue(LoaderAgent.updateConfig("test/loader", cfg, "/"));
		assertEquals(99, ((JvmStatsAgent.Config) X2O.mapFromXML(file)).period);
		assertEquals(99, ((JvmStatsAgent.Config) changes.poll(1, TimeUnit.SECONDS)).period);

		Thread.sleep(1100);   // a later modification time
		cfg.period = 7;
		// This change goes straight to the file, bypassing updateConfig, so it reaches the
		// listener only when the loader notices the newer file; the poll allows 10 s.
		X2O.mapToXML(file, cfg);
		assertEquals(7, ((JvmStatsAgent.Config) changes.poll(10, TimeUnit.SECONDS)).period);
		// A block name with no registered item gives false.
		assertFalse(LoaderAgent.updateConfig("test/none", cfg, "/"));
	}

	@Test
	public void deleterDeletesOldFilesButExcludedOnes() throws Exception {
		File tmp = new File(PROJECT, "tmp");
		File oldDir = new File(tmp, "old");
		oldDir.mkdirs();
		File oldFile = new File(oldDir, "old.txt");
		File kept = new File(tmp, "old.keep");
		File fresh = new File(tmp, "new.txt");
		for (File f : new File[] { oldFile, kept, fresh }) {
			Files.write(f.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		}
		// Ten days in milliseconds: 10 × 24 × 3600 × 1000 = 864,000,000.
		long tenDaysAgo = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
		oldFile.setLastModified(tenDaysAgo);
		kept.setLastModified(tenDaysAgo);

		// Runs the deleter once in this JVM with its own configuration. The assertions expect it
		// to remove the old file and the folder it leaves empty, to keep old.keep despite its age,
		// to keep the fresh file and tmp itself, and to record its run time in LocalSpace.
		Deleter.main(new String[0]);

		assertFalse(oldFile.exists());
		assertFalse(oldDir.exists());
		assertTrue(kept.exists());
		assertTrue(fresh.exists());
		assertTrue(tmp.exists());
		Long lastRun = (Long) LocalSpace.getInstance().read(Deleter.DELETER_LAST_RUN);
		assertTrue(System.currentTimeMillis() - lastRun < 60000);
	}

	@Test
	public void watchAgentReportsACreatedFileOnceAndItsStatus() throws Exception {
		// Relative to the working directory, not PROJECT; the test expects this to be a folder the
		// WatchAgent watches.
		File dir = new File("../tmp/watch");
		dir.mkdirs();
		Agent.main(new String[] { "com.caltenia.util.watch.WatchAgent" });
		Thread.sleep(1000);
		// nanoTime makes the name unique, so lines left in the day's log by earlier runs cannot
		// match.
		String name = "watched-" + System.nanoTime() + ".txt";
		File f = new File(dir, name);
		Files.write(f.toPath(), "a".getBytes(StandardCharsets.UTF_8));
		// Two writes to the same new file; the count below expects them to give a single log line.
		Files.write(f.toPath(), "b".getBytes(StandardCharsets.UTF_8));
		Thread.sleep(2000);
		String log = logOf("WatchAgent");
		// split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences: "a NAME b NAME" gives three parts, which is two occurrences.
		assertEquals(log, 1, log.split(name, -1).length - 1);
		assertTrue(log, log.contains(name + ": CREATE"));
		f.delete();
		// The agent's status block is expected within 15 s and must read OK.
		BITEBlock bite = (BITEBlock) await("BITE/WatchAgent", 15000);
		assertNotNull(bite);
		assertEquals("OK", bite.statusString);
	}

	@Test
	public void jvmStatsAgentWritesItsReport() throws Exception {
		Agent.main(new String[] { JvmStatsAgent.class.getName() });
		Report report = (Report) await(JvmStatsAgent.STATUS_BLOCK_NAME, 15000);
		assertNotNull(report);
		// The key set is the failure message, so a missing key shows which keys were present.
		assertTrue(report.memory.keySet().toString(), report.memory.containsKey("STANDARD JVM Total (Upper Bound Estimate) USED"));
		assertTrue(report.memory.get("STANDARD JVM Total (Upper Bound Estimate) USED").value > 0);
		assertTrue(report.threads.get("Live Thread Count").value > 1);
	}

	@Test
	public void deadlockDetectorReportsTwoThreads() throws Exception {
		final Object a = new Object(), b = new Object();
		final AtomicReference<ThreadInfo[]> found = new AtomicReference<ThreadInfo[]>();
		// Each deadlock report is handed to found::set; the loop below waits up to 5 s for the
		// first one.
		DeadlockDetectorDaemon.spawn(100, found::set);
		// Opposite lock orders, with a 300 ms pause while the first lock is held, leave each
		// thread holding one lock and waiting forever for the other.
		Runnable ab = () -> { synchronized (a) { sleep(); synchronized (b) { } } };
		Runnable ba = () -> { synchronized (b) { sleep(); synchronized (a) { } } };
		for (Runnable r : new Runnable[] { ab, ba }) {
			Thread t = new Thread(r, "locked");
			// Daemon threads, so the two stuck threads do not keep the JVM alive after the tests.
			t.setDaemon(true);
			t.start();
		}
		long end = System.currentTimeMillis() + 5000;
		while (found.get() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(2, found.get().length);
		// Both threads are named "locked", so whichever is listed first matches.
		assertEquals("locked", found.get()[0].getThreadName());
	}

	/**
	 * Sleeps 300 ms and restores the interrupt flag instead of propagating it, since a Runnable
	 * cannot throw checked exceptions.
	 */
	private static void sleep() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void timeoutableExecutorCancelsAnOverrunningTask() throws Exception {
		TimeoutableExecutorService exec = new TimeoutableExecutorService(new Log("test"),
				Executors.newSingleThreadExecutor(), 200, TimeUnit.MILLISECONDS);
		Future<String> quick = exec.submit(() -> "done");
		Future<?> slow = exec.submit(() -> {
			Thread.sleep(10000);
			return null;
		});
		assertEquals("done", quick.get());
		try {
			// The 10 s task should be cancelled by the 200 ms limit well within this 5 s wait, so
			// get throws CancellationException.
			slow.get(5, TimeUnit.SECONDS);
		} catch (CancellationException e) {
			assertTrue(slow.isCancelled());
		}
		assertTrue(slow.isCancelled());
		exec.shutdown();
	}
}
