/*
 * Defines the NOTE, WARNING and ERROR message types as name/value pairs, with ways to build or
 * look one up by value and to merge two names by severity.
 */
package com.caltenia.log;

public class LogMessageType {

  private String name;

  private int value;

  public static final String NOTE_NAME = "NOTE";

  public static final String WARNING_NAME = "WARNING";

  public static final String ERROR_NAME = "ERROR";

  /**
   * Values are not in severity order (WARNING 3 is above ERROR 2), so combineNames uses its own
   * ERROR, then WARNING, then NOTE precedence.
   */
  public static final int NOTE_VALUE = 1;

  public static final int ERROR_VALUE = 2;

  public static final int WARNING_VALUE = 3;

  public static final LogMessageType NOTE = new LogMessageType(NOTE_NAME, NOTE_VALUE);

  public static final LogMessageType ERROR = new LogMessageType(ERROR_NAME, ERROR_VALUE);

  public static final LogMessageType WARNING = new LogMessageType(WARNING_NAME, WARNING_VALUE);

  /**
   * Unknown values become NOTE here, while getByValue maps them to ERROR. This builds a new
   * instance that is never == to the constants, and equals is not overridden, so compare by value
   * or name.
   */
  public LogMessageType(int value) {
    if (value == LogMessageType.ERROR_VALUE) {
      this.value = value;
      this.name = LogMessageType.ERROR_NAME;
    } else if (value == LogMessageType.WARNING_VALUE) {
      this.value = value;
      this.name = LogMessageType.WARNING_NAME;
    } else {
      this.value = LogMessageType.NOTE_VALUE;
      this.name = LogMessageType.NOTE_NAME;
    }
  }

  public LogMessageType(String name, int value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public int getValue() {
    return value;
  }

  /**
   * Null or unrecognized names count as NOTE.
   */
  public static String combineNames(String a, String b) {
    if (ERROR_NAME.equals(a) || ERROR_NAME.equals(b)) {
      return ERROR_NAME;
    } else if (WARNING_NAME.equals(a) || WARNING_NAME.equals(b)) {
      return WARNING_NAME;
    } else {
      return NOTE_NAME;
    }
  }

  public static LogMessageType getByValue(int value) {
    if (value == NOTE.getValue()) {
      return NOTE;
    } else if (value == WARNING.getValue()) {
      return WARNING;
    } else if (value == ERROR.getValue()) {
      return ERROR;
    } else {
      return ERROR;
    }
  }

  public String toString() {
    return name;
  }

}
