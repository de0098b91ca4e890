/*
 * Converts between float or double values and their IEEE 754 bit patterns, either by delegating to
 * the JVM's raw-bit conversions or by a manual bit-by-bit decoder and encoder. Static
 * initialization fills the power-of-two and bit-width tables, then runs a self-test that pushes
 * sample values through the manual code and sets Java_use_ieee754 only if every check passes.
 * After that, each encode and decode call takes the JVM shortcut when the flag is true. Encoding
 * handles sign and special cases itself, then calls a significand search that returns the fraction
 * bits and passes the exponent and subnormal flag back through a Significand holder.
 */
package com.caltenia.util;

import com.caltenia.log.Log;

public class IEEE754 {

	protected IEEE754() {}
	
	static Log log = new Log("bufr");
	
	/**
	 * Blank final assigned once, at the end of the second static block. Methods called before that
	 * point, including the whole self-test, read its default false and so run the manual code
	 * paths.
	 */
	static final boolean Java_use_ieee754;

	/*
	 * Use Java specific (hardware) IEEE 754 memory layout
	 */
	public static final int USE_Java_IEEE754_LAYOUT = 0;
	
	/*
	 * SINGLE, 32 bits IEEE 754 single precision memory layout.
	 *   
	 *     bit  31: sign ( 0: '+', 1: '-')
	 *     bits 30-23: exponent
	 *     bits 22- 0: mantissa 
	 */
	public static final int SIGN_BIT_32      = 0x80000000;
	public static final int EXPON_BITS_32    = 0x7F800000;
	public static final int FRACT_BITS_32    = 0x007FFFFF;
	public static final int FRACT_NBITS_32   = 23;
	public static final int EXPON_SHIFT_32   = FRACT_NBITS_32;
	public static final int EXPON_BIAS_32    = 127;  // 2^(8-1) -1, excess-127 
	public static final int SIGN_SHIFT_32    = 31;
	/**
	 * Bit pattern of the largest finite float; check_match_encoding2decoding expects
	 * ieee_encode_single(max_float) to return exactly this.
	 */
	public static final int MAX_BITS_32  = 0x7f7fffff;
	public static final float max_float     = Float.intBitsToFloat(MAX_BITS_32);
	/**
	 * Lookup tables indexed by bit count i from 1 to 64: BMAXVAL[i] holds 2^i - 1 and BNEGVAL[i]
	 * holds 2^i. Index 0 is never filled and stays 0.
	 */
	private static final long[] BMAXVAL = new long[65];
	private static final long[] BNEGVAL = new long[65];

	/*
	 * DOUBLE, 64 bits IEEE 754 double precision memory layout
	 *   
	 *     bit  63: sign ( 0: '+', 1: '-')
	 *     bits 62-52: exponent
	 *     bits 51- 0: mantissa 
	 */
	public static final long SIGN_BIT_64      = 0x8000000000000000L;
	public static final long EXPON_BITS_64    = 0x7FF0000000000000L;
	public static final long FRACT_BITS_64    = 0x000FFFFFFFFFFFFFL;
	public static final long MAX_BITS_64  = 0x7fefffffffffffffL;
	public static final double max_double     = Double.longBitsToDouble(MAX_BITS_64);
	/**
	 * Flag returned by fpclassify for positive or negative zero; any other value yields 0.
	 */
	public static final int FP_ZERO           = 0x00000001;      

	public static final int FRACT_NBITS_64   = 52;
	public static final int EXPON_SHIFT_64   = FRACT_NBITS_64;
	public static final int EXPON_BIAS_64    = 1023;  // 2^(11-1) -1
	public static final int SIGN_SHIFT_64    = 63;
	/**
	 * 53 entries, one for the implicit leading bit plus one for each of the 52 stored fraction
	 * bits of a double, so fractions2 covers 2^-0 through 2^-52.
	 */
	public static final int FRACTION_NBMAX   = FRACT_NBITS_64+1; // max. number of bits in significand 
	public static final int BASE2_NBMAX      = 64;
	
