/*
 * Hands log records to a single background thread through a bounded queue shared by every
 * instance; that thread appends them to files using LogFileHandler.getFile and LogFormatter. The
 * thread starts when the class loads and loops for the life of the JVM. publish never blocks: on a
 * full queue the record is counted and the time noted. Then only records at int level 1 or below
 * go to the inherited console output; the rest are dropped.
 */
package com.caltenia.log;

import com.caltenia.schd.ProcessManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.LogRecord;

import org.apache.commons.io.IOUtils;

public class QueuedLogFileHandler extends LogConsoleHandler {
  public static final int QUEUE_CAPACITY = 1000;

  public static final String THREAD_NAME = "QueuedLogFileHandler";

  public static final int MAX_CONSOLE_LEVEL = 1;
  
  // last time an attempt to log was made but queue was already full
  private static transient long lastQueueFull = Long.MIN_VALUE;

  private static AtomicLong consoleOutputCount = new AtomicLong(0L);

  /**
   * Fair queue of 1000 records; being static, every instance feeds the same writer.
   */
  private static BlockingQueue<LogRecord> queue 
    = new ArrayBlockingQueue<LogRecord>(QUEUE_CAPACITY, true);

  static FileWriter fw;

  static {
    fw =  new FileWriter(queue);

    new Thread(ProcessManager.SYSTEM_THREAD_GROUP, fw, THREAD_NAME).start();
  }

  private static class FileWriter implements Runnable {
    LogFileHandler.FilterFormatter filterFormatter = new LogFileHandler.FilterFormatter();
    LogFormatter formatter = new LogFormatter();
    BlockingQueue<LogRecord> bqueue;
    
    public FileWriter(BlockingQueue<LogRecord> bqueue) {
      this.bqueue = bqueue;
    }

    public void run() {
      while (true) {
        try {
          // Blocks until a record arrives; getFile runs before format so a downgraded type is what
          // gets written.
          LogRecord record = bqueue.take();
          if (record == null) continue;

          File file = LogFileHandler.getFile(record, filterFormatter);

          String data = formatter.format(record);

          if (file == null || data == null || data.length() == 0) continue;
          
          OutputStream os = null;
          try {
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file, true);
            IOUtils.write(data, os, "UTF-8");

            os.flush();
          } finally {
            IOUtils.closeQuietly(os);
          }
        } catch(Throwable e) {
          // this is if things get out of hand
          if (e instanceof OutOfMemoryError) throw ((OutOfMemoryError) e);
          // OutOfMemoryError is rethrown and ends the writer, after which the queue fills and all
          // records take the overflow path; any other error is printed and the loop goes on.
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * try to publish to the queue. If queue is full, forward the entry
   * to the console publisher for immediate processing.
   */
  
  @Override
  public void publish(LogRecord record) {
    if (record == null) return;

    if (queue.offer(record)) return;

    consoleOutputCount.incrementAndGet();
    setLastQueueFull(System.currentTimeMillis());
 
    // Overflowed records above int level 1 are dropped rather than printed.
    if (Log.getIntLogLevel(record.getLevel()) > MAX_CONSOLE_LEVEL) return;

    super.publish(record);
  }

  private static void setLastQueueFull(long newValue) {
    lastQueueFull = newValue;
  }

  public static long getLastQueueFull() {
    return lastQueueFull;
  }

  public static long getConsoleOutputCount() {
    return consoleOutputCount.longValue();
  }

  /**
   * Returns the number of overflows while logging n notes; overflows from other threads in that
   * window are counted too.
   */
  public static long testThroughput(int n) {
    Log log = new Log("test");
    long before = QueuedLogFileHandler.getConsoleOutputCount();
    for(int i = 0; i < n; i++) {
      log.note(null, "QueuedLogFileHandler: test message %d", i);
    }
    long after = QueuedLogFileHandler.getConsoleOutputCount();
    return after - before;
  }
}
