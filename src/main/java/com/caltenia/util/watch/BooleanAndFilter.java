/*
 * Combines child filters with a logical AND and stops at the first child that rejects the event.
 * Its Builder builds every child builder in array order.
 */
package com.caltenia.util.watch;

import java.util.ArrayList;
import java.util.List;

public class BooleanAndFilter
implements Filter
{
	private final List<Filter> predicates;
	
	public BooleanAndFilter(List<Filter> predicates)
	{
		this.predicates = predicates;
	}
	
	
	@Override
	public boolean matches(Event event)
	{
		// An empty list rejects every event instead of accepting all of them.
		if (this.predicates.isEmpty())
		{
			return false;
		}
		for (Filter predicate : this.predicates)
		{
			if (!predicate.matches(event))
			{
				return false;
			}
		}
		return true;
	}
	
	
	public static class Builder
	implements FilterBuilder
	{
		public FilterBuilder[] filters;
		
		@Override
		public Filter build()
		{
			List<Filter> filterList = new ArrayList<>(this.filters.length);
			for (FilterBuilder b : this.filters)
			{
				filterList.add(b.build());
			}
			return new BooleanAndFilter(filterList);
		}
	}
}
