package com.caltenia.kernel.units;

import java.util.Arrays;

/**
  * <tt>Dimension</tt> is used to specify a measure of a physical quantity, consisting 
  * of the exponents of the principal dimensions the of the International 
  * System of Units  of Measurement (SI): amount of electric current 
  * (<tt>A = Ampere</tt>), candela (<tt>cd</tt>), temperature 
  * (<tt>K = Degree Kelvin</tt>), mass (<tt>kg = Kilogram</tt>), linear distance 
  * (<tt>m = Meter</tt>), amount of substance (<tt>mol</tt>) and time (<tt>s = second</tt>).
  *
 */

public class Dimension {

  /**Vector storage for dimension.*/
  public int[] dimension = new int[7];

  /**
    * Constructs an empty <tt>Dimension</tt> (equivalent with dimensionless).
    */
  public Dimension() {
    Arrays.fill(dimension, 0);
  }

  /**
    * Constructs a <tt> Dimension </tt> with the specified values for each of
    * the 7 dimension components.
    *
    * @param A Ampere exponent.
    * @param cd Candela exponent.
    * @param K Temperature (degree Kelvin) exponent.
    * @param kg Mass exponent.
    * @param m Distance (meters) exponent.
    * @param mol Amount of substance exponent.
    * @param s Second exponent.
   */

  public Dimension(int A, int cd, int K, int kg, int m, int mol, int s) {
    // Index order is A, cd, K, kg, m, mol, s, and every method relies on it. Metre per second is
    // (0,0,0,0,1,0,-1).
    dimension[0] = A; dimension[1] = cd; dimension[2] = K;
    dimension[3] = kg; dimension[4] = m; dimension[5] = mol;
    dimension[6] = s;
  }

  /**
   * Creates a dimension with a single element set to the specified value.
   *
   * @param what The value.
   * @param where An integer from 0 to 6 where to put the value.
   */
  public Dimension(int what, int where) {
    // An index outside 0..6 is ignored, leaving a dimensionless result.
    if (where >= 0 && where < 7)
      dimension[where] = what;
  }

  /**
   * Create and return a string representation of this dimension.
   */
  public String toString() {
    // An exponent of 1 is written without a number. Metre per second squared prints as "m*s-2",
    // and dimensionless prints as "".
    String newString = "";
    if (dimension[0] != 0) {
      if (dimension[0] == 1)
        newString += "A*";
      else
        newString += "A" + dimension[0] + "*";
    }
    if (dimension[1] != 0) {
      if (dimension[1] == 1)
        newString += "cd*";
      else
        newString += "cd" + dimension[1] + "*";
    }
    if (dimension[2] != 0) {
      if (dimension[2] == 1)
        newString += "K*";
      else
        newString += "K" + dimension[2] + "*";
    }
    if (dimension[3] != 0) {
      if (dimension[3] == 1)
        newString += "kg*";
      else
        newString += "kg" + dimension[3] + "*";
    }
    if (dimension[4] != 0) {
      if (dimension[4] == 1)
        newString += "m*";
      else
        newString += "m" + dimension[4] + "*";
    }
    if (dimension[5] != 0) {
      if (dimension[5] == 1)
        newString += "mol*";
      else
        newString += "mol" + dimension[5] + "*";
    }
    if (dimension[6] != 0) {
      if (dimension[6] == 1)
        newString += "s*";
      else
        newString += "s" + dimension[6] + "*";
    }
    // Removes the "*" left after the last factor.
    if (newString.endsWith("*"))
      return newString.substring(0, newString.length() - 1);
    else
      return newString;
  }

  /**
   * Return a dimension whose corresponding unit is the result of multiplying the
   * ones corresponding to the given dimensions. The multiplication of dimension
   * classes is additive (for the exponent parts). Required for compatibility with
   * mathematical operations involving units.
   */
  public Dimension multiply(Dimension that) {
    // A null argument yields null rather than an exception.
    if (that == null) return null;
   int [] d = this.dimension;
   int [] e = that.dimension;
   // Exponents add. m (m=1) times m*s-1 gives m2*s-1.
   return new Dimension(d[0]+e[0],d[1]+e[1],d[2]+e[2],d[3]+e[3],d[4]+e[4],d[5]+e[5],d[6]+e[6]);
  }