	/*
	 * Negative powers of two used to compute the significand value.
	 */
	private static final double fractions2[] = new double[FRACTION_NBMAX]; /* 2^-i , i=0..52 */
	static {
		int i;
		// This block runs before the next static block in textual order. That matters because the
		// self-test started there decodes through ieee_get_significand_value, which reads this
		// table.
		for (i=0; i<FRACTION_NBMAX; ++i) {
			fractions2[i] = 1.0 / Math.pow(2.0, i);
		}
	}

	static {
		int i;
		
		/*
		 * Pre-compute the positive and negative values
		 */
		for (i=1; i<=BASE2_NBMAX; ++i) {
			// For i = 3 this stores 7 and 8.
			BMAXVAL[i] = (1L << i) - 1;
			BNEGVAL[i] = 1L << i;
		}
	
		// Runs last so that the tables above are ready; the flag becomes true only if every check
		// passes.
		Java_use_ieee754 = check_Java_ieee754_compliance();
	}
	
	/**
	 * Declared after the static blocks, so these are computed once the flag is set. An all-ones
	 * exponent with a zero fraction is positive infinity.
	 */
	public static final float  inf_float    = ieee_decode_single(EXPON_BITS_32);
	public static final double inf_double   = ieee_decode_double(EXPON_BITS_64);
	
	/**
	 * Counts bit positions up to and including the highest set bit, so 5 (binary 101) gives 3.
	 * Zero or negative input skips the loop and gives 0.
	 */
	public static int ieee_leftest_bit(long value) {
		int i = 0;
		long val = value;
		
		while (val > 0) {
			++i;
			val >>= 1;
		}
		return i;
	}
	
	/**
	 * Returns the smallest i whose table entry exceeds the value. For 5, BMAXVAL[3] = 7 > 5 gives
	 * 3; for 7 the test is strict, so the result is 4. For -5 the magnitude is compared with
	 * BNEGVAL[i-1] = 2^(i-1), and 8 > 5 gives 4. If no entry qualifies, the loop exits with i =
	 * 65.
	 */
	public static int ieee_value_nbits(long val) {
		int i;
		
		if (val >= 0) {
			long ival = val;
			for (i=1; i<=BASE2_NBMAX; ++i) {
				if (BMAXVAL[i] > ival)
					break;
			}
		} else {
			long ival = Math.abs(val);
			for (i=1; i<=BASE2_NBMAX; ++i)
				if (BNEGVAL[i-1] > ival)
					break;
		}
		return i;
	}

	public static double ieee_decode_double(long lval) {
		double dval;
		int    sign;
		int    denormal = 0;
		long   signific, exponent;
		double signif;
		
		// Once the self-test has passed, the raw-bit conversion is used; everything below is the
		// manual decoder.
		if (Java_use_ieee754) {
			return Double.longBitsToDouble(lval);
		}
		
		/*
		 * Sign bit
		 */
		sign = ((lval & SIGN_BIT_64) != 0) ? -1 : +1;
		
		/*
		 * Local exponent
		 */
		exponent = (lval & EXPON_BITS_64) >> EXPON_SHIFT_64;
		
		/*
		 * Local significand
		 */
		signific = lval & FRACT_BITS_64;
		
		/*
		 * Check exponent limit values
		 */
		if (exponent == 0 ) { // Exponent is 0, may be zero or a subnormal
			// A zero exponent with a zero fraction is a signed zero: multiplying 0.0 by -1 gives
			// -0.0.
			if (signific == 0)  {
				return (0.0*sign);
			}
			else
				denormal = 1;
		}
		else
			if (exponent == 2047) {
				// With the all-ones exponent 2047, a zero fraction is an infinity of the given
				// sign and anything else is NaN.
				if (signific == 0)
					return ((sign == 1) ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY);
				else
					return Double.NaN;
			}
		
		/*
		 * Construct the double value
		 */
		if (denormal != 0) {
			// Subnormals use the fixed exponent 1 - 1023 = -1022 and have no implicit leading 1.
			// Normals remove the bias, so a stored 1023 becomes 0.
			exponent = -1022;
		} else {
			exponent = exponent - EXPON_BIAS_64;
		}
		
		// Example: 0x3FF8000000000000 has exponent 1023 -> 0 and its top fraction bit set, so the
		// significand is 1 + 0.5 and the result is 1.5 * 2^0 = 1.5.
		signif = ieee_get_significand_value(signific, 52, denormal);
		
		dval = sign * signif * Math.pow(2.0, exponent);
		
		log.note("l(5)", "Decoded double: %x ->  %E  (sign=%d exponent=%x signific=%x)", lval, dval, ((sign < 0) ? 1 : 0), exponent, signific);
	
		return dval;
	}
	
