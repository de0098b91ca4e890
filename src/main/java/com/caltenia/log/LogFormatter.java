/*
 * Builds the text line for a log record. Raw records return their message unchanged; otherwise the
 * line starts with the record time, shifted by JTime to the record's time zone type, plus the zone
 * label. Time-prefix records then get only their message; extended records get an optional DEBUG
 * tag, message type and code; plain records get level and logger name. The body is a full
 * exception dump with its cause chain, or the message with printf-style parameters applied.
 * Continuation lines are tab-indented and a newline ends the result.
 */
package com.caltenia.log;

import com.caltenia.util.JTime;

import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * default Formatter. The output starts with the record time and its time zone,
 * followed by the message type or, if the log does not come from Log,
 * the level and logger name
 * 
 *
 */
public class LogFormatter extends Formatter {
  
  /**
   * Fixed to UTC so the printed digits are exactly those of the converted millis; FastDateFormat
   * is thread-safe, so one static instance serves all callers.
   */
  protected static final FastDateFormat TIME_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS",TimeZone.getTimeZone("UTC"));
  
  public String format(LogRecord record) {
    ExtendedLogRecord erecord = null;
    if (record instanceof ExtendedLogRecord) {
      erecord = (ExtendedLogRecord)record;
    }

    // Holds the newline position found by the indentation loop near the end.
    int j = 0;
    StringBuilder output = new StringBuilder();;
    String message = "";
    
    // Raw records skip the time, type and trailing newline added below.
    if (erecord != null && erecord.getRawRecord()) {
      return erecord.getMessage();
    }
    
    JTime jtime = JTime.getDefault();

    String timeZone = erecord != null ? erecord.getTimeZone() : null;

    int jtimeZone = JTime.parseTimeType(timeZone);
    // A missing or unparsable zone (0 or below) is labeled "UTC" and left unshifted; a positive
    // type keeps the caller's zone string as the label.
    if (jtimeZone < 0 || jtimeZone == 0) {
      jtimeZone = 0;
      timeZone = "UTC";
    }

    long time = jtime.convertTime(record.getMillis(), 0, jtimeZone);

    // output the time first
    output.append(TIME_FORMATTER.format(new Date(time)));
    output.append(" ").append(timeZone).append(": ");
    // if time prefix was requested, return
    if (erecord != null && erecord.getTimePrefix()) {
      output.append(record.getMessage());
      output.append("\n");
      return (output.toString());
    }
    
    if (record instanceof ExtendedLogRecord) {
      int intLevel = Log.getIntLogLevel(record.getLevel());
      // Only positive int levels get a tag, e.g. an int level of 2 gives "DEBUG (2) NOTE: ".
      if (intLevel > 0) {
        output.append("DEBUG (");
        output.append(intLevel);
        output.append(") ");
      }
      output.append(erecord.getLogMessageType().getName());
      output.append(": ");
      if (erecord.getCode() != null) {
        output.append("(").append(((ExtendedLogRecord)record).getCode()).append(") ");
      }
    } else {
      output.append(record.getLevel()).append(" ");
      output.append(record.getLoggerName()).append(": ");
    }

    Throwable ex = record.getThrown();
    if (ex != null) {
      StringBuilder exBuffer = new StringBuilder();
      // The message goes directly before "Exception" with no separator between them.
      exBuffer.append(record.getMessage());
      exBuffer.append("Exception \"");
      exBuffer.append(ex.toString());
      exBuffer.append("\"");
      
      String msg = record.getSourceClassName();
      if (msg != null) {
        exBuffer.append(", in Class: ");
        exBuffer.append(msg);
      }
      msg = record.getSourceMethodName();
      if (msg != null) {
        exBuffer.append(", in Method: ");
        exBuffer.append(msg);
      }
      exBuffer.append(". Stack dump:");
      StackTraceElement stack[] = ex.getStackTrace();
      if (stack != null) {
        for(int i = 0; i < stack.length; i++) {
          exBuffer.append("\n");
          exBuffer.append(stack[i].toString());
          exBuffer.append(" at line ");
          exBuffer.append(stack[i].getLineNumber());
        }
      }
      
      // process the cause stack
      ex = ex.getCause();
      
      while(ex != null) {
        exBuffer.append("\n");
        exBuffer.append("caused by \"");
        exBuffer.append(ex.getClass().getName());
        exBuffer.append("\":");
        exBuffer.append(ex.getMessage());
        StackTraceElement stackCause[] = ex.getStackTrace();
        if (stackCause != null) {
          for(int i = 0; i < stackCause.length; i++) {
            exBuffer.append("\n");
            exBuffer.append(stackCause[i].toString());
            exBuffer.append(" at line ");
            exBuffer.append(stackCause[i].getLineNumber());
          }
        }
        ex = ex.getCause();
      }
      
      message = exBuffer.toString();
    } else {
      Object[] params = record.getParameters();
      message = record.getMessage();
      // Formatting runs only when parameters exist and the message contains '%'; a bad pattern
      // keeps the raw message and appends the error text instead of losing the record.
      if (params != null && params.length > 0 && message.indexOf('%') > -1) {
        try {
          message = String.format(message, params);
        } catch (Exception e) {
          StringBuilder msg = new StringBuilder(message).append(" - exception while formating parameters: ").append(e.getMessage());
          message = msg.toString();
        }
      }
    }

    // format message
    if (message != null) {
      // Example: "a\nb" becomes "a\n\tb\n", and "a\n" becomes "a\n\t\n" because the trailing
      // newline also gets a tab.
      if (message.indexOf('\n') > -1) {
        // indent every row except for the first one by one tab
        StringBuffer spaceBuffer = new StringBuffer();
        spaceBuffer.append('\t');
        int i = 0;
        while((j = message.indexOf('\n', i)) != -1) {
          output.append(message.substring(i, j+1));
          output.append(spaceBuffer);
          i = j+1;
        }
        output.append(message.substring(i));
        output.append("\n");
        return(output.toString());
      }
      output.append(message);
    }
    
    output.append("\n");
    return (output.toString());
  }
}
