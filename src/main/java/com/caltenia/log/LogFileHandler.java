/*
 * Writes each log record straight to a per-logger file, appending one formatted line under a
 * JVM-wide lock. publish first calls getFile, which may downgrade known client-disconnect
 * exceptions, then formats with LogFormatter, so the downgrade shows in the written text. getFile
 * also picks the file from the logger name and a time converted for the record's time zone. It
 * returns null once the file is past its size limit, which silently drops the record. The static
 * getFile and FilterFormatter are reused by QueuedLogFileHandler's writer thread, and failures are
 * printed, never propagated.
 */
package com.caltenia.log;

import com.caltenia.util.JTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.io.IOUtils;

/**
 * this sink basically just outputs data to files and ignores any exceptions
 * 
 *
 */
public class LogFileHandler extends Handler {

  LogFormatter formatter = new LogFormatter();
  
  /**
   * Static, so appends from every instance of this handler in the JVM are serialized, not just
   * those of one handler.
   */
  private static final Object MONITOR = new Object();
  
  FilterFormatter filterFormatter = new FilterFormatter();
  
  /**
   * Each entry must equal FilterFormatter's output character for character; a change in an
   * exception's toString text or source class stops the match.
   */
  static final String[] filterRecords = new String[] {
    "Exception \"ClientAbortException:  java.net.SocketException: Connection closed by remote host\", in Class: org.apache.catalina.core.StandardHostValve, in Method: status",
    "Exception \"java.net.SocketException: Connection reset\", in Class: org.apache.tomcat.util.net.PoolTcpEndpoint, in Method: processSocket",
    "Exception \"java.net.SocketException: Software caused connection abort: socket write error\", in Class: org.apache.tomcat.util.net.PoolTcpEndpoint, in Method: processSocket",
    "Exception \"java.net.SocketException: Software caused connection abort: recv failed\", in Class: org.apache.tomcat.util.net.PoolTcpEndpoint, in Method: processSocket",
    "Exception \"java.net.SocketException: Broken pipe\", in Class: org.apache.tomcat.util.net.PoolTcpEndpoint, in Method: processSocket",
  };

  /**
   * Lookup copy of the strings above, giving an exact-match contains check per record.
   */
  static final Set<String> filterRecord =
    new HashSet<String>(Arrays.asList(filterRecords));
  
  /**
   * Renders only the exception part of a record, in the same shape LogFormatter writes after the
   * message; a record without a thrown exception yields an empty string, which never matches the
   * filter set.
   */
  public static class FilterFormatter extends Formatter {
    public String format(LogRecord record) {
      StringBuffer output = new StringBuffer();

      Throwable ex = record.getThrown();
      if (ex != null) {
        StringBuffer exBuffer = new StringBuffer();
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

        output.append(exBuffer);
      }
      return (output.toString());
    }
  }
  
  
  protected static File getFile(LogRecord record, FilterFormatter fformatter) {
    try {
      ExtendedLogRecord erecord = null;
      if (record instanceof ExtendedLogRecord) {
        erecord = (ExtendedLogRecord)record;
      }
     
      // downgrade the level of known server-side connection aborts
      String filterData = fformatter.format(record);
      if (filterRecord.contains(filterData)) {
        if (erecord != null) {
          erecord.setLogMessageType(LogMessageType.NOTE);
        } else {
          record.setLevel(Level.INFO);
        }
      }

      // A plain LogRecord carries no time zone, so null is parsed; a negative result falls back to
      // type 0.
      String timeZone = erecord != null ? erecord.getTimeZone() : null;

      int jtimeZone = JTime.parseTimeType(timeZone);
      if (jtimeZone < 0) {
        jtimeZone = 0;
      }

      long time = JTime.getDefault().convertTime(record.getMillis(),
        0, jtimeZone);

      // Every non-extended record goes to the file keyed by "other" instead of its logger name.
      String fileName = Log.getFileName((erecord != null)?record.getLoggerName():"other", time);

      File file = new File(fileName);

      Long sizeLimit = (erecord != null)?erecord.getSizeLimit() : null;

      // Default cap is 110000000 bytes and -1 means unlimited; the check uses the length before
      // appending, so a file at 109999999 bytes still takes one more record of any size.
      if (sizeLimit == null) {
        sizeLimit = 110000000L;
      } else {
        if (sizeLimit == -1)
          sizeLimit = Long.MAX_VALUE;
      }
      if (file.length() <= sizeLimit) {
        return file;
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  
  public void publish(LogRecord record) {
    try {
      // Must run before format: getFile may change the message type or level, and the formatter
      // prints whichever it finds.
      File file = getFile(record, filterFormatter);
      String data = formatter.format(record);
      if (file == null || data == null || data.length() == 0) return;

      // The file is opened, appended and closed per record, so no stream outlives this block.
      synchronized (MONITOR) {
        OutputStream os = null;
        try {
          file.getParentFile().mkdirs();
          os = new FileOutputStream(file, true);
          IOUtils.write(data, os, "UTF-8");

          os.flush();
        } finally {
          IOUtils.closeQuietly(os);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * No stream is held between publish calls, so there is nothing to close or flush.
   */
  public void close() throws SecurityException {
  }

  public void flush() {
  }
}
