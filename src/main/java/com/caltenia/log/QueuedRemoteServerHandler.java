/*
 * Forwards log records by RPC to a remote server from one background thread, fed through a bounded
 * static queue shared by all instances. The first constructor call starts that thread with its own
 * base path; later instances reuse the running thread and its path. The thread formats each record
 * with LogFormatter and sends it with logger name, message type value and user context, carrying a
 * session id between calls. publish never blocks; on a full queue it counts the overflow and
 * prints only records at int level 0 or below to the console.
 */
package com.caltenia.log;

import com.caltenia.schd.ProcessManager;
import com.caltenia.xplatform.rpc.RPCRequest;
import com.caltenia.xplatform.rpc.RPCResponse;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.LogRecord;

public class QueuedRemoteServerHandler extends LogConsoleHandler {

  public static final int QUEUE_CAPACITY = 1000;

  public static final String THREAD_NAME = "QueuedRemoteServerHandler";

  public static final int MAX_CONSOLE_LEVEL = 0;
  
  // last time an attempt to log was made but queue was already full
  private static transient long lastQueueFull = Long.MIN_VALUE;

  private static AtomicLong consoleOutputCount = new AtomicLong(0L);

  /**
   * Used when the constructor gets null; it matters only for the instance that starts the
   * publisher.
   */
  public String basePath = "http://logserver.example:8080/logs";
  
  public final static int RPC_TIMEOUT = 5000;

  private static final Object MONITOR = new Object();

  private static BlockingQueue<LogRecord> queue 
    = new ArrayBlockingQueue<LogRecord>(QUEUE_CAPACITY, true);

  static RemoteServerPublisher remoteServerPublisher;

  /**
   * The lock makes the null check and thread start atomic, so concurrent constructors start one
   * publisher only.
   */
  private static void startRemoteServerPublisher(String basePathURL) {
    synchronized (MONITOR) {
      if (remoteServerPublisher == null) {
        remoteServerPublisher = new RemoteServerPublisher(queue, basePathURL);
        new Thread(ProcessManager.SYSTEM_THREAD_GROUP, remoteServerPublisher, THREAD_NAME).start();
      }
    }
  }

  public QueuedRemoteServerHandler(String basePath) {
    if (basePath != null) {
      this.basePath = basePath;
    }

    startRemoteServerPublisher(this.basePath);
  }

  private static class RemoteServerPublisher implements Runnable {
    LogFormatter formatter = new LogFormatter();
    
    /**
     * Starts null and is replaced whenever a response carries an id, which is then sent with later
     * requests; only the publisher thread touches it.
     */
    private String sessionID = null;

    BlockingQueue<LogRecord> bqueue;
    
    String basePath;
    
    public RemoteServerPublisher(BlockingQueue<LogRecord> bqueue, String basePath) {
      this.bqueue = bqueue;
       
      this.basePath = basePath;
    }

    public void run() {
      while (true) {
        try {
          LogRecord record = bqueue.take();
          // Plain records and records without a user name are discarded without being sent.
          if (!(record instanceof ExtendedLogRecord)) continue;

          ExtendedLogRecord eRecord = (ExtendedLogRecord)record;

          if (eRecord.getUserName() == null) continue;

          String msg = formatter.format(record);
          
          // Argument order is logger name, message type value, a control object with user name, IP
          // and user-action flag, then the formatted text.
          Object[] args = {
            eRecord.getLoggerName(),
            eRecord.getLogMessageType().getValue(),
            new Log.Ctrl().setUserName(eRecord.getUserName()).setIP(eRecord.getIP()).setUserAction(),
            msg
          };
          
          RPCResponse r = new RPCRequest(
              Log.class.getName(),
              "message",
              null,
              args,
              sessionID
          ).exec(basePath, RPC_TIMEOUT);
          if (r.sID != null) {
            sessionID = r.sID;
          }
          
          // A failed send is only reported on stderr; the record is not retried.
          if (r.errMessage != null) {
            System.err.println("Logging at remote server failed: " + r.errMessage);
          }
        } catch(Throwable e) {
          // this is if things get out of hand
          if (e instanceof OutOfMemoryError) throw ((OutOfMemoryError) e);
          // OutOfMemoryError above ends the publisher for good; any other failure is printed and
          // the next record is taken.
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
 
    // Overflowed records above int level 0 are dropped, not printed.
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
   * Returns the number of overflows while logging n notes, including any from other threads in
   * that window.
   */
  public static long testThroughput(int n) {
    Log log = new Log("test");
    long before = QueuedRemoteServerHandler.getConsoleOutputCount();
    for(int i = 0; i < n; i++) {
      log.note(null, "QueuedRemoteServerHandler: test message %d", i);
    }
    long after = QueuedRemoteServerHandler.getConsoleOutputCount();
    return after - before;
  }
}