	/**
	 * Takes exactly four characters and places character i at bits 8i to 8i+7, so the first
	 * character becomes the lowest byte. Null or any other length returns NaN.
	 */
	public static float ieee_decode_single(String binary) {
		int i, lval;
		
		if (binary == null)
			return Float.NaN;
		
		if (binary.length() != 4)
			return Float.NaN;
		
		lval=0;
		
		for (i=0; i < Math.min(binary.length(), 8); ++i) {
			lval |= binary.charAt(i) << (8*i);
		}
		
		return ieee_decode_single(lval);
	}
	
	public static float ieee_decode_single(int ival) {
		float fval;
		float sign;
		double signif;
		int   exponent, signific;
		int   denormal = 0;
	  
		if (Java_use_ieee754) {
			return Float.intBitsToFloat(ival);
		}
		
		/*
		 * Sign bit
		 */
		sign = ((ival & SIGN_BIT_32) !=0 ) ? -1.0f : 1.0f;
		
		/*
		 * Local exponent
		 */
		exponent = (ival & EXPON_BITS_32) >> EXPON_SHIFT_32;
		
		/*
		 * Local significand
		 */
		signific = ival & FRACT_BITS_32;
		
		/*
		 * Check exponent limit values
		 */
		if (exponent == 0 ) { // Exponent is 0, may be zero or a subnormal.
			if (signific == 0)  {
				return (0.0f*sign);
			} else { // is a subnormal
				denormal = 1;
			}
		} else if (exponent == 255) {
			if (signific == 0) {
				// With an all-ones exponent and a zero fraction, this path returns an infinity
				// of the matching sign.
				return (sign > 0.0f) ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
			} else {
				return Float.NaN;
			}	    
		}
		
		/*
		 * Construct the float value
		 */
		if (denormal != 0) {
			// Subnormal floats use the fixed exponent -126 without the implicit 1; normals
			// subtract 127.
			exponent = -126;
		} else {
			exponent = exponent - EXPON_BIAS_32;
		}
		
		// Example: 0x40200000 has stored exponent 128 -> 1 and fraction 0x200000 (bit 21, the
		// second fraction bit), so signif = 1.25 and the result is 1.25 * 2 = 2.5.
		signif = ieee_get_significand_value(signific, 23, denormal);

		fval = sign * (float) signif * (float) Math.pow(2.0f, exponent);
		
		log.note("l(5)", "Decoded single: %x ->  %E  (sign=%d exponent=%x signific=%x)\n", ival, fval, ((sign < 0.0f) ? 1 : 0), exponent, signific);
	
		return fval;
	}
	
	/**
	 * Mutable holder through which both get_significand methods return the unbiased exponent and
	 * the subnormal flag (1 or 0), alongside the fraction bits they return directly.
	 */
	static class Significand {
		long exponent;
		int  denormal;
		
		public Significand(long exponent, int denormal) {
			this.denormal = denormal;
			this.exponent = exponent;
		}
	}

