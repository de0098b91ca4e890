package com.caltenia.kernel.units;

/**
 * <tt>Identity</tt> is the identity converter for conversion operations upon a quantity of a certain
 * measurement unit, such as inches, pounds, etc. It does not change the quantity.
 * 
 */

public class Identity extends Converter {

  /**
   * Return this <tt>Identity</tt> since its inverse is itself.
   */
  public Converter inverse() {
    // Identity holds no state, so it can serve as its own inverse.
    return this;
  }

  /**
   * Converts the supplied amount (returns it).
   */
  public double convert(double amount) {
    return amount;
  }

  /**
   * Converts the supplied amount (returns it).
   */
  public float convert(float amount) {
    return amount;
  }

  /**
   * Indicates that this <tt>Identity</tt> is linear.
   */
  public boolean isLinear() {
    // The identity maps 0 to 0 and scales proportionally, so it counts as linear.
    return true;
  }

  /**
   * Return the result of concatenating another <tt>Converter</tt> to this one. Of course, the
   * result is the other converter.
   * 
   * @param converter
   *          The converter to combine with this one.
   */
  public Converter concatenate(Converter converter) {
    // Identity followed by a converter is that converter. A null argument is returned as null.
    return converter;
  }
}
