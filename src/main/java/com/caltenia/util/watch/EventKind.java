/*
 * Names the four event kinds this package reports and maps java.nio watch event kinds onto them.
 */
package com.caltenia.util.watch;

import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

public enum EventKind
{
	CREATE,
	MODIFY,
	DELETE,
	OVERFLOW
	;
	
	static EventKind fromWatchEvent(WatchEvent<?> event)
	{
		if (event == null)
		{
			throw new IllegalArgumentException("Event cannot be null");
		}
		// Each standard kind maps to the constant of the same name. A null event, or any other
		// kind, throws IllegalArgumentException.
		WatchEvent.Kind<?> kind = event.kind();
		if (StandardWatchEventKinds.ENTRY_MODIFY.equals(kind))
		{
			return EventKind.MODIFY;
		}
		if (StandardWatchEventKinds.ENTRY_CREATE.equals(kind))
		{
			return EventKind.CREATE;
		}
		if (StandardWatchEventKinds.ENTRY_DELETE.equals(kind))
		{
			return EventKind.DELETE;
		}
		if (StandardWatchEventKinds.OVERFLOW.equals(kind))
		{
			return EventKind.OVERFLOW;
		}
		throw new IllegalArgumentException(
				String.format("Event %s not recognized (kind %s)",
				event,
				kind));
	}
}