  /**
   * Return a dimension whose corresponding unit is the result of dividing the
   * ones corresponding to the given dimensions. The division of dimension
   * classes is subtractive (for the exponent parts). Required for compatibility with
   * mathematical operations involving units.
   */
  public Dimension divide(Dimension that) {
    if (that == null) return null;
   int [] d = this.dimension;
   int [] e = that.dimension;
   return new Dimension(d[0]-e[0],d[1]-e[1],d[2]-e[2],d[3]-e[3],d[4]-e[4],d[5]-e[5],d[6]-e[6]);
  }

  /**
   * Return a dimension whose corresponding unit is the result of raising to power 
   * the corresponding one of <tt> this </tt> dimension.
   * Raising dimension classes to a power multiplies the exponent parts. 
   * Required for compatibility with mathematical operations involving units.
   */
  public Dimension pow(int power) {
   int [] d = this.dimension;
   // Exponents are multiplied. (m=1, s=-1).pow(2) gives m2*s-2, and pow(0) gives dimensionless.
   return new Dimension(power*d[0],power*d[1],power*d[2],power*d[3],power*d[4],power*d[5],power*d[6]);
  }

  /**
   * Returns true iff this dimension has an n-th root, that is, iff all the components 
   * of the dimension vector are a multiply of n.
   * @param n The root degre - tipically 2 or 3.
   */
  public boolean isRootOk(int n) {
   // n = 0 is rejected, because the modulo below would divide by zero.
   if (n==0) return false;
   for(int i=0;i<7;i++) {
	  if (dimension[i]%n!=0) return false;
   }
   return true;
  }

  /**
   * Return a dimension whose corresponding unit is the result of raising to power 1/n 
   * the corresponding one of <tt> this </tt> dimension.
   * Power multiplication of dimension classes by 1/n is divisive (for the exponent 
   * parts having them multiples of n). 
   * See also isRootOk(n) for testing if root is allowed.
   * @param n The root degre - tipically 2 or 3.
   */
  public Dimension root(int n) {
   int [] d = this.dimension;
   if (n==0) return null;
   // Integer division truncates, so m3.root(2) silently yields m unless isRootOk(2) is checked
   // first.
   return new Dimension(d[0]/n,d[1]/n,d[2]/n,d[3]/n,d[4]/n,d[5]/n,d[6]/n);
  }

  /** Testing components */
  public boolean equals(Dimension that) {
    // This overload is picked only when the static type is Dimension. Collections call
    // equals(Object).
    return privateEquals(that);
  }
  
  /** "equals" is proper only between same class instances and we don't check elements presence */
  public boolean equals( Object that ) {
	  if ( that == this ) {
	      return true;
	  }
	  if ( that == null ) {
		  return false;
	  }
	  // Requires an exact class match, so a subclass instance never equals a plain Dimension.
	  if ( this.getClass() == that.getClass() ) {
		  return privateEquals( (Dimension) that );
	  }
	  return false;
  }
  
  /** Compares the exponent components of both dimensions. */
  public boolean privateEquals(Dimension that) {
	if (that==null) return false;
    boolean equals=true;
	for(int i=0;i<7;i++) {
	  if (dimension[i]!=that.dimension[i]) {
		  equals=false;
		  break;
	  }
	}	
	return equals;
  }
  
  /** Return a special (simple) hash using the components but don't care about overflow. */
  public int hashCode() {
    int x = this.getClass().hashCode();
	// Weights 1 to 7 keep equal dimensions hashing equally, but distinct ones can collide: A2 and
	// cd1 both add 2. Overflow wraps silently.
	x = x*37 + dimension[0] + 2*dimension[1] + 3*dimension[2] + 4*dimension[3] + 5*dimension[4] +
	    6*dimension[5] + 7*dimension[6];
	return x;
  }
}
