package com.caltenia.util.watch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * A wrapper which delays passing events to a delegate WatchListener.
 * </p>
 * <p>
 * Each event is scheduled to be delivered after the debounce delay.
 * Scheduled deliveries are stored in a map keyed by the event
 * (see the inner class <tt>Command</tt> below); when an equal event arrives
 * while a delivery is still pending, the pending one is cancelled and
 * the delivery is rescheduled.
 * </p>
 */
public class DebouncingListener
implements WatchListener
{
	/**
	 * The key is the event, so equal events share one entry; a delivery removes its own entry once it has run.
	 */
	private final ConcurrentMap<Command, ScheduledFuture<?>> debounced;
	
	private final ScheduledThreadPoolExecutor exec;
	private final long debounceDelay;
	private final WatchListener delegate;
	
	
	public DebouncingListener(long debounceDelay, int poolSize, WatchListener delegate)
	{
		this.debounced = new ConcurrentHashMap<>();
		this.exec = DebouncingListener.newExec(poolSize);
		this.debounceDelay = debounceDelay;
		this.delegate = delegate;
	}
	
	
	@Override
	public void onEvent(Event event)
	{
		Command cmd = new Command(event, this.delegate);
		// compute runs atomically per key, so two equal events can't both leave a delivery
		// pending.
		this.debounced.compute(cmd, (c, future) -> {
			if (future != null)
			{
				// cancel(false) lets a delivery that is already running finish.
				future.cancel(false);
			}
			final ScheduledFuture<?>[] scheduled = new ScheduledFuture<?>[1];
			scheduled[0] = this.exec.schedule(() -> {
				try
				{
					c.run();
				}
				finally
				{
					this.debounced.computeIfPresent(c, (k, f) -> f == scheduled[0] ? null : f);
				}
			}, this.debounceDelay, TimeUnit.MILLISECONDS);
			return scheduled[0];
		});
	}
	
	public void stop()
	{
		// Pending deliveries are dropped, not run.
		this.exec.shutdownNow();
	}
	
	
	public static class Builder
	implements WatchListenerBuilder
	{
		/** Debounce time, ms */
		public long debounce = 1000;
		
		/** Pool size */
		public int poolSize = 1;
		
		public WatchListenerBuilder listener;
		
		@Override
		public WatchListener build()
		{
			DebouncingListener debouncer = new DebouncingListener(this.debounce, this.poolSize, this.listener.build());
			return debouncer;
		}
	}
	
	
	private final static ScheduledThreadPoolExecutor newExec(int poolSize)
	{
		final BasicWatchFactory watchFactory = new BasicWatchFactory();
		// Worker threads are not daemons, so stop() must be called or the JVM stays alive.
		final ThreadFactory threadFactory = watchFactory.threadFactory("Debouncing-worker-%s", false);
		final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(poolSize, threadFactory);
		return exec;
	}
	
	
	private static class Command
	implements Runnable
	{
		private final Event event;
		private final WatchListener delegateListener;
		
		public Command(Event event, WatchListener delegateListener)
		{
			this.event = event;
			this.delegateListener = delegateListener;
		}
		
		@Override
		public void run()
		{
			this.delegateListener.onEvent(this.event);
		}
		
		@Override
		public int hashCode()
		{
			// Only the event counts; delegateListener is left out of equality, and equals matches
			// this.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.event == null) ? 0 : this.event.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (this.getClass() != obj.getClass())
				return false;
			Command other = (Command) obj;
			if (this.event == null)
			{
				if (other.event != null)
					return false;
			}
			else if (!this.event.equals(other.event))
				return false;
			return true;
		}
		
		@Override
		public String toString()
		{
			return new StringBuilder()
			.append("Command [")
			.append(this.event.getPath())
			.append(", ")
			.append(this.event.getEventKind())
			.append("]")
			.toString();
		}
	}
}
