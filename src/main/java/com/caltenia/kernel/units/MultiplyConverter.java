package com.caltenia.kernel.units;

/**
 * <tt>MultiplyConverter</tt> acts on an object which has a multiplying factors
 * (e.g. nautical miles to kilometers).
 * 
 */
public class MultiplyConverter extends Converter {

	/** Multiplication factor. */
	private final double factor;

	/**
	 * Constructs a <tt>MultiplyConverter</tt> with the specified factor.
	 */
	public MultiplyConverter(double factor) {
		this.factor = factor;
	}

	/**
	 * Return the inverse of this <tt>MultiplyConverter</tt>.
	 */
	public Converter inverse() {
		// 0.0254 inverts to about 39.37. A factor of 0 gives an infinite factor.
		return new MultiplyConverter(1.0 / factor);
	}

	/**
	 * Return this <tt>MultiplyConverter</tt> raised to the power n.
	 */
	public Converter pow(double n) {
		// Used for powered units. For example, 0.0254 squared is 0.00064516, which converts square
		// inches to square metres.
		return new MultiplyConverter(Math.pow(factor, n));
	}

	/**
	 * Return the result of converting an quantity <tt>x</tt> according to this
	 * <tt>multiplyConverter</tt> : <tt>amount * factor</tt>
	 */
	public double convert(double amount) {
		return factor * amount;
	}

	/**
	 * Return the result of converting an quantity <tt>x</tt> according to this
	 * <tt>multiplyConverter</tt> : <tt>amount * factor</tt>
	 */
	public float convert(float amount) {
		// The factor is narrowed to float before multiplying, so the product is computed in float
		// precision.
		return (float) factor * amount;
	}

	/**
	 * Indicates that this <tt>MultiplyConverter</tt> is linear.
	 */
	public boolean isLinear() {
		return true;
	}

	/**
	 * Return the result of concatenating another <tt>Converter</tt> to this one.
	 * Unless the other converter is the identity converter or a
	 * <tt>MultiplyConverter</tt> -- in which case we return a converter which is
	 * a <tt>MultiplyConverter</tt> object -- we return a
	 * <tt>CompoundConverter</tt>.
	 */
	public Converter concatenate(Converter converter) {
		if (converter == null) {
			return null;
		}
		if (converter instanceof Identity) {
			return this;
		}
		if (converter instanceof MultiplyConverter) {
			// Factors multiply, so 1000 followed by 0.001 collapses to a single factor of 1.0.
			double newFactor = this.factor * ((MultiplyConverter) converter).factor;
			return new MultiplyConverter(newFactor);
		}
		return new CompoundConverter(this, converter);
	}
}
