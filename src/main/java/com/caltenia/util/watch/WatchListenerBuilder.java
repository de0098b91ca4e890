package com.caltenia.util.watch;

/**
 * @brief Interface for building a watch listener
 * 
 */
public interface WatchListenerBuilder {

  /**
   * @brief Create a new listener
   * 
   * @return new watch listener
   */
  public WatchListener build();

}
