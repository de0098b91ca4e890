/*
 * Builds a service report log from records of every other logger. Each ExtendedLogRecord reaching
 * LogHandler goes to the Filter kept for its logger name. That Filter re-logs the record to the
 * shared "serviceReport" log only while its caps hold: at most 8 records of type 3, 12 of type 2,
 * and 3 of any one message text. Counts are kept per logger name and are never reset.
 */
package com.caltenia.util;

import com.caltenia.log.ExtendedLogRecord;
import com.caltenia.log.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public final class ServiceReport {
    private static final String SERVICE_REPORT_NAME = "serviceReport";

	private ServiceReport() {
		// Prevent instantiation.
	}

	private static final Log log = new Log(SERVICE_REPORT_NAME, "Service report log");

	static {
		log.note("", "System started");
	}

	static class Filter {
		static final int MAX_WARNINGS_COUNT = 8;
		static final int MAX_ERRORS_COUNT = 12;
		static final int MAX_MSG_COUNT = 3;

		int warningsCount = 0;
		int errorsCount = 0;
		Map<String, Integer> msgCountMap = new HashMap<String, Integer>();

		synchronized void publish(ExtendedLogRecord record) {
            // Records from the report's own logger are dropped, so records re-logged here are not
            // filtered and logged again.
            if (SERVICE_REPORT_NAME.equals( record.getLoggerName())) {
                return;
			}
			int type = record.getLogMessageType().getValue();
			if (type == 1) {
				return;
			}
			if (type == 3) {
				if (warningsCount >= MAX_WARNINGS_COUNT) {
					return;
				}
			}
			if (type == 2) {
				if (errorsCount >= MAX_ERRORS_COUNT) {
					return;
				}
			}
			String msg = record.getMessage();
			Integer msgCount = msgCountMap.get(msg);
			if (msgCount == null) {
				msgCount = 0;
			}
			// A fourth record with the same text returns here before the type counters change, so
			// a repeat does not use up the warning or error quota.
			if (msgCount >= MAX_MSG_COUNT) {
				return;
			}
			msgCountMap.put(msg, msgCount + 1);
			if (type == 3) {
				warningsCount += 1;
			}
			if (type == 2) {
				errorsCount += 1;
			}
			log.log(record);
		}

		static Map<String, Filter> map = new HashMap<String, Filter>();

		/**
		 * Synchronized on the class, so two threads asking for a new logger name still share one
		 * Filter.
		 */
		static synchronized Filter getInstance(String logName) {
			Filter x = map.get(logName);
			if (x == null) {
				x = new Filter();
				map.put(logName, x);
			}
			return x;
		}
	}

	public static class LogHandler extends Handler {
		@Override
		public void publish(LogRecord record) {
			try {
				if (!(record instanceof ExtendedLogRecord)) {
					return;
				}
				ExtendedLogRecord erecord = (ExtendedLogRecord) record;
				Filter.getInstance(erecord.getLoggerName()).publish(erecord);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void close() throws SecurityException {
		}

		@Override
		public void flush() {
		}
	}
}
