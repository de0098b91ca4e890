package com.caltenia.kernel.units;

/**
 * <tt>AddConverter</tt> adds a fixed offset to a value. (degrees C = K - 273.15)
 * 
 */
public class AddConverter extends Converter {

  /**Offset.*/
  private double offset = 0;

  /**
   * Constructs a<tt>Addconverter</tt> with the specified offset.
   */

  public AddConverter(double offset) {
    this.offset = offset;
  }
  
  /**
   * Return offset.
   */
  public double getOffset(){
	  return offset;
  }

  /**
   * Return the inverse of this <tt>AddConverter</tt>.
   */
  public Converter inverse() {
    // The inverse negates the offset, e.g. +273.15 inverts to -273.15.
    return new AddConverter(-offset);
  }
  
  /**
   * Return the result of converting an quantity <tt>x</tt> according to this <tt>AddConverter</tt> : 
   * <tt>x + offset</tt>
   */
  public double convert(double x) { 
    return x + offset; 
  }

  /**
   * Return the result of converting an quantity <tt>x</tt> according to this <tt>AddConverter</tt> : 
   * <tt>x + offset</tt>
   */
  public float convert(float x) 
  { 
    // The sum is computed in double, then narrowed to float.
    return (float) ( x + offset); 
  }
  
  /**
   * Indicates that this <tt>AddConverter</tt> is not linear.
   */
  public boolean isLinear() {
    // An offset makes the conversion affine rather than linear. False is returned even for an
    // offset of 0.
    return false;
  }
  
  /**
   * Return the result of concatenating another <tt>Converter</tt> to this one. Unless the other
   * converter is the identity converter or a <tt>AddConverter</tt> -- in which case we return a
   * converter which is a <tt>AddConverter</tt> object -- we return <tt>CompoundConverter</tt>.
   * 
   * @param converter
   *          The converter to combine with this one.
   */
  public Converter concatenate(Converter converter) {
    if (converter == null) {
      // A null argument yields null here, whereas CompoundConverter's constructor turns null into
      // Identity.
      return null;
    }
    if (converter instanceof Identity) {
      return this;
    }
    if (converter instanceof AddConverter) {
      // Offsets add, so +273.15 followed by -273.15 collapses to a single offset of 0.
      double newOffset = this.offset + ((AddConverter) converter).getOffset();
      return new AddConverter(newOffset);
    }
    return new CompoundConverter(this, converter);
  }
}
