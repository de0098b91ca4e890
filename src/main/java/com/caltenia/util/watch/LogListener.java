/*
 * Logs the path and kind of each event through a Log, at a fixed level and with a configured
 * message. The Builder turns an integer level into a Log.Ctrl.
 */
package com.caltenia.util.watch;

import com.caltenia.log.Log;

public class LogListener
implements WatchListener
{
	private final Log log;
	private final Log.Ctrl level;
	private final String message;
	
	public LogListener(Log log, Log.Ctrl level, String message)
	{
		this.log = log;
		this.level = level;
		this.message = message;
	}
	
	@Override
	public void onEvent(Event event)
	{
		// message serves as the format and receives two arguments: the path first, then the kind.
		this.log.noteCtrl(
				this.level,
				this.message,
				event.getPath(),
				event.getEventKind());
	}
	
	
	public static class Builder
	implements WatchListenerBuilder
	{
		public String logName;
		public int logLevel;
		public String message;
		
		@Override
		public WatchListener build()
		{
			return new LogListener(
					new Log(this.logName),
					LogListener.Builder.logLevelFromInt(this.logLevel),
					this.message);
		}
		
		private static final Log.Ctrl logLevelFromInt(int i)
		{	
			// Values 0 to 5 map to L0 to L5. Any other value, such as 6 or -1, throws
			// WatchException.
			switch (i)
			{
			case 0: return Log.Ctrl.L0;
			case 1: return Log.Ctrl.L1;
			case 2: return Log.Ctrl.L2;
			case 3: return Log.Ctrl.L3;
			case 4: return Log.Ctrl.L4;
			case 5: return Log.Ctrl.L5;
			default:
				throw new WatchException(String.format("Log level out of range: %s", i));
			}
		}
	}
}