	public static int ieee_encode_single(float fval) {
		int     sign, ival;
		int     exponent = 0;
		int     denormal = 0;
		int     ifract;
		float   fvalue = fval;
		Significand s;
		
		if (Java_use_ieee754) {
			return Float.floatToRawIntBits(fvalue);
		}
		
		/*
		 * Check special cases: NaN, infinite, zero.
		 */
		if (Double.isNaN(fvalue)) {
			// Every NaN encodes to this one quiet-NaN pattern, so NaN payloads are not preserved.
			ival = 0x7FC00000;
			return ival;
		}
		
		if (Double.isInfinite (fvalue)) {
			ival = EXPON_BITS_32;
			if (fvalue < 0.0)
				ival |= SIGN_BIT_32;
			return ival;
		}
		
		int t = fpclassify(fvalue);
		if (t == FP_ZERO) {
			ival = 0;
			// Float.compare orders -0.0 below 0.0, so compare(0.0f, v) == 1 holds only for
			// negative zero, and only that value gets the sign bit.
			if (Float.compare(0.0f, fvalue) == 1)
				ival |= SIGN_BIT_32;
			return ival;
		}
	  
		/*
		 * Sign
		 */
		if (fvalue < 0.0) {
			// The significand search takes logarithms, so it must only receive positive, nonzero,
			// finite magnitudes. Sign, NaN, infinity and zero are all handled before this point.
			sign = 1;
			fvalue *= -1.0;
		} else {
			sign = 0;
		}
		
		/*
		 * Get fraction part
		 */
		s = new Significand(exponent, denormal);
		// Example for 2.5: the search returns fraction 0x200000 and exponent 1. Then 1 + 127 = 128
		// shifted to bit 23 gives 0x40000000, and OR-ing in the fraction gives 0x40200000.
		ifract = ieee_single_get_significand(fvalue, s);
		denormal = s.denormal;
		exponent = (int) s.exponent;
		
		if (denormal != 0) {
			// For a subnormal the exponent field stays 0, so only the fraction bits are stored.
			ival = ifract;
		} else {
			/*
			 * Final assemble of integer number
			 */
			exponent += EXPON_BIAS_32;
			ival = (exponent << EXPON_SHIFT_32) | ifract;
		}
		/*
		 * Final assemble of integer number
		 */
		if (sign != 0)
			ival |= SIGN_BIT_32;
	  
		return ival;
	}
	
	public static int fpclassify(float f) {
		// Both comparisons are needed because Float.compare treats -0.0f as different from 0.0f.
		if (Float.compare(f, 0.0f) == 0 || Float.compare(f, -0.0f) == 0)
			return FP_ZERO;
		return 0;
	}

	public static int fpclassify(double f) {
		if (Double.compare(f, 0.0d) == 0 || Double.compare(f, -0.0d) == 0)
			return FP_ZERO;
		return 0;
	}
	
