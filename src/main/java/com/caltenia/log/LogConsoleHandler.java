package com.caltenia.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Console handler that can write log messages to the console.
 * 
 */
public class LogConsoleHandler extends ConsoleHandler {

	/**
	 * LogConsoleHandler constructor
	 */
	public LogConsoleHandler() {
		super();
		setFormatter(new LogFormatter());
		setLevel(Level.ALL);
	}

	/**
	 * Set newFormatter as default formatter
	 */
	public final synchronized void setFormatter(Formatter newFormatter) {
		super.setFormatter(newFormatter);
	}

	/**
	 * Set newLevel as default level
	 */
	public final synchronized void setLevel(Level newLevel) {
		super.setLevel(newLevel);
	}

	/**
	 * Method that prepares LogRecord for output and publishes it
	 * 
	 * @param record
	 *            - the LogRecord record for publishing
	 */
	public void publish(LogRecord record) {
		if (!isLoggable(record))
			return;
		try {
			// Extended records are formatted fully here and then marked raw, with parameters
			// cleared, so that the formatter call in super.publish should not add a prefix or
			// apply the parameters a second time.
			if (record instanceof ExtendedLogRecord) {
				record.setMessage(record.getLoggerName() + ": "
						+ getFormatter().format(record));
				record.setParameters(null);
				((ExtendedLogRecord) record).setRawRecord(true);
			} else {
				// Plain records with a thrown exception are left untouched so that the stack trace
				// stays intact.
				if (record.getThrown() == null
				// for stacktrace
				) {
					String message = record.getMessage();
					Object[] params = record.getParameters();
					// Parameters are applied with String.format only when the message contains
					// '%'. A message with parameters but no '%' keeps its parameters for the
					// formatter.
					if (params != null && params.length > 0
							&& message.indexOf('%') > -1) {
						record.setMessage(record.getLoggerName() + ": "
								+ String.format(message, params));
						record.setParameters(null);
					}
				}
			}
		} catch (Exception ex) {
			// A formatting failure drops the record instead of publishing it half-built.
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}
		super.publish(record);
	}
}
