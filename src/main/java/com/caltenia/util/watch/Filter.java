/*
 * Predicate that decides whether a watch event is passed on.
 */
package com.caltenia.util.watch;

public interface Filter
{	
	boolean matches(Event event);
}
