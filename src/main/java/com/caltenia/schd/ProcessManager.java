package com.caltenia.schd;

/**
 * Start and end marks of a program's process, and the thread group of its system threads.
 * The programs here run on their own, with no supervisor to tell: the marks do nothing.
 */
public final class ProcessManager {
	/**
	 * Created once, when the class is loaded; all system threads share this group.
	 */
	public static final ThreadGroup SYSTEM_THREAD_GROUP = new ThreadGroup("system");

	private ProcessManager() {
	}

	/**
	 * Both marks do nothing, so they can be called at any time.
	 */
	public static void processReady() {
	}

	public static void processExit() {
	}
}
