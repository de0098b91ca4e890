package com.caltenia.util.watch;

public class WatchAgentConfig
{
	/**
	 * A value above 0.0 enables the agent; it is a boxed Double, so a null value fails the check.
	 */
	public Double enabled = 0.0;
	
	public int logLevel = 0;
	
	/** Time between status reports, ms */
	public long period = 60000;
	
	/** Offset added to the period-aligned start of the status reports, ms */
	public long offset = 17000;
	
	public WatchConfig watch;
	
	/**
	 * Used to create the watcher when watch is set.
	 */
	public WatchFactory factory = new BasicWatchFactory();
}
