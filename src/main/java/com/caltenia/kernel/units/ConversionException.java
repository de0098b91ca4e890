package com.caltenia.kernel.units;

/**
 * Thrown when a value cannot be converted between two units.
 */
public class ConversionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers of conversions need not catch or declare it.
   */
  public ConversionException(String message) {
    super(message);
  }
}
