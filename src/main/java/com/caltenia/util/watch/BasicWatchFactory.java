/*
 * Creates BasicWatch instances, each on a fresh WatchService from the default file system, and
 * wraps one in a WatchServiceWrapper for getDirWatch. It also supplies thread factories that name
 * their threads from a format and a counter.
 */
package com.caltenia.util.watch;

import com.caltenia.log.Log;

import java.nio.file.FileSystems;
import java.nio.file.WatchService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BasicWatchFactory
implements WatchFactory
{
	@Override
	public WatchServiceWrapper getDirWatch(WatchConfig config, Log log)
	{
		// Each call makes a new BasicWatch and WatchService, configured from the recursive and
		// followSymlinks flags of config.
		return new WatchServiceWrapper(this, config, this.getDirWatchService(config, log), log);
	}
	
	@Override
	public BasicWatch getDirWatchService(WatchConfig config, Log log)
	{
		return new BasicWatch(this.getDefaultWatchService(),
				config.recursive,
				config.followSymlinks,
				log);
	}
	
	@Override
	public final WatchService getDefaultWatchService()
	{
		try
		{
			return FileSystems.getDefault().newWatchService();
		}
		catch (Exception err)
		{
			// Any failure to create the service, including IOException, is rethrown as
			// WatchException.
			throw new WatchException("Error when trying to create a new WatchService", err);
		}
	}
	
	@Override
	public ThreadFactory threadFactory(String nameFormat, boolean daemon)
	{
		return new NamingThreadFactory(nameFormat, daemon);
	}
	
	
	private static class NamingThreadFactory
	implements ThreadFactory
	{
		private final String nameFormat;
		private final boolean daemon;
		private final AtomicInteger counter;
		
		NamingThreadFactory(String nameFormat, boolean daemon)
		{
			this.nameFormat = nameFormat;
			this.daemon = daemon;
			this.counter = new AtomicInteger(0);
		}
		
		@Override
		public Thread newThread(Runnable r)
		{
			// The counter starts at 0, so the format "worker-%d" names the threads worker-0,
			// worker-1 and so on.
			Thread result = new Thread(r, String.format(this.nameFormat, this.counter.getAndIncrement()));
			result.setDaemon(this.daemon);
			return result;
		}
	}
}