	public static long ieee_encode_double(double fval) {
		int     sign;
		long    exponent = 0;
		int     denormal = 0;
		long    ifract;
		double  fvalue = fval;
		Significand s;
		long    ival;
		
		if (Java_use_ieee754) {
			return Double.doubleToRawLongBits(fvalue);
		}
		
		
		/*
		 * Check special cases: NaN, infinite, zero.
		 */
		if (Double.isNaN(fvalue)) {
			// Every NaN encodes to this one quiet-NaN pattern.
			ival = 0x7FF8000000000000L;
			return ival;
		}
		
		if (Double.isInfinite (fvalue)) {
			ival = EXPON_BITS_64;
			if (fvalue < 0.0)
				ival |= SIGN_BIT_64;
			return ival;
		}
		
		int t = fpclassify(fvalue);
		if (t == FP_ZERO) {
			ival = 0;
			if (Double.compare(0.0, fvalue) == 1)
				ival |= SIGN_BIT_64;
			return ival;
		}
	  
		/*
		 * Sign
		 */
		if (fvalue < 0.0) {
			sign = 1;
			fvalue *= -1.0;
		} else {
			sign = 0;
		}
		
		/*
		 * Get fraction part
		 */
		s = new Significand (exponent, denormal);
		ifract = ieee_double_get_significand(fvalue, s);
		denormal = s.denormal;
		exponent = s.exponent;
		
		if (denormal != 0) {
			// The search reports subnormals with exponent -1022, and -1022 + 1023 - 1 = 0, the
			// exponent field of a subnormal.
			exponent = exponent + EXPON_BIAS_64 - 1;
			/* final assemble of mantissa */
			ival = (exponent << EXPON_SHIFT_64) | ifract;
		} else {
			/*
			 * final assemble of integer number
			 */
			exponent += EXPON_BIAS_64;
			ival = (exponent << EXPON_SHIFT_64) | ifract;
		}
		/*
		 * Final assemble of integer number
		 */
		if (sign != 0)
			ival |= SIGN_BIT_64;
	  
		return ival;
	}

	/**
	 * Check the result of encoding the maximal float/double values.
	 */
	public static boolean check_match_encoding2decoding() {
		// Both halves run even if the first fails, so each mismatch gets logged.
		boolean result = true;
		
		
	  /*** FLOAT ***/
	  
		float flmax = max_float;
		int i32 = ieee_encode_single(flmax);
		if (i32 != MAX_BITS_32) {
			log.error("l(1)", "Error: IEEE 754 encoding/decoding mismatch F32: %x -> %E -> %x\n", MAX_BITS_32, flmax, i32);
			result = false;
		}
		else {
			log.note("l(5)", "IEEE 754 encoding/decoding matched F32: %x -> %E -> %x\n", MAX_BITS_32, flmax, i32);
		}

	/*** DOUBLE ***/
	
		double dmax = max_double;
		long i64 = ieee_encode_double(dmax);
		if (i64 != MAX_BITS_64) {
			log.error("l(1)", "Error: IEEE 754 encoding/decoding mismatch F64:%x -> %E -> %x\n", MAX_BITS_64, dmax, i64);
			result = false;
		}
		else {
			log.note("l(5)", "IEEE 754 encoding/decoding matched F64: %x -> %E -> %x\n", MAX_BITS_64, dmax, i64);
		}
		
		return result;
	}
	
	public static boolean check_type_size() {
		boolean result = true;
	  
		// Only logs the JVM's type widths; nothing here sets the result to false.
		log.note("l(5)", "Size of types: int %d long %d float %d double %d",
			       Integer.SIZE, Long.SIZE, Float.SIZE, Double.SIZE);
	  
		return result;
	}
	
	/**
	 * Check if sign bit is set correctly
	 */
	public static boolean check_sign_bit() {
	  
		// Checks the raw bits of -1 and +1 in both widths, so a sign-bit mask that does not match
		// the platform stops the compliance check early.
		float fval = -1.0f;
		int ival = Float.floatToRawIntBits(fval);
	  
		if ((ival & SIGN_BIT_32) == 0) {
			log.warning("l(1)", "Failed: sign bit is not 1 on negative float value");
			return false;
		}

		fval = +1.0f;
		ival = Float.floatToRawIntBits(fval);

		if ((ival & SIGN_BIT_32) != 0) {
			log.warning("l(1)", "Failed: sign bit is not 1 on positive float value");
			return false;
		}
	  
		double dval = -1.0;
		long   lval = Double.doubleToRawLongBits(dval);
	  
		if ((lval & SIGN_BIT_64) == 0) {
			log.warning("l(1)", "Failed: sign bit is not 1 on negative double value");
			return false;
		}
		dval = +1.0;
		lval = Double.doubleToRawLongBits(dval);
	  
		if ((lval & SIGN_BIT_64) != 0) {
			log.warning("l(1)", "Failed: sign bit is not 1 on negative double value");
			return false;
		}
		
		return true;
	}

