/*
 * Passes a watch event when the event's path, as a string, is matched by an AdvancedRegex. The
 * nested Builder builds one from a regex string held in a public field.
 */
package com.caltenia.util.watch;

import com.caltenia.util.AdvancedRegex;

public class AdvancedRegexFilter
implements Filter
{
	private final AdvancedRegex regex;
	
	public AdvancedRegexFilter(AdvancedRegex regex)
	{
		this.regex = regex;
	}
	
	@Override
	public boolean matches(Event event)
	{
		// A null event, or an event with a null path, is rejected before the regex is consulted.
		return event != null && event.getPath() != null
				&& this.regex.matcher(event.getPath().toString()).matches();
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder()
		.append("Filter(")
		.append(this.regex.regex)
		.append(")")
		.toString();
	}
	
	public static class Builder
	implements FilterBuilder
	{
		public String regex;
		
		@Override
		public Filter build()
		{
			AdvancedRegex regex = new AdvancedRegex(this.regex);
			// xInitialize is called here, before the regex is handed to the filter, which then
			// uses it as given.
			regex.xInitialize();
			return new AdvancedRegexFilter(regex);
		}
	}
}
