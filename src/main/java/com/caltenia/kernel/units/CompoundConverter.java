package com.caltenia.kernel.units;

/**
 * <tt>CompoundConverter</tt> represents a compound of two converters which act on an object. A
 * missing (null) converter is replaced by an identity converter.
 */

public class CompoundConverter extends Converter {

  private Converter first;

  private Converter second;

  /**
   * Constructs the first and second converters. If these converters are null, creates an identity
   * converter.
   */
  public CompoundConverter(Converter first, Converter second) {
    // Missing converters become Identity, so convert never dereferences null.
    if (first == null) {
      this.first = new Identity();
    } else
      this.first = first;
    if (second == null) {
      this.second = new Identity();
    } else
      this.second = second;
  }

  /**
   * Return the inverse of this <tt>CompoundConverter</tt>.
   */
  public Converter inverse() {
    // The order is reversed: undoing second(first(x)) applies second's inverse first, then first's
    // inverse.
    return new CompoundConverter(second.inverse(), first.inverse());
  }

  /**
   * Return the result of converting an quantity <tt>x</tt> according to this
   * <tt>CompoundConverter</tt> : <tt>second(first(x))</tt>
   */
  public double convert(double x) {
    // Identity shortcuts give the same result as the full chain; they only skip a call.
    if (first instanceof Identity) {
      return second.convert(x);
    }
    if (second instanceof Identity) {
      return first.convert(x);
    }
    return second.convert(first.convert(x));
  }
  
  /**
   * Return the result of converting an quantity <tt>x</tt> according to this
   * <tt>CompoundConverter</tt> : <tt>second(first(x))</tt>
   */
  public float convert(float x) {
    if (first instanceof Identity) {
      return second.convert(x);
    }
    if (second instanceof Identity) {
      return first.convert(x);
    }
    return second.convert(first.convert(x));
  }

  /**
   * Return the result of concatenating another <tt>Converter</tt> to this one.
   * 
   * @param that The converter to combine with this one.
   */
  public Converter concatenate(Converter that) {
    if (that == null) {
      return null;
    }
    // Nests without flattening, so each concatenation adds one more level of wrapping.
    return new CompoundConverter(this, that);
  }

  /**
   * Indicates if both the converters of this <tt>CompoundConverter</tt> are linear; if they are,
   * returns true.
   */
  public boolean isLinear() {
    // A chain is linear only if every part is; one AddConverter makes it non-linear.
    return first.isLinear() && second.isLinear();
  }
}
