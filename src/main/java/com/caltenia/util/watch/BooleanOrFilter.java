/*
 * Combines child filters with a logical OR and accepts on the first child that matches, so later
 * children are not evaluated. The Builder builds each child builder in array order.
 */
package com.caltenia.util.watch;

import java.util.ArrayList;
import java.util.List;

public class BooleanOrFilter
implements Filter
{
	private final List<Filter> predicates;
	
	public BooleanOrFilter(List<Filter> predicates)
	{
		this.predicates = predicates;
	}
	
	
	@Override
	public boolean matches(Event event)
	{
		// An empty list rejects every event, the same result as when no child matches.
		if (this.predicates.isEmpty())
		{
			return false;
		}
		for (Filter predicate : this.predicates)
		{
			if (predicate.matches(event))
			{
				return true;
			}
		}
		return false;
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
			return new BooleanOrFilter(filterList);
		}
	}
}
