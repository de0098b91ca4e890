/*
 * Forwards an event to the delegate listener only when the filter matches it, and drops other
 * events silently. The Builder builds the filter first, then the delegate.
 */
package com.caltenia.util.watch;

public class FilteringListener
implements WatchListener
{
	private final Filter predicate;
	private final WatchListener delegate;
	
	public FilteringListener(Filter predicate, WatchListener delegate)
	{
		this.predicate = predicate;
		this.delegate = delegate;
	}
	
	@Override
	public void onEvent(Event event)
	{
		if (this.predicate.matches(event))
		{
			this.delegate.onEvent(event);
		}
	}
	
	
	public static class Builder
	implements WatchListenerBuilder
	{
		public FilterBuilder filter;
		public WatchListenerBuilder listener;

		@Override
		public WatchListener build()
		{
			Filter f = this.filter.build();
			WatchListener l = this.listener.build();
			return new FilteringListener(f, l);
		}
	}
}
