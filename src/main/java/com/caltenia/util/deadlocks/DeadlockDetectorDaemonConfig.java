/*
 * Settings holder: disabled by default, a 5000 ms check period, and a logger factory.
 */
package com.caltenia.util.deadlocks;

public class DeadlockDetectorDaemonConfig {
	public boolean enabled = false;
	public long period = 5000L;
	public DeadlockLoggerFactory factory;
}
