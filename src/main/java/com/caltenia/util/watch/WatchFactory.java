package com.caltenia.util.watch;

import com.caltenia.log.Log;

import java.nio.file.WatchService;
import java.util.concurrent.ThreadFactory;

/**
 * @brief Interface to create Watch services
 * 
 */
interface WatchFactory {

  /**
   * @brief Create Watch service and Wrapper
   * 
   * @param config
   *          Watch configuration
   * @param log
   *          Log object
   * @return WatchServiceWrapper
   */
  public WatchServiceWrapper getDirWatch(WatchConfig config, Log log);

  /**
   * @brief Create Watch service
   * 
   * @param config
   *          Watch configuration
   * @param log
   *          Log object
   * @return BasicWatch
   */
  public BasicWatch getDirWatchService(WatchConfig config, Log log);

  /**
   * @brief Get default Watch service
   * 
   * @return WatchService
   */
  public WatchService getDefaultWatchService();

  /**
   * @brief configure a new ThreadFactory
   * 
   * @param name
   *          name of the factory
   * @param asDaemon
   *          if true make the thread a daemon
   * @return a new factory conforming to a configuration
   */
  public ThreadFactory threadFactory(String name, boolean asDaemon);

}