	public static double ieee_get_significand_value(long fraction, int nbits, int denormal) {
		double s;
		int i;
		long mask;

		// Normal significands start at 1 for the implicit leading bit and subnormals at 0.
		// Fraction bit nbits-i adds 2^-i, so the highest stored bit is worth 1/2; with nbits = 23,
		// 0x400000 gives 1.5.
		s = (denormal != 0) ? 0.0 : fractions2[0]; // normal mantisse form 1 -> value 1 + fraction
		
		for (i=1; i<=nbits; ++i) {
			mask = 1L << (nbits-i);
			if ((fraction & mask) !=0)
				s += fractions2[i]; // 1 2^-i
		}
		
		return s;
	}

	/**
	 * Expects a positive, nonzero value. It estimates the exponent as the truncated base-2 log
	 * clamped to [-126, 127] and scales the value by it. It then emits binary digits of the scaled
	 * value into ival until 24 significant bits are collected (rem counts those left) or the
	 * remainder reaches zero. The method returns the 23 stored fraction bits and writes the
	 * exponent and subnormal flag into sig; a null sig is replaced by a local holder whose results
	 * are discarded.
	 */
	public static int ieee_single_get_significand(float fval, Significand sig)
	{
		int expon, nbits = FRACT_NBITS_32, nb, ni0, n, rem;
		int ival;
		double dvalue = fval;
		float fvalue = fval;
		Significand s = sig;
		
		if (s == null) s = new Significand(0, 0);
		
		s.denormal = 0;

		/*
		 * Calculate (approximate) exponent
		 */
		expon = (int) (Math.log(fvalue) / Math.log(2.0));
		if (expon < -EXPON_BIAS_32+1)
			expon = -EXPON_BIAS_32+1;
		if (expon > EXPON_BIAS_32)
			expon = EXPON_BIAS_32;
		
		fvalue /= (float) Math.pow(2.0,expon);

		/*
		 * Fraction part
		 */
		ival = (int) fvalue;
		// nb is the width of the integer part, and rem starts as the number of bits still needed
		// to reach 24 significant bits, including the leading 1.
		nb = (ival > 0) ? ieee_leftest_bit(ival) : 0;
		rem = (nb > 0) ? nbits - nb + 1 : nbits +1 ; /* remaining bits */
		dvalue = fvalue - ival;
		ni0 = 0; // position of the first '1' bit of the fraction
		n = 0;
		// Doubling the remainder yields the next binary digit. The countdown starts only once a 1
		// has been seen (ni0 records its position) or there was an integer part, so leading zeros
		// do not consume bits.
		while (dvalue > 0.0 && rem > 0) {
			n++;
			dvalue *= 2.0;
			if (dvalue >= 1.0) {
				ival = (ival << 1) | 1;
				dvalue -= 1.0;
				if (ni0 == 0) 
					ni0 = n;
			} else {
				ival = ival << 1;
			}
			if (ni0 > 0 || nb > 0)
				rem--;
		}
		// Example for 2.5: expon is 1, the scaled value 1.25, ival 1 with nb 1, and the loop
		// yields digits 0 and 1, giving binary 101 with rem 21. The exponent is 1 + 1 - 1 = 1, and
		// 101 << 21 masked to 23 bits drops the leading 1, leaving 0x200000.
		if (nb > 0) {
			s.exponent = expon + nb - 1;
			if (rem > 0)
				ival = (ival << rem) & FRACT_BITS_32; 
			else
				ival &= FRACT_BITS_32;
		} else {
			// A scaled value below 1 at the minimum exponent means a subnormal: the exponent stays
			// -126 and the flag is set.
			if (expon == -EXPON_BIAS_32+1) {
				s.exponent = expon;
				if (rem > 1) 
					ival = (ival << (rem-ni0)) & FRACT_BITS_32;
				s.denormal = 1;
			} else {
				// Otherwise the first 1 bit, at position ni0, becomes the leading bit. For 0.3,
				// ni0 = 1, so the exponent is -1 - 1 = -2, matching 0.3 = 1.2 * 2^-2.
				s.exponent = expon - ni0; 
				ival = (ival << rem) & FRACT_BITS_32;
			}
		}
		
		return ival;
	}

