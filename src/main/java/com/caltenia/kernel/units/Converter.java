package com.caltenia.kernel.units;

/**
 * <tt>Converter</tt> represents a function which can be applied to a quantity expressed in a
 * specific measurement unit and return its value in another unit; such a function can simply be an
 * operation like multiplication with a fixed factor; for instance, a multiply converter for
 * converting inches to meters would multiply the value of the quantity expressed in inches by the
 * factor 0.0254, to obtain the same quantity, but expressed in meters. Since conversions can be
 * concatenated and inverted, they also feature a <code>concatenate</code> and an
 * <code>inverse</code> operator.
 * 
 */

public abstract class Converter {
  /**
   * Convert a value of the unit described by this <tt>Converter</tt>.
   * 
   * @param x
   *          The value expressed in this converter unit is to be converted.
   */
  public abstract double convert(double x) throws ConversionException;

  /**
   * Convert a value of the unit described by this <tt>Converter</tt>.
   * 
   * @param x
   *          The value expressed in this converter unit is to be converted.
   */
  public abstract  float convert(float x) throws ConversionException;

  /**
   * Return the inverse of this <tt>Converter</tt>.
   */
  public abstract Converter inverse();

  /**
   * Return <code> true </code> if conversion is linear and <code> false </code> otherwise.
   */
  public abstract boolean isLinear();

  /**
   * Concatenate a converter to this one. The specified converter is applied after this one.
   */
  public abstract Converter concatenate(Converter converter);
}
