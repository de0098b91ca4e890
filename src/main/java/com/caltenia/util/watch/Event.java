/*
 * An immutable record of one change to a watched path, holding the path and the kind of change.
 * Equality and hash use both, so the same change seen twice collapses to one entry in a set or
 * map.
 */
package com.caltenia.util.watch;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A change of a watched path.
 */
public class Event
{
	private final Path path;
	private final EventKind eventKind;
	
	public Event(Path path, EventKind eventKind)
	{
		this.path = path;
		this.eventKind = eventKind;
	}
	
	public Path getPath()
	{
		return this.path;
	}
	
	public EventKind getEventKind()
	{
		return this.eventKind;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Null fails instanceof, so it is never equal to an event.
		if (!(obj instanceof Event))
		{
			return false;
		}
		Event other = (Event) obj;
		return Objects.equals(this.path, other.path) && this.eventKind == other.eventKind;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(this.path, this.eventKind);
	}
	
	@Override
	public String toString()
	{
		return this.eventKind + " " + this.path;
	}
}