	/**
	 * Same algorithm as ieee_single_get_significand, but with 52 fraction bits, the exponent
	 * clamped to [-1022, 1023] and a long accumulator.
	 */
	public static long ieee_double_get_significand(double fval, Significand sig) {
		int expon, nbits = FRACT_NBITS_64, nb, ni0, n, rem;
		long ival;
		double dvalue = fval;
		double fvalue = fval;
		Significand s = sig;

		if (s == null) s = new Significand(0, 0);

		s.denormal = 0;

		/*
		 * Calculate (approximate) exponent
		 */
		expon = (int) (Math.log(fvalue) / Math.log(2.0));
		if (expon < -EXPON_BIAS_64+1)
			expon = -EXPON_BIAS_64+1;
		if (expon > EXPON_BIAS_64)
			expon = EXPON_BIAS_64;

		/*
		 * Prepare mantissa
		 */
		fvalue /= Math.pow(2.0,expon);
	    
		ival = (long) fvalue;
		nb = (ival > 0) ? ieee_leftest_bit(ival) : 0;
		rem = (nb > 0) ? nbits - nb + 1 : nbits + 1;
		dvalue = fvalue - ival;
		ni0 = 0;
		n = 0;

		while (dvalue > 0.0 && rem > 0) {
			n++;
			dvalue *= 2.0;
			if (dvalue >= 1.0) {
				ival = (ival << 1) | 1;
				dvalue -= 1.0;
				if (ni0 == 0) 
					ni0 = n;
			} else {
				ival <<= 1;
			}
			if (ni0 > 0 || nb > 0)
				rem--;
		}
		
		
		if (nb > 0) { // normal form 1-2
			s.exponent = expon + nb - 1;
			if (rem > 0) 
				ival = (ival << rem) & FRACT_BITS_64;
			else
				ival &= FRACT_BITS_64;
		} else {
			if (expon == -EXPON_BIAS_64+1) { // non-normalized, denormal form 0-1
				s.exponent = expon;
				if (rem > 1)
					ival = (ival << (rem-ni0)) & FRACT_BITS_64;
				s.denormal = 1;
			} else {
				s.exponent = expon - ni0; 
				ival = (ival << rem) & FRACT_BITS_64;
			}
		}

		return ival;
	}
	
	
	/**
	 * Runs the checks in order and stops at the first failure, leaving the manual paths in use.
	 * The static initializer calls it to set Java_use_ieee754.
	 */
	public static boolean check_Java_ieee754_compliance() {
		log.note("l(1)", "Checking Memory Layout of float and double for IEEE 754 ...");
	  
		if (!check_type_size())
			return false;
		
		if (!check_sign_bit())
			return false;
		
		if (!check_single_mem_layout()) 
			return false;
		
		if (!check_double_mem_layout())
			return false;
	  
		if (!check_match_encoding2decoding())
			return false;
	  
		log.note("l(1)", "Checked: good, Java float and double use IEEE 754");                                              
		return true;
	}
	
	public static boolean check_single_mem_layout() {
		boolean rtrn = true;
		// Values to test
		float values[] = {0.0f, 5.9e-39f, 3.4e38f, 0.0f, 1.0f, 5.0f/2.0f/16.0f, 1.18e-38f, -750.15625f};
		// Slot 0 is overwritten with NaN, so NaN is among the eight test values. Every value goes
		// through both the decode and the encode test, and a failure does not stop the loop.
		values[0] = Float.NaN;

		for (int i=0; i<8; ++i) {
			if (test_decoding_single(values[i]) < 0)
				rtrn = false;
			if (test_encoding_single(values[i]) < 0)
				rtrn = false;
		}
		
		return rtrn;
	}

