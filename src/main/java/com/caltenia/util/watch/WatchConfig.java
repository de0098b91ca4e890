package com.caltenia.util.watch;

import java.util.Map;

public class WatchConfig
{
	/** Whether to watch sub-directories recursively */
	public boolean recursive;
	
	/** Whether to treat symlink-directories as watchable directories */
	public boolean followSymlinks;
	
	/**
	 * Map of WatchListeners to the directories to inspect with this listener 
	 */
	public Map<WatchListenerBuilder, String[]> toWatch;
	
}
