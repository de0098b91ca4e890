package com.caltenia.util.watch;

import com.caltenia.log.Log;
import com.caltenia.mgmt.BITEBlock;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @brief Class that enclose Watch service behaviour.
 * 
 */
public class WatchServiceWrapper {

  private final WatchFactory f;

  private final WatchConfig config;

  private final Watch watch;

  private final Log log;

  private final AtomicBoolean isRunning;

  /**
   * @brief Constructor
   * 
   * @param f
   *          watch factory
   * @param config
   *          watch configuration
   * @param watch
   *          watch
   * @param log
   *          log object
   */
  public WatchServiceWrapper(WatchFactory f, WatchConfig config, Watch watch,
      Log log) {

    this.f = f;
    this.config = config;
    this.watch = watch;
    this.log = log;

    isRunning = new AtomicBoolean(false);
  }

  /**
   * @brief Start the watch service.
   */
  public void start() {

    log.noteCtrl(Log.Ctrl.L0, "Starting the service");

    // Listeners are registered on every call, even when the service is already running, so a
    // second start adds them again.
    registerListeners();

    log.noteCtrl(Log.Ctrl.L1, "All listeners registered");

    // Only the first caller after construction or stop starts a thread; the check is atomic, so
    // concurrent starts spawn at most one.
    if (isRunning.compareAndSet(false, true)) {

      // Non-daemon thread, so a running watch keeps the JVM alive until stop closes it.
      ThreadFactory tf = f.threadFactory("WatchServiceWrapper-%d", false);

      ExecutorService single = Executors.newSingleThreadExecutor(tf);
      single.execute(watch);
      single.shutdown();

      log.noteCtrl(Log.Ctrl.L1, "Service thread started");
    }
  }

  /**
   * @brief Stop the watch service.
   */
  public void stop() {

    // Check and set are separate steps, so two concurrent stops may both close the watch.
    if (isRunning.get()) {
      log.noteCtrl(Log.Ctrl.L0, "Stopping the service");

      isRunning.set(false);

      try {
        // A failed close is logged and swallowed; the wrapper still reports not running.
        watch.close();
      } catch (IOException e) {

        log.errorCtrl(Log.Ctrl.L0, "Error when stopping the service: %s - %s",
            e.getClass().getName(), e.getMessage());
        log.exceptionCtrl(Log.Ctrl.L1, e);
      }
    }
  }

  /**
   * @brief Get the status of this agent
   * 
   * @param timestamp
   *          timestamp of the status
   * 
   * @return BITE block that represent the status of this service.
   */
  BITEBlock getStatus(long timestamp) {

    // Always reports OK with code 0, whatever the watch state.
    return new BITEBlock("BITE/WatchAgent", timestamp, "Watch", "OK", 0);
  }

  private void registerListeners() {

    // One listener is built per builder and shared by all of that builder's directories.
    for (Map.Entry<WatchListenerBuilder, String[]> e : config.toWatch.entrySet()) {
      WatchListener listener = e.getKey().build();

      for (String dirToWatch : e.getValue()) {

        watch.add(Paths.get(dirToWatch), listener);
      }
    }
  }
}
