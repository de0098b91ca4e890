package com.caltenia.util.watch;

/**
 * @brief Exception class to be used in watch service
 *
 */
public class WatchException extends RuntimeException {

  /**
   * Unchecked, so watch code can raise it from listener and registration paths without declaring
   * it.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @brief Constructor
   * 
   * @param msg
   *          detailed message of the exception
   */
  public WatchException(String msg) {
    super(msg);
  }

  /**
   * @brief Constructor
   * 
   * @param msg
   *          detailed message of the exception
   * @param cause
   *          Throwable cause
   */
  public WatchException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
