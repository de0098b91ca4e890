/*
 * Makes a DeadlockLogger over a fresh Log named logName, applying logLevel only when it is set and
 * lies between -5 and 5 inclusive; otherwise the Log keeps its own level.
 */
package com.caltenia.util.deadlocks;

import com.caltenia.log.Log;

public class DeadlockLoggerFactory implements DeadlockConsumerFactory {
 
	public String logName = "DeadlockDetectorDaemon";

	public Integer logLevel = null;

	@Override
	public DeadlockConsumer createDeadlockConsumer() {
		Log logger = new Log(logName);
		if (logLevel != null && -5 <= logLevel && logLevel <= 5)
			logger.setLogLevel(logLevel);
		return new DeadlockLogger(logger);
	}
}
