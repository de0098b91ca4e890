/*
 * Passes only the events whose kind equals the configured EventKind; the Builder takes the kind
 * from a public field.
 */
package com.caltenia.util.watch;

public class EventKindFilter
implements Filter
{
	private final EventKind kind;
	
	
	public EventKindFilter(EventKind kind)
	{
		this.kind = kind;
	}
	
	
	@Override
	public boolean matches(Event event)
	{
		// kind must be non-null, because equals is called on it.
		return this.kind.equals(event.getEventKind());
	}
	
	
	public static class Builder
	implements FilterBuilder
	{
		public EventKind eventKind;
		
		@Override
		public Filter build()
		{
			return new EventKindFilter(this.eventKind);
		}
	}
}
