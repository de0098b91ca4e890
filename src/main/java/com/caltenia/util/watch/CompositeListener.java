/*
 * Fans each event out to a fixed list of listeners, in list order. The Builder builds one listener
 * for each child builder.
 */
package com.caltenia.util.watch;

import java.util.ArrayList;
import java.util.List;

public class CompositeListener
implements WatchListener
{
	private final List<WatchListener> listeners;
	
	public CompositeListener(List<WatchListener> listeners)
	{
		this.listeners = listeners;
	}
	
	@Override
	public void onEvent(Event event)
	{
		for (WatchListener listener : this.listeners)
		{
			// An exception from one listener is not caught, so the listeners after it never
			// receive that event.
			listener.onEvent(event);
		}
	}
	
	
	public static class Builder
	implements WatchListenerBuilder
	{
		public WatchListenerBuilder[] builders;
		
		@Override
		public WatchListener build()
		{
			List<WatchListener> listenerList = new ArrayList<>(this.builders.length);
			for (WatchListenerBuilder b : this.builders)
			{
				listenerList.add(b.build());
			}
			return new CompositeListener(listenerList);
		}
	}
}
