package com.caltenia.util.watch;

/**
 * @brief Listener interface for watched events.
 * 
 */
public interface WatchListener {

  /**
   * @brief Do something in response to the event<br>
   * The implementation must not throw exceptions.
   * 
   * @param e
   *          event to be caught
   */
  public void onEvent(Event e);

}
