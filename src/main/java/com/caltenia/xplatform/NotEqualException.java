/*
 * Checked exception for unequal objects; package-private constructors limit its creation to this
 * package.
 */
package com.caltenia.xplatform;

public class NotEqualException extends Exception {
  NotEqualException() {
    super("Objects not equal.");
  }

  NotEqualException(String msg) {
    super(msg);
  }

  NotEqualException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Keeps the default message while attaching the cause.
   */
  NotEqualException(Throwable cause) {
    super("Objects not equal.", cause);
  }
}
