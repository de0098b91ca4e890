/*
 * Plugs into java.util.logging as a Filter that never rejects anything; isLoggable ignores its
 * argument, even null.
 */
package com.caltenia.log;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Accepts every record.
 * 
 *
 */
public class LogFilter implements Filter {
  public LogFilter() {
  }

  public boolean isLoggable(LogRecord record) {
    return true;
  }
}