	public static boolean check_double_mem_layout() {
		boolean rtrn = true;
		// Values to test
		double values[] = {0.0, 5.9e-39, 3.4e38, 0.0, 1.0, 5.0/2.0/16.0, 1.18e-38, -750.15625};
		// Same eight values as the float test, as doubles.
		values[0] = Double.NaN;

		for (int i=0; i<8; ++i) {
			if (test_decoding_double(values[i]) < 0)
				rtrn = false;
			if (test_encoding_double(values[i]) < 0)
				rtrn = false;
		}
		
		return rtrn;
	}

	public static int test_decoding_double(double dval) {
		long lval;
		double dval2;
		
		// The bits come from the JVM and are decoded by the manual path, so this tests the decoder
		// against the platform.
		lval = Double.doubleToRawLongBits(dval);
	  
		dval2 = ieee_decode_double(lval);
	  
		// A difference below Double.MIN_VALUE means the values are equal. NaN and infinity are
		// matched by category, since NaN never compares equal and infinity minus infinity is NaN.
		if (Math.abs(dval2-dval) < Double.MIN_VALUE
				|| (Double.isNaN(dval2) && Double.isNaN(dval))
				|| (Double.isInfinite(dval2) && Double.isInfinite(dval))
				) {
		} else {
			log.error("l(1)", "Warning: decoding of double differ with value %E != %E\n", dval, dval2);
			return -1;
		}
	  
		log.note("l(5)", "### Decoding double OK for value %E\n", dval);
		
		return 1;
	}

	public static int test_decoding_single(float fval) {
		int ival;
		float fval2;
		
		ival = Float.floatToRawIntBits(fval);
	  
		fval2 = ieee_decode_single(ival);
	  
		if (Math.abs(fval2-fval) < Float.MIN_VALUE
				|| (Double.isNaN(fval2) && Double.isNaN(fval))
				|| (Double.isInfinite(fval2) && Double.isInfinite(fval))
				) {
		} else {
			log.error("l(1)", "Warning: decoding of float differ with value %E != %E\n", fval, fval2);
			return -1;
		}
	  
		log.note("l(5)", "### Decoding float OK for value %E\n", fval);
		
		return 1;
	}

	public static int test_encoding_single(float fval) {
		int ival;
		float fval2;
		
		// The manual encoder's bits are turned back into a float by the JVM, the reverse direction
		// of test_decoding_single.
		ival = ieee_encode_single(fval);
	  
		fval2 = Float.intBitsToFloat(ival);
	  
		if (Math.abs(fval2-fval) < Float.MIN_VALUE
				|| (Double.isNaN(fval2) && Double.isNaN(fval))
				|| (Double.isInfinite(fval2) && Double.isInfinite(fval))
				) {
		} else {
			log.error("l(1)", "Warning: encoding of float differ with value %E != %E\n", fval, fval2);
			return -1;
		}
	  
		log.note("l(5)", "### Encoding float OK for value %E\n", fval);
		
		return 1;
	}

	public static int test_encoding_double(double fval) {
		long ival;
		double fval2;
		
		ival = ieee_encode_double(fval);
	  
		fval2 = Double.longBitsToDouble(ival);
	  
		// Uses a fixed absolute tolerance instead of Double.MIN_VALUE.
		if (Math.abs(fval2-fval) < 1.401298464324817e-45
				|| (Double.isNaN(fval2) && Double.isNaN(fval))
				|| (Double.isInfinite(fval2) && Double.isInfinite(fval))
				) {
		} else {
			log.error("l(1)", "Warning: encoding of double differ with value %E != %E\n", fval, fval2);
			return -1;
		}
	  
		log.note("l(5)", "### Encoding double OK for value %E\n", fval);
		
		return 1;
	}
}
