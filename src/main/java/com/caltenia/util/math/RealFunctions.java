/*
 * Provides one-variable real functions defined by sampled node values, plus static routines that
 * interpolate piecewise-linearly along one axis and bilinearly over a two-axis grid. The
 * interfaces split evaluation, batch evaluation, naming and property queries.
 * SingleParamRealFncBase supplies the batch loops and the name, and the concrete classes store
 * values on an integer grid, on a grid with a fixed parameter period, at explicit positions, or as
 * a single constant. The explicit-position class turns a parameter into a fractional node index by
 * calling pwLinEval with no y array, and the bilinear routines map each axis the same way through
 * pwLinEvalHandler. PiecewiseLinearFunction stands apart: it keeps x/y nodes with optional cached
 * reciprocal spacings and offers evaluation and exact trapezoid integration, with optional
 * constant extension past the ends. Arrays passed without copying stay shared, so later changes by
 * the caller show up in results.
 */
package com.caltenia.util.math;

import java.util.Arrays;

public final class RealFunctions {
	static final boolean bBilinEvalAlwaysFull4Points = false;

	/**
	 * Contract for a real function of one variable that can be evaluated at a point and integrated
	 * over an interval; PiecewiseLinearFunction below implements it through the RealFunction base.
	 */
	public static interface IRealFunction {
	    public double evaluate(double dPos);
	    //
	    /**
	     * Returns integral (in its normalized meaning) of this function on some
	     * interval from "start" to "end" point.
	     *
	     * @param dStart left integration boundary (start point)
	     * @param dEnd right integration boundary (end point)
	     * @param bNormalized pass true to compensate dStart &amp; dEnd values
	     * difference, otherwise false
	     * @return normalized integral in the distribution function meaning
	     */
	    public double integrate( double dStart, double dEnd, boolean bNormalized );
	}
	
	/**
	 * Read access to a finite list of (x, y) data points by index, from 0 up to getDataPntsCount()
	 * minus one.
	 */
	public static interface IDataPntsFunction {
		int getDataPntsCount();
		//
		double getDataPntX( int nIndex );
		double getDataPntY( int nIndex );
	}

	/**
	 * Evaluates a function of one parameter in three ways: at a real parameter, at an integer
	 * parameter, and at a stored node given by its index. The classes below differ in whether an
	 * integer parameter is treated as a coordinate or as a node index.
	 */
	public static interface SingleParamRealFncEval {	// involving arbitrary structure - including pwl simple and rational-in-interval
		double evalAtValue( double dParam );
		double evalAtIntValue( int nParam );
		double evalAtPntNo( int nPntIndex );
	}
	/**
	 * Batch form of the evaluations above: each method fills the result array from the argument
	 * array and returns how many results were written, as implemented in SingleParamRealFncBase.
	 */
	public static interface SingleParamRealFncMultiEval {
		int evalAtValues( double[] adValues, double[] adResultsInOut );
		int evalAtIntValues( int[] adValues, double[] adResultsInOut );
		int evalAtPntNos( int[] adPntNos, double[] adResultsInOut );
	}
	/**
	 * Name plus a compact text form; the five-argument toString can print only the nodes whose
	 * parameter lies within the optional lower and upper limits.
	 */
	public static interface ShortStringRepresentation {
		String getName();
		String toString( boolean bPutRealClassName );
		String toString( boolean bPutRealClassName, boolean bUseLowLimit, boolean bUseHighLimit, double dLowMinLimit, double dHighMaxLimit );	// ..wide
	}
	/**
	 * Structural facts about a function: constancy, piecewise-polynomial form, boundedness,
	 * highest polynomial degree and lowest continuity degree, each answered by the concrete
	 * classes with fixed or data-dependent values.
	 */
	public static interface SingleParamRealFncPropsQuery {
		boolean isAlwaysConstant();	// invariability attribute
		boolean isConstant();
		boolean isPiecewisePolynomial();
		boolean isLimited();
		boolean isLimitedOnLimitedDomain();
		int getMaxPolynomialDegree();
		int getMinContinuityDegree();
	}
	/**
	 * Combined capability set that SingleParamRealFncBase, and so each of its subclasses,
	 * provides.
	 */
	public static interface ValsSeqCorrectionsProvider extends SingleParamRealFncEval, SingleParamRealFncMultiEval, ShortStringRepresentation, SingleParamRealFncPropsQuery {}
	/**
	 * Maps a parameter onto the node sequence: the getDataPosition methods give a possibly
	 * fractional node position, the getDataPntPos methods an integer node index.
	 */
	public static interface PiecewiseFncIntervalQuery {
		double getDataPosition( int nPntIndex );
		double getDataPosition( double dPntIndex );
		int getDataPntPos( int nPntIndex );
		int getDataPntPos( double dPntIndex );
	}
	
    /**
     * Abstract adapter that lets subclasses such as PiecewiseLinearFunction extend a class instead
     * of implementing IRealFunction directly.
     */
    public static abstract class RealFunction implements IRealFunction {
        public abstract double evaluate(double dPos);
        //
        public abstract double integrate( double dStart, double dEnd, boolean bNormalized );
    }
	
	/**
	 * Shared base for the sequence-based functions. It keeps the optional name that subclass
	 * toString methods read, and it implements all batch evaluations as loops over the
	 * single-value methods. A subclass therefore only needs evalAtValue, evalAtPntNo, the property
	 * queries and the wide toString.
	 */
	public static abstract class SingleParamRealFncBase implements ValsSeqCorrectionsProvider {
		String sName;
		//
		protected SingleParamRealFncBase() {}
		protected SingleParamRealFncBase( String sNameIn ) {
			setName( sNameIn );
		}
		//
		public final void setName( String sNameIn ) {
			sName = sNameIn;
		}
		//
		@Override public String getName() {
			return sName;
		}
		/**
		 * The integer is widened to double, so by default an integer parameter is a coordinate;
		 * subclasses where integers coincide with node indices override this.
		 */
		@Override public double evalAtIntValue( int nParam ) {
			return evalAtValue( nParam );
		}
		@Override public abstract double evalAtValue( double dParam );
		@Override public abstract double evalAtPntNo( int nPntIndex );
		/**
		 * Returns -1 for a null argument array. With a result array, the count written is the
		 * shorter of the two lengths: 5 parameters into a 3-slot array evaluates the first 3 and
		 * returns 3.
		 */
		@Override public int evalAtValues( double[] adParams, double[] adResultsIn ) {
			if (adParams == null)
				return -1;
			int nPnts = adParams.length;
			double[] adResults = adResultsIn;
			if (adResults == null)
				adResults = new double[nPnts];
			else
				nPnts = Math.min( nPnts, adResults.length );
			for (int nPnt = 0; nPnt < nPnts; ++nPnt ) {
				double dParam = adParams[nPnt];
				adResults[nPnt] = evalAtValue( dParam );
			}
			return nPnts;
		}
		/**
		 * Same loop as evalAtValues but routed through evalAtIntValue, so a subclass override that
		 * reads integers as node indices takes effect here.
		 */
		@Override public int evalAtIntValues( int[] anParams, double[] adResultsIn ) {
			if (anParams == null)
				return -1;
			int nPnts = anParams.length;
			double[] adResults = adResultsIn;
			if (adResults == null)
				adResults = new double[nPnts];
			else
				nPnts = Math.min( nPnts, adResults.length );
			for (int nPnt = 0; nPnt < nPnts; ++nPnt ) {
				int nParam = anParams[nPnt];
				adResults[nPnt] = evalAtIntValue( nParam );
			}
			return nPnts;
		}
		/**
		 * Same loop as evalAtValues, with each entry read as a node index and passed to
		 * evalAtPntNo, which in the subclasses clamps indices to the stored range.
		 */
		@Override public int evalAtPntNos( int[] anPntIndices, double[] adResultsIn ) {
			if (anPntIndices == null)
				return -1;
			int nPnts = anPntIndices.length;
			double[] adResults = adResultsIn;
			if (adResults == null)
				adResults = new double[nPnts];
			else
				nPnts = Math.min( nPnts, adResults.length );
			for( int nPnt = 0; nPnt < nPnts; ++nPnt ) {
				int nParam = anPntIndices[nPnt];
				adResults[nPnt] = evalAtPntNo( nParam );
			}
			return nPnts;
		}
		@Override public String toString( boolean bPutRealClassName ) {
			// Both limit flags are false, so the NaN limits are never compared and every node is
			// printed.
			return toString( bPutRealClassName, false, false, Double.NaN, Double.NaN );
		}
		@Override public abstract String toString( boolean bPutRealClassName, boolean bUseLowLimit, boolean bUseHighLimit, double dLowMinLimit, double dHighMaxLimit );
	}
	/**
	 * Bounded piecewise-affine functions: degree at most 1, and isLimited reports true because the
	 * subclasses shown hold their end values outside the data instead of growing past it.
	 */
	public static abstract class SingleParamRealPcwsAffineContnsConstExtFncBase extends SingleParamRealPcwsPolynContnsFncBase {
		@Override public boolean isLimited() {
			return true;
		}
		@Override public int getMaxPolynomialDegree() {
			return 1;
		}
		//
		SingleParamRealPcwsAffineContnsConstExtFncBase() {}
		SingleParamRealPcwsAffineContnsConstExtFncBase( String sName ) {
			super( sName );
		}
	}
	/**
	 * Piecewise-polynomial base, reported bounded on any bounded domain because each piece is a
	 * polynomial.
	 */
	public static abstract class SingleParamRealPcwsPolynContnsFncBase extends SingleParamRealFncBase {
		@Override public boolean isPiecewisePolynomial() {
			return true;
		}
		@Override public boolean isLimitedOnLimitedDomain() {
			return true;
		}
		//
		SingleParamRealPcwsPolynContnsFncBase() {}
		SingleParamRealPcwsPolynContnsFncBase( String sName ) {
			super( sName );
		}
	}
	/**
	 * Node values spaced every nParamPeriod units of the parameter, so node i sits at parameter i
	 * * nParamPeriod. Values in between are interpolated linearly and values outside are held at
	 * the end nodes. Until setParamPeriod is called both fields are zero, so every positive
	 * parameter maps to node 0.
	 */
	public static class SingleParamRealPcwsAffineContinousConstExtrFncByUnifNSeq extends SingleParamRealPcwsAffineContinousConstExtrFncByUnif1Seq {
		int nParamPeriod;
		double dParamPeriodRec;
		//
		public void setParamPeriod( int nNewParamPeriod ) {
			nParamPeriod = nNewParamPeriod;
			// The reciprocal is cached so getPntPos multiplies instead of dividing. A zero period
			// yields a zero reciprocal, which sends every parameter to position 0 rather than
			// dividing by zero.
			dParamPeriodRec = (nNewParamPeriod != 0) ? (1.0 / nParamPeriod) : 0.;
		}
		@Override public void setDataPntValues( double[] adValsSeqIn, boolean bMakeCopy ) {
			adValuesSeq = bMakeCopy ? adValsSeqIn.clone() : adValsSeqIn;
		}
		double getPntPos( double dParam ) {
			return dParamPeriodRec * dParam;
		}
		/**
		 * Scales the parameter by the period and clamps it to [0, last index], returning NaN for
		 * no data. Example with period 10 and 4 values: parameter 25 gives 2.5, while parameter 40
		 * gives 4.0, clamped to 3.
		 */
		@Override public double getDataPosition( double dParam ) {
			if (adValuesSeq == null || adValuesSeq.length < 1)
				return Double.NaN;
			//
			if (dParam <= 0.)
				return 0.;
			// strictly positive
			double dPntPos = getPntPos( dParam );
			int nLastItemPos = adValuesSeq.length - 1;
			if (dPntPos >= nLastItemPos)
				return nLastItemPos;
			// get u. withIN domain
			return (dPntPos);
		}
		@Override public double getDataPosition( int nParam ) {
			return getDataPosition( (double)nParam );
		}
		@Override public int getDataPntPos( int nParam ) {
			// Period 1 means parameters already are node indices, so the parent's integer clamping
			// applies. Otherwise the scaled position is floored: period 4 and parameter 10 give
			// 2.5 and index 2. An empty sequence yields a NaN position, which the int cast turns
			// into 0.
			if (nParamPeriod == 1)
				return super.getDataPntPos( nParam );
			//
			double dPos = getDataPosition( nParam );
			return (int)Math.floor( dPos );
		}
		@Override public int getDataPntPos( double dParam ) {
			if (nParamPeriod == 1)
				return super.getDataPntPos( dParam );
			//
			double dPos = getDataPosition( dParam );
			return (int)Math.floor( dPos );
		}
		@Override public double evalAtIntValue( int nParam ) {
			// Only with period 1 does an integer parameter coincide with a node index; any other
			// period needs the scaled interpolating path.
			return (nParamPeriod == 1) ? evalAtPntNo( nParam ) : evalAtValue( nParam );
		}
		/**
		 * Clamped linear interpolation on the scaled position. Example with period 10 and values
		 * [0, 10, 30]: parameter 15 gives position 1.5, index 1 and fraction 0.5, so 0.5*10 +
		 * 0.5*30 = 20. Parameter 25 gives 2.5, past last index 2, so the result is 30.
		 */
		@Override public double evalAtValue( double dParam ) {
			if (adValuesSeq == null || adValuesSeq.length < 1)
				return Double.NaN;
			// else
			if (dParam <= 0.)
				return adValuesSeq[0];
			// strictly positive
			double dPntPos = getPntPos( dParam );
			int nLastItemPos = adValuesSeq.length - 1;
			if (dPntPos >= nLastItemPos)
				return adValuesSeq[nLastItemPos];
			// get u. withIN domain
			int nPntIndex = (int)Math.floor( dPntPos );
			double dPart = dPntPos - nPntIndex;
			// On an exact node the stored value is returned as is. A NaN or infinite neighbour
			// therefore cannot leak in, as it would through 0 times that neighbour, which is NaN.
			if (dPart == 0.)
				return adValuesSeq[nPntIndex];	// in-node -accurate
			// else
			return (1. - dPart) * adValuesSeq[nPntIndex] + dPart * adValuesSeq[	nPntIndex+1 ];
		}
		@Override public String toString( boolean bPutRealClassName, boolean bUseLowLimit, boolean bUseHighLimit, double dLowMinLimit, double dHighMaxLimit ) {
			// Initial capacity only: 32 characters plus about 16 per node; the builder grows if
			// the text is longer.
			int nAllocLen = 32 + ((adValuesSeq != null) ? 16 * adValuesSeq.length : 8);	// quite n* estimation
			StringBuilder sb = new StringBuilder( nAllocLen );
			sb.append( bPutRealClassName
					? "SingleParamRealPcwsAffineContinousConstExtFncByUnifNSeq" : "pwLinOnNaturalPeriodPnts" )
				.append( "(" );
			if (adValuesSeq != null) {
				int nLastPos = adValuesSeq.length - 1;
				// For period 5 and values [1, 2] with no limits, the whole text reads
				// "pwLinOnNaturalPeriodPnts( 2 pnts * 5; : [ 0: 1.0, 5: 2.0 ] )".
				sb.append( " " ).append( nLastPos + 1 ).append( " pnts * " ).append( nParamPeriod ).append( "; " );
				putRangeFilterDesc( sb, bUseLowLimit, bUseHighLimit, dLowMinLimit, dHighMaxLimit );
				sb.append( " [ " );
				int nParam = 0;
				// nParam advances by the period for every node, including nodes that
				// putDataPntReport leaves out because of the limits, so printed parameters stay
				// aligned with node positions.
				for (int nPos = 0; nPos <= nLastPos; ++nPos, nParam += nParamPeriod ) {
					double dVal = adValuesSeq[nPos];
					putDataPntReport( sb, nParam, dVal, true, nPos < nLastPos, bUseLowLimit, bUseHighLimit, dLowMinLimit, dHighMaxLimit );
				}
				sb.append( "]" );
			}
			else
				sb.append( "null" );
			sb.append(" )");
			return sb.toString();
		}
	}
	/**
	 * Node values at integer parameters 0, 1, ..., n-1, linearly interpolated between nodes. The
	 * function holds the first value below 0 and the last value beyond n-1. The subclasses reuse
	 * adValuesSeq and the string helpers.
	 */
	public static class SingleParamRealPcwsAffineContinousConstExtrFncByUnif1Seq extends SingleParamRealPcwsAffineContnsConstExtFncBase implements PiecewiseFncIntervalQuery {
		double[] adValuesSeq;
		//
		@Override public boolean isAlwaysConstant() {
			return false;
		}
		@Override public boolean isConstant() {
			// No data or a single value counts as constant. Values are compared with !=, so a
			// sequence containing NaN is reported as not constant, because NaN never equals
			// itself.
			if (adValuesSeq == null || adValuesSeq.length < 2)
				return true;
			double dRef = adValuesSeq[0];
			for (double dValue : adValuesSeq)
				if (dValue != dRef)
					return false;
			return true;
		}
		@Override public int getMinContinuityDegree() {
			// Degree 0: the pieces join without jumps, but slopes may change at each node.
			return 0;
		}
		/**
		 * Returns -1 when there is no data, otherwise the parameter clamped to [0, last index]: -3
		 * gives 0, and 7.5 with 5 values gives 4.
		 */
		@Override public double getDataPosition( double dParam ) {
			if (adValuesSeq == null || adValuesSeq.length < 1)
				return -1;
			//
			if (dParam <= 0.)
				return 0.;
			int nLastItemPos = adValuesSeq.length - 1;
			if (dParam >= nLastItemPos)
				return nLastItemPos;
			return dParam;
		}
		@Override public int getDataPntPos( int nParam ) {
			if (adValuesSeq == null || adValuesSeq.length < 1)
				return -1;
			//
			if (nParam <= 0)
				return 0;
			int nLastItemPos = adValuesSeq.length - 1;
			if (nParam >= nLastItemPos)
				return nLastItemPos;
			return (nParam);
		}
		/**
		 * Floors the clamped parameter: 2.7 gives 2, and 9.0 with 5 values gives 4.
		 */
		@Override public int getDataPntPos( double dParam ) {
			if (adValuesSeq == null || adValuesSeq.length < 1)
				return -1;
			if (dParam <= 0.)
				return 0;
			int nLastItemPos = adValuesSeq.length - 1;
			if (dParam >= nLastItemPos)
				return nLastItemPos;
			return (int)Math.floor( dParam );
		}
		public void setDataPntValues( double[] adValsSeqIn, boolean bMakeCopy ) {
			// With bMakeCopy false the caller's array is kept, so later edits to it change the
			// function. With true, a null argument throws NullPointerException from the clone
			// call.
			adValuesSeq = bMakeCopy ? adValsSeqIn.clone() : adValsSeqIn;
		}
		@Override public double getDataPosition( int nParam ) {
			// The integer parameter is clamped and returned as a whole-number position.
			return getDataPntPos( nParam );
		}
		@Override public double evalAtIntValue( int nParam ) {
			// On this grid an integer parameter equals the node index, so the node lookup gives
			// the same value as interpolation.
			return evalAtPntNo( nParam );
		}
		/**
		 * Example with values [2, 4, 8]: parameter 1.25 gives index 1 and fraction 0.25, so 0.75*4
		 * + 0.25*8 = 5. Parameter 5 is past last index 2 and gives 8; parameter -1 gives 2.
		 */
		@Override public double evalAtValue( double dParam ) {
			if (adValuesSeq == null || adValuesSeq.length < 1)
				return Double.NaN;
			// else
			if (dParam <= 0.)
				return adValuesSeq[0];
			// strictly positive
			int nLastItemPos = adValuesSeq.length - 1;
			if (dParam >= nLastItemPos)
				return adValuesSeq[nLastItemPos];
			// get u. withIN domain
			int nPntIndex = (int)Math.floor( dParam );
			double dPart = dParam - nPntIndex;
			if (dPart == 0.)
				return adValuesSeq[nPntIndex];	// in-node -accurate
			// else
			return (1. - dPart) * adValuesSeq[nPntIndex] + dPart * adValuesSeq[	nPntIndex+1 ];
		}
		/**
		 * Indices below 0 return the first value and indices past the end return the last,
		 * matching the constant extension of evalAtValue.
		 */
		@Override public double evalAtPntNo( int nPntIndex ) {
			if (adValuesSeq == null || adValuesSeq.length < 1)
				return Double.NaN;
			// else
			if (nPntIndex <= 0)
				return adValuesSeq[0];
			// strictly positive
			int nLastItemPos = adValuesSeq.length - 1;
			if (nPntIndex >= nLastItemPos)
				return adValuesSeq[nLastItemPos];
			// get u. withIN domain
			return adValuesSeq[nPntIndex];	// in-node -accurate
		}
		/**
		 * Writes the limit part of the text: " in [a,b]:" with both limits, " (>= a):" or " (<=
		 * b):" with one, and a bare ":" with none.
		 */
		void putRangeFilterDesc( StringBuilder sb, boolean bUseLowLimit, boolean bUseHighLimit, double dLowMinLimit, double dHighMaxLimit ) {
			if (bUseLowLimit) {
				if(bUseHighLimit)
					sb.append( " in [" ).append( dLowMinLimit ).append( "," ).append( dHighMaxLimit ).append( "]:" );
				else
					sb.append( " (>= " ).append( dLowMinLimit ).append( "):" );
			}
			else if (bUseHighLimit)
				sb.append( " (<= " ).append( dHighMaxLimit ).append( "):" );
			else
				sb.append( ":" );
		}
		boolean putDataPntReport( StringBuilder sb, double dParam, double dValue, boolean bParamAsInt, boolean bNonlastPos,
				boolean bUseLowLimit, boolean bUseHighLimit, double dLowMinLimit, double dHighMaxLimit ) {
			// A limit applies only when its flag is set. The negated comparisons also reject a NaN
			// parameter whenever any limit is active, because every comparison with NaN is false.
			// Returns whether the node was written.
			if (bUseLowLimit && !( dParam >= dLowMinLimit ) || bUseHighLimit && !( dParam <= dHighMaxLimit ))
				return false;
			// else
			if (bParamAsInt)
				sb.append( (int)dParam );
			else
				sb.append( dParam );
			// The trailing comma is chosen by position in the sequence, not by whether a later
			// node passes the limits.
			sb.append( ": " ).append( dValue ).append( bNonlastPos ? "," : "" ).append( " " );
			return true;
		}
		@Override public String toString( boolean bPutRealClassName, boolean bUseLowLimit, boolean bUseHighLimit, double dLowMinLimit, double dHighMaxLimit ) {
			int nAllocLen = 32 + ((adValuesSeq != null) ? 16 * adValuesSeq.length : 8);	// quite n* estimation
			StringBuilder sb = new StringBuilder( nAllocLen );
			sb.append( bPutRealClassName
					? "SingleParamRealPcwsAffineContinousConstExtFncByUnifSeq" : "pwLinOnNaturalPnts" )
				.append( "(" );
			if (adValuesSeq != null) {
				int nLastPos = adValuesSeq.length - 1;
				// For values [1, 2, 3] with no limits, the text reads "pwLinOnNaturalPnts( 3pnts;
				// : [ 0: 1.0, 1: 2.0, 2: 3.0 ] )".
				sb.append( " " ).append( nLastPos + 1 ).append( "pnts; " );
				putRangeFilterDesc( sb, bUseLowLimit, bUseHighLimit, dLowMinLimit, dHighMaxLimit );
				sb.append( " [ " );
				for (int nPos = 0; nPos <= nLastPos; ++nPos ) {
					double dVal = adValuesSeq[nPos];
					putDataPntReport( sb, nPos, dVal, true, nPos < nLastPos, bUseLowLimit, bUseHighLimit, dLowMinLimit, dHighMaxLimit );
				}
				sb.append( "]" );
			}
			else
				sb.append( "null" );
			sb.append( " )" );
			return sb.toString();	// ..wide
		}
	}
	/**
	 * Nodes at explicit ascending positions adPossSeq with values adValuesSeq. A parameter is
	 * first turned into a fractional node index by searching adPossSeq, then the values are
	 * interpolated at that index. Without positions it behaves like the uniform parent.
	 */
	public static class SingleParamRealPcwsAffineContinousConstExtrFncByXySeqs extends SingleParamRealPcwsAffineContinousConstExtrFncByUnif1Seq {
		double[] adPossSeq;
		/**
		 * Search algorithm code passed to pwLinEval: 0 linear, 1 binary, 2 secant.
		 */
		int nIntervalSearchAlg = 2;
		//
		@Override public void setDataPntValues( double[] adValsSeqIn, boolean bMakeCopy ) {
			adValuesSeq = bMakeCopy ? adValsSeqIn.clone() : adValsSeqIn;
		}
		public void setDataPntPositions( double[] adPossSeqIn, boolean bMakeCopy ) {
			adPossSeq = bMakeCopy ? adPossSeqIn.clone() : adPossSeqIn;
		}
		public void setDataPnts( double[] adPossSeqIn, double[] adValsSeqIn, boolean bMakeCopy ) {
			// Positions are set before values; both follow the same copy-or-share rule.
			setDataPntPositions( adPossSeqIn, bMakeCopy );
			setDataPntValues( adValsSeqIn, bMakeCopy );
		}
		/**
		 * Calls pwLinEval with no y array, so the result is the fractional node index rather than
		 * an interpolated value; there is no point-count limit, no argument cap and no
		 * quantization. Needs adPossSeq to be set. Example with positions [0, 10, 40]: parameter
		 * 25 lies in [10, 40] and gives 1 + 15/30 = 1.5.
		 */
		@Override public double getDataPosition( double dParam ) {
			final int nPntsCntLimit = Integer.MAX_VALUE;
			final double dArgUpLimit = Double.MAX_VALUE;
			final boolean bQuantizeToNode = false;
			final double dQntUpRatio = Double.NaN;
			final double dPos = pwLinEval( dParam, adPossSeq, null, /*nSearchAlg*/nIntervalSearchAlg, nPntsCntLimit, dArgUpLimit, bQuantizeToNode, dQntUpRatio );
			return (dPos);
		}
		@Override public double getDataPosition( int nParam ) {
			return getDataPosition( (double)nParam );
		}
		@Override public int getDataPntPos( int nParam ) {
			return getDataPntPos( (double)nParam );
		}
		@Override public int getDataPntPos( double dParam ) {
			final int nPntsCntLimit = Integer.MAX_VALUE;
			final double dArgUpLimit = Double.MAX_VALUE;
			// With a NaN ratio, quantization picks the left node of the enclosing interval, so
			// positions [0, 10, 40] and parameter 25 give index 1. Parameters at or past the last
			// position give the last index, and those at or before the first give 0.
			final boolean bQuantizeToNode = true;
			final double dQntUpRatio = Double.NaN;
			final double dPos = pwLinEval( dParam, adPossSeq, null, /*nSearchAlg*/nIntervalSearchAlg, nPntsCntLimit, dArgUpLimit, bQuantizeToNode, dQntUpRatio );
			// pwLinEval already returns a whole number here; rounding only converts it to int.
			return (int)Math.round( dPos );
		}
		@Override public double evalAtIntValue( int nParam ) {
			// Unlike in the uniform parent, an integer here is a coordinate on the adPossSeq axis,
			// not a node index, so it goes through the search.
			return evalAtValue( nParam );
		}
		/**
		 * Example with positions [0, 10, 40] and values [1, 3, 9]: parameter 25 maps to index 1.5,
		 * so 0.5*3 + 0.5*9 = 6. The index is also clamped against the last value index, in case
		 * the positions outnumber the values.
		 */
		@Override public double evalAtValue( double dParam ) {
			if (adValuesSeq == null || adValuesSeq.length < 1)
				return Double.NaN;
			// else
			if (adPossSeq == null)
				return super.evalAtValue( dParam );
			double dPntPos = getDataPosition( dParam );
			if (dPntPos <= 0.)
				return adValuesSeq[0];
			// strictly positive
			int nLastItemPos = adValuesSeq.length - 1;
			if (dPntPos >= nLastItemPos)
				return adValuesSeq[nLastItemPos];
			// get u. withIN domain
			int nPntIndex = (int)Math.floor( dPntPos );
			// get accurate
			double dPart = dPntPos - nPntIndex;
			if (dPart == 0.)	// safe check
				return adValuesSeq[nPntIndex];	// in-node -accurate
			// else within
			return (1. - dPart) * adValuesSeq[nPntIndex] + dPart * adValuesSeq[	nPntIndex+1 ];
		}
		@Override public String toString( boolean bPutRealClassName, boolean bUseLowLimit, boolean bUseHighLimit, double dLowMinLimit, double dHighMaxLimit ) {
			int nAllocLen = 32 + ((adValuesSeq != null) ? 16 * adValuesSeq.length : 8);	// quite n* estimation
			StringBuilder sb = new StringBuilder( nAllocLen );
			sb.append( bPutRealClassName
					? "SingleParamRealPcwsAffineContinousConstExtFncByUnifNSeq" : "pwLinOnNaturalPeriodPnts" )
				.append( "(" );
			if (adValuesSeq == null)
				sb.append( "null" );
			else {
				// With positions present, only as many nodes as both arrays hold are printed, each
				// with its position as a decimal parameter instead of its index.
				int nLastPos = (adPossSeq == null) ? (adValuesSeq.length - 1)
						: (Math.min( adPossSeq.length, adValuesSeq.length ) - 1);
				sb.append( " " ).append( nLastPos + 1 ).append( " pnts; " );
				putRangeFilterDesc( sb, bUseLowLimit, bUseHighLimit, dLowMinLimit, dHighMaxLimit );
				sb.append( " [ " );
				if (adPossSeq == null) {
					for (int nPos = 0; nPos <= nLastPos; ++nPos ) {
						double dVal = adValuesSeq[nPos];
						putDataPntReport( sb, nPos, dVal, true, nPos < nLastPos, bUseLowLimit, bUseHighLimit, dLowMinLimit, dHighMaxLimit );
					}
				}
				else {
					for (int nPos = 0; nPos <= nLastPos; ++nPos ) {
						double dPos = adPossSeq[nPos];
						double dVal = adValuesSeq[nPos];
						putDataPntReport( sb, dPos, dVal, false, nPos < nLastPos, bUseLowLimit, bUseHighLimit, dLowMinLimit, dHighMaxLimit );
					}
				}
				sb.append( "]" );
			}
			sb.append( " )" );
			return sb.toString();	// ..wide
		}
	}
	public static class SingleParamRealFncConstant extends SingleParamRealPcwsAffineContnsConstExtFncBase {
		/**
		 * The value returned for every parameter.
		 */
		double dValue;
		//
		@Override public boolean isAlwaysConstant() {
			return true;
		}
		@Override public boolean isConstant() {
			return true;
		}
		@Override public boolean isLimited() {
			return true;
		}
		@Override public int getMaxPolynomialDegree() {
			return 0;
		}
		@Override public int getMinContinuityDegree() {
			// A constant has derivatives of every order, so the continuity degree is reported as
			// the largest int.
			return Integer.MAX_VALUE;
		}
		@Override public double evalAtValue( double dParam )	{ return dValue; }
		/**
		 * A constant holds a single node, index 0; any other index returns NaN.
		 */
		@Override public double evalAtPntNo( int nPntIndex )	{ return (nPntIndex == 0) ? dValue : Double.NaN; }
		//
		public final void setValue( double dNewValue ){ dValue = dNewValue; }
		public double getValue() { return dValue; }
		//
		public SingleParamRealFncConstant() {
			// Without an argument the value is NaN, so evaluations give NaN until setValue is
			// called.
			this( Double.NaN );
		}
		public SingleParamRealFncConstant( double dValueIn ) {
			setValue( dValueIn );
		}
		public SingleParamRealFncConstant( String sNameIn, double dValueIn ) {
			super( sNameIn );
			setValue( dValueIn );
		}
		@Override public String toString( boolean bPutRealClassName, boolean bUseLowLimit, boolean bUseHighLimit, double dLowMinLimit, double dHighMaxLimit ) {
			// Uses %g with its default six significant digits: value 2.5 named "k" prints "const(
			// name: 'k'; 2.50000 )", and without a name "const( 2.50000 )".
			return String.format( "%s( %s%g )", (bPutRealClassName ? "SingleParamRealFncConstant" : "const"), (sName != null ? String.format( "name: '%s'; ", sName ) : ""), dValue );
		}
	}
	
	////////////////////////////////
	public static class PiecewiseLinearFunction extends RealFunction {
	    static final boolean c_bIntegrateUseBinarySearch = true;
	    /**
	     * Default for the constructors without an extrapolation flag. Outside the node range,
	     * evaluate returns 0 and integrate adds nothing, instead of holding the end y values.
	     */
	    static final boolean EXTRAPOLATE_OUTSIDE_DOMAIN_DEFAULT = false;
	    //
	    double[] xs, ys;
	    /**
	     * Optional cache filled by prepareDiffs; entry i belongs to segment [xs[i], xs[i+1]]. When
	     * null, evaluate and integrate divide by the x difference on each call instead.
	     */
	    double[] dxRecs;	// 1/dX for every segment
	    boolean bExtrapolateOutsideDomain;
	    //
	    public PiecewiseLinearFunction( double[] xsIn, double[] ysIn, boolean bCloneData, boolean bPrecalcDiffRecs ) {
	        this( xsIn, ysIn, bCloneData, bPrecalcDiffRecs, EXTRAPOLATE_OUTSIDE_DOMAIN_DEFAULT );
	    }
	    public PiecewiseLinearFunction( double[] xsIn, double[] ysIn, boolean bCloneData, boolean bPrecalcDiffRecs, boolean bExtrapolation ) {
	        // Both arrays must be present and of equal length, and xs must be ascending for the
	        // binary searches in evaluate and integrate. Without cloning, the arrays are shared
	        // with the caller.
	        if (xsIn == null || ysIn == null || xsIn.length != ysIn.length)
	        	throw new IllegalArgumentException( "PiecewiseLinearFunction(xs,ys): invalid or inconsistent data sequences lengths" );
	        // else
	        xs = bCloneData ? xsIn.clone() : xsIn;
	        ys = bCloneData ? ysIn.clone() : ysIn;
	        //
	        if (bPrecalcDiffRecs)
	        	prepareDiffs( true, null );
	        //
	        setExtrapolation( bExtrapolation );
	    }
	    public PiecewiseLinearFunction( double[][] pnts, boolean bPrecalcDiffRecs ) {
	    	this( pnts, bPrecalcDiffRecs, EXTRAPOLATE_OUTSIDE_DOMAIN_DEFAULT );
	    }
	    /**
	     * Each row is read as [x, y], and only its first two entries are used. For null or empty
	     * input, xs and ys stay null and prepareDiffs skips its work, returning 0.
	     */
	    public PiecewiseLinearFunction( double[][] pnts, boolean bPrecalcDiffRecs, boolean bExtrapolation ) {
	    	int nLen = pnts != null ? pnts.length : 0;
	    	if (nLen > 0) {
	    		xs = new double[nLen];
	    		ys = new double[nLen];
	    		for (int i = 0; i < nLen; ++i ) {
	    			xs[i] = pnts[i][0];
	    			ys[i] = pnts[i][1];
	    		}
	    	}
	    	//
	    	if (bPrecalcDiffRecs)
	    		prepareDiffs( true, null );
	    	//
	        setExtrapolation( bExtrapolation );
	    }
	    public PiecewiseLinearFunction( Double[][] pnts, boolean bPrecalcDiffRecs ) {
	    	this( pnts, bPrecalcDiffRecs, EXTRAPOLATE_OUTSIDE_DOMAIN_DEFAULT );
	    }
	    /**
	     * Same as the double[][] form, with each Double auto-unboxed, so a null entry throws
	     * NullPointerException. checkPointsSequenceConsistency tests rows of this type for that
	     * and for other defects.
	     */
	    public PiecewiseLinearFunction( Double[][] pnts, boolean bPrecalcDiffRecs, boolean bExtrapolation ) {
	    	int nLen = pnts != null ? pnts.length : 0;
	    	if (nLen > 0) {
	    		xs = new double[nLen];
	    		ys = new double[nLen];
	    		for (int i = 0; i < nLen; ++i ) {
	    			xs[i] = pnts[i][0];
	    			ys[i] = pnts[i][1];
	    		}
	    	}
	    	//
	    	if (bPrecalcDiffRecs)
	    		prepareDiffs( true, null );
	    	//
	        setExtrapolation( bExtrapolation );
	    }
	    //
	    final public void setExtrapolation( boolean bExtrapolation ) {
	        bExtrapolateOutsideDomain = bExtrapolation;
	    }
	    //

	    public static int checkPointsSequenceConsistency( final Double[][] input ) {
	        // check for consistency:
	        // each node must be of lenth 2 & w/ valid x & y values,
	        // x at nodes must be strictly increasing
	        int nResult = 0;
	        // Returns 0 when every node has finite x and y values and x strictly increases;
	        // otherwise it returns the 1-based index of the first bad node, so x values 0, 1, 1
	        // give 3. Starting from -Double.MAX_VALUE lets any finite first x above that value
	        // pass, and an empty array gives 0.
	        double dPosX = -Double.MAX_VALUE;
	        for (int nPos = 0; nPos < input.length; ++nPos) {
	        	Double[] dataNode = input[nPos];
	            if (dataNode == null || dataNode.length < 2
	                    || dataNode[0] == null || dataNode[0].isInfinite() || dataNode[0].isNaN()
	                    || dataNode[1] == null || dataNode[1].isInfinite() || dataNode[1].isNaN()
	                    || dataNode[0] <= dPosX) {
	                nResult = nPos + 1;
	                break;
	            }
	            else {
	            	dPosX = dataNode[0];
	            }
	        }
	        return nResult;
	    }
	    
	    
	    //
	    @Override public double integrate( double dStartIn, double dEndIn, boolean bNormalized ) {
	        // Works on ascending bounds and restores the sign at the end, so integrating from 3 to
	        // 1 gives minus the integral from 1 to 3. The sum starts with the whole segments whose
	        // right node is within the end. The part of the first segment left of the start is
	        // subtracted, and the part of the last segment up to the end is added. Constant
	        // rectangles are added past the nodes when extrapolating. The normalized form returns
	        // the mean value, the same for either bound order; equal bounds then give 0/0, which
	        // is NaN.
	        boolean bNegate = dStartIn > dEndIn;
	        double dStart, dEnd;
	        //
	        if (bNegate) {
	            dStart = dEndIn;
	            dEnd = dStartIn;
	        } else {
	            dStart = dStartIn;
	            dEnd = dEndIn;
	        }
	        //
	        double
	            dIntegral = 0.,
	            dPos0 = dStart,
	            dPos1 = dEnd;
	        int
	            nPossLen = xs.length,
	            nPos = 0;
	        //
	        nPos = Arrays.binarySearch( xs, dPos0 );
	        if (nPos >= 0)
	        	++nPos;
	        else
	        	nPos = -1 - nPos;
	        //
	        if (nPos >= nPossLen) {
	            // No node lies right of the start, so the whole interval is at or past the last
	            // node. The result is a rectangle of the last y when extrapolating, else 0.
	            // Example with last y 5 and interval [6, 8]: 2*5 = 10, or 5 normalized.
	            double dTail = bExtrapolateOutsideDomain ? (dEnd - dStart) * ys[nPossLen - 1] : 0.;
	            if (bNormalized)
	                return dTail / (dEnd - dStart);
	            return bNegate ? -dTail : dTail;
	        }
	        // next pos >dPos0; start at or before the first node
	        if( nPos <= 1 && dPos0 <= xs[0] ) {
	            // The start is at or before the first node. With extrapolation, the rectangle from
	            // the start to xs[0] at height ys[0] is added, then counting continues from xs[0].
	            if(bExtrapolateOutsideDomain && nPos <= 1 && dPos0 < xs[0]) {
	                double p = (xs[0] - dPos0) * ys[0];
	                dIntegral += p;
	            }
	            dPos0 = xs[0];  // dPos0 updated
	            // nPos 0 marks an interval that ends before the first node; the loop then adds
	            // nothing, and the end step subtracts the overshoot. Example with xs[0] = 2, ys[0]
	            // = 3 and interval [0, 1]: 2*3 = 6 is added and 1*3 = 3 removed, leaving 3.
	            nPos = (dEnd >= dPos0) ? 1 : 0;
	        }
	        else {
	            // The start falls inside segment nPos-1, and the loop below adds that whole
	            // segment, so the trapezoid from its left node to the start is subtracted here.
	            // Example with xs [0, 2], ys [0, 4] and start 1: the slope is 2, so 1*(0 +
	            // 0.5*2*1) = 1 is removed, and the loop's 4 leaves 3.
	            double dLenX = dPos0 - xs[nPos - 1];
	            if( dLenX > 0. ) {
	                double dDiffY = ys[nPos] - ys[nPos - 1];
	                // Uses the cached reciprocal when prepareDiffs has run, otherwise divides by
	                // the segment width.
	                double dDyDx = (dxRecs != null) ? (dDiffY * dxRecs[nPos-1])
	                		: dDiffY / (xs[nPos] - xs[nPos - 1]);
	                double p = dLenX * (ys[nPos - 1] + 0.5 * dDyDx * dLenX);
	                dIntegral -= p;
	            } else if( dLenX < 0 ) {
	            	throw new IllegalStateException( "PiecewiseLinearFunction::integrate(): unexpected: dLenX < 0.0" );
	            }
	        }
	        // Adds a whole trapezoid for each node up to the end. Afterwards nPos is the first
	        // node right of the end, or the length when the end is at or past the last node.
	        while( nPos < nPossLen && xs[nPos] <= dEnd ) {
	            double dLenX = xs[nPos] - xs[nPos - 1];
	            double p = dLenX * 0.5 * (ys[nPos - 1] + ys[nPos]);
	            dIntegral += p;
	            ++nPos;
	        }
	        // next pos >dPos1
	        if( nPos == 0 ) {
	            if(bExtrapolateOutsideDomain) {
	                // Reached only when the whole interval lies left of the first node; the part
	                // of the earlier rectangle from the end up to xs[0] is taken back.
	                double dLenX = xs[0] - dEnd;
	                if( dLenX > 0 ) {
	                    double p = dLenX * ys[0];
	                    dIntegral -= p;
	                }
	            }
	        } else if( nPos < nPossLen ) {
	            // The end lies inside a segment, so the trapezoid from its left node to the end is
	            // added. When start and end share one segment, this and the earlier subtraction
	            // leave their difference: xs [0, 2], ys [0, 4] and interval [0.5, 1.5] give 2.25 -
	            // 0.25 = 2.
	            double dLenX = dEnd - xs[nPos - 1];
	            if( dLenX > 0. ) {
	                double dDiffY = ys[nPos] - ys[nPos - 1];
	                double dDyDx = (dxRecs != null) ? (dDiffY * dxRecs[nPos-1])
	                		: dDiffY / (xs[nPos] - xs[nPos - 1]);
	                double p = dLenX * (ys[nPos - 1] + 0.5 * dDyDx * dLenX);
	                dIntegral += p;
	            }
	        } else {
	            // The end is at or past the last node; with extrapolation, the part beyond it
	            // counts at the last y value.
	            dPos1 = xs[nPossLen - 1];
	            if(bExtrapolateOutsideDomain) {
	                double p = (dEnd - dPos1) * ys[nPossLen - 1];
	                dIntegral += p;
	            }
	        }
	        //
	        double dResult = dIntegral;
	        //
	        if (bNormalized) {
	            double dLenX = dEnd - dStart;
	            dResult /= dLenX;
	            return (dResult);
	        }
	        else {
	            return bNegate ? -dResult : dResult;
	        }
	    }
	    
	    
	    
	    /**
	     * Fills dxRecs[i] = 1 / (xs[i+1] - xs[i]) for every segment; dxRecs must already hold at
	     * least xs.length - 1 entries. Two equal x values give an infinite reciprocal.
	     */
	    void calcDiffs() {
	    	int nDxLen = xs.length - 1;
	    	for( int nPos = 0; nPos < nDxLen; nPos++ )
	    		dxRecs[nPos] = 1. / (xs[nPos + 1] - xs[nPos]);
	    }
	    /**
	     * Chooses storage for dxRecs and then recomputes it whenever xs is present, so it also
	     * refreshes the cache after xs has been changed in place. A given array is kept as dxRecs
	     * itself and written into, not copied.
	     */
	    final int prepareDiffs( boolean bTryReuseCurrStorage, double[] givenStorage ) {
	    	int nStorage = 0;	// may: 0- null arg, 1- reuse current stor., 2- use given stor., 3- alloc new
	    	if( xs != null ) {
		    	int nDxLen = xs.length - 1;
		    	if( bTryReuseCurrStorage && dxRecs != null && dxRecs.length >= nDxLen ) {
		    		nStorage = 1;
		    	}
		    	else if( givenStorage != null && givenStorage.length >= nDxLen ) {
		    		dxRecs = givenStorage;
		    		nStorage = 2;
		    	}
		    	else {
		    		dxRecs = new double[nDxLen];
		    		nStorage = 3;
		    	}
		    	//
		    	calcDiffs();
	    	}
	    	return nStorage;
	    }
	    //

	    @Override public double evaluate( double dPos ) {
	    	// The binary search needs sorted xs. A node hit returns ys exactly; otherwise nPos
	    	// becomes the index of the first node right of the argument.
	    	int nPos = Arrays.binarySearch( xs, dPos );
	    	//
	    	if (nPos >= 0)			// exact node hit
	    		return ys[nPos];
	    	//else
	    	nPos = -1 - nPos;

	    	// Outside the node range the result is the end value with extrapolation, otherwise 0.
	    	if( nPos <= 0 ) {
	    		return bExtrapolateOutsideDomain ? ys[0] : 0;
	    	}
	    	else if (nPos >= xs.length) {
	    		int nLastPos = xs.length - 1;
	    		return bExtrapolateOutsideDomain ? ys[nLastPos] : 0;
	    	}
	    	// calc. value on inter-interval segment
	    	double dLenX = dPos - xs[nPos - 1];
	    	double dDiffY = ys[nPos] - ys[nPos - 1];
	    	double dDyDx = (dxRecs != null) ? (dDiffY * dxRecs[nPos-1]) : dDiffY / (xs[nPos] - xs[nPos - 1]);
	    	// Example with xs [0, 2, 4] and ys [1, 5, 3] at 3: nPos is 2 and the slope is (3 -
	    	// 5)/2 = -1, so the result is 5 - 1*1 = 4.
	    	return ys[nPos - 1] + dDyDx * dLenX;
	    }
	}

	//////////////////////////
	public static double pwLinEvalHandler( double dPos, double[] adXs, double[] adYs, boolean bQuantizeToNode, double dQuantizeUpRatio ) {
		// Secant search over all nodes with no argument cap. With a null y array the result is a
		// fractional node index, which is how the bilinear routines locate grid cells.
		return pwLinEvalSecSrch( dPos, adXs, adYs, Integer.MAX_VALUE, Double.MAX_VALUE, bQuantizeToNode, dQuantizeUpRatio );
	}
	//
	public static double bilinEval( double dX, double dY, double[] adXs, double[] adYs, double[][] aadDataYX, boolean bQuantizeX, boolean bQuantizeY, double dQntXUpRatio, double dQntYUpRatio ) {
		// Locates both coordinates as fractional grid indices and blends up to four cells of
		// aadDataYX, which is indexed [y row][x column]. Example with adXs [0, 10], adYs [0, 1],
		// data [[0, 10], [20, 30]] and point (5, 0.5): both fractions are 0.5, the rows give 5 and
		// 25, and the result is 15.
		final int nLastX = adXs.length - 1;
		final int nLastY = adYs.length - 1;
		// With quantization the position is a whole index, so the fraction is 0 and the blend
		// reduces to a single cell or one axis.
		final double dPosX = pwLinEvalHandler( dX, adXs, null, bQuantizeX, dQntXUpRatio );
		final double dPosY = pwLinEvalHandler( dY, adYs, null, bQuantizeY, dQntYUpRatio );
		// Positions from pwLinEvalHandler are never negative, so the int cast floors them.
		final int nPosX = (int)dPosX;
		final int nPosY = (int)dPosY;
		final double dPosXc = dPosX - nPosX;
		final double dPosYc = dPosY - nPosY;
		double dVal00 = aadDataYX[nPosY][nPosX];
		double dResult;
		//
		final boolean bUseBothSidesX = (dPosXc != 0.) && (nPosX < nLastX);
		if (bUseBothSidesX) {
			// Same test on rows; when it fails, the blend runs along X within row nPosY only.
			final boolean bUseBothSidesY = (dPosYc != 0.) && (nPosY < nLastY);
			if (bUseBothSidesY) {
				double
					dVal10 = aadDataYX[nPosY][nPosX+1],
					dVal01 = aadDataYX[nPosY+1][nPosX],
					dVal11 = aadDataYX[nPosY+1][nPosX+1],
					//
					dVal0 = dVal00 + ( dVal10 - dVal00 ) * dPosXc,
					dVal1 = dVal01 + ( dVal11 - dVal01 ) * dPosXc;
				dResult = dVal0 + ( dVal1 - dVal0 ) * dPosYc;
			}
			else {
				double dVal10 = aadDataYX[nPosY][nPosX+1];
				dResult = dVal00 + ( dVal10 - dVal00 ) * dPosXc;
			}
		}
		else if (dPosYc != 0.) {
			// else simply "vertical" part
			double dVal01 = aadDataYX[nPosY+1][nPosX];
			// X sits on a column but Y lies between rows, so the value is interpolated down column
			// nPosX between rows nPosY and nPosY+1.
			dResult = dVal00 + ( dVal01 - dVal00 ) * dPosYc;
		}
		else {
			// else simply equal 2-d node value
			dResult = dVal00;
		}
		return (dResult);
	}
	/**
	 * Evaluates paired points (adArgXs[i], adArgYs[i]) with the same blend as the scalar
	 * bilinEval, up to the length of the shorter argument array. A result array is allocated when
	 * none is given; a given one must hold that many entries. Returns the array written.
	 */
	public static double[] bilinEval1d( double[] adArgXs, double[] adArgYs, double[] adResultsIn, double[] adXs, double[] adYs, double[][] aadDataYX, boolean bQuantizeX, boolean bQuantizeY, double dQntXUpRatio, double dQntYUpRatio ) {
		final int nLastX = adXs.length - 1;
		final int nLastY = adYs.length - 1;
		final int nArgsCnt = Math.min( adArgXs.length, adArgYs.length );
		double[] adResults = adResultsIn;
		if (adResults == null)
			adResults = new double[nArgsCnt];
		//
		for (int nArg = 0; nArg < nArgsCnt; ++nArg) {
			final double
				dX = adArgXs[nArg],
				dY = adArgYs[nArg],
				//
				dPosX = pwLinEvalHandler( dX, adXs, null, bQuantizeX, dQntXUpRatio ),
				dPosY = pwLinEvalHandler( dY, adYs, null, bQuantizeY, dQntYUpRatio ),
				dPosXc, dPosYc, dResult;
			//
			final int
				nPosX = (int)dPosX,
				nPosY = (int)dPosY;
			dPosXc = dPosX - nPosX;
			dPosYc = dPosY - nPosY;
			//
			double dVal00 = aadDataYX[nPosY][nPosX];
			final boolean bUseBothSidesX = (dPosXc != 0.) && (nPosX < nLastX);
			if (bUseBothSidesX) {
				final boolean bUseBothSidesY = (dPosYc != 0.) && (nPosY < nLastY);
				if (bUseBothSidesY) {
					double
						dVal10 = aadDataYX[nPosY][nPosX+1],
						dVal01 = aadDataYX[nPosY+1][nPosX],
						dVal11 = aadDataYX[nPosY+1][nPosX+1],
						//
						dVal0 = dVal00 + ( dVal10 - dVal00 ) * dPosXc,
						dVal1 = dVal01 + ( dVal11 - dVal01 ) * dPosXc;
					dResult = dVal0 + ( dVal1 - dVal0 ) * dPosYc;
				}
				else {
					double dVal10 = aadDataYX[nPosY][nPosX+1];
					dResult = dVal00 + ( dVal10 - dVal00 ) * dPosXc;
				}
			}
			else if (dPosYc != 0.) {
				// else simply "vertical" part
				double dVal01 = aadDataYX[nPosY+1][nPosX];
				dResult = dVal00 + ( dVal01 - dVal00 ) * dPosYc;
			}
			else {
				// else simply equal 2-d node value
				dResult = dVal00;
			}
			//
			adResults[nArg] = dResult;
		}
		return (adResults);
	}
	/**
	 * Evaluates many X values at one shared Y. The Y position and the two rows it needs are found
	 * once before the loop, so each point costs only one X search.
	 */
	public static double[] bilinEval( double[] adArgXs, double dArgY, double[] adResultsIn, double[] adXs, double[] adYs, double[][] aadDataYX, boolean bQuantizeX, boolean bQuantizeY, double dQntXUpRatio, double dQntYUpRatio ) {
		final int nLastX = adXs.length - 1;
		final int nLastY = adYs.length - 1;
		final int nArgXcnt = adArgXs.length;
		double[] adResults = adResultsIn;
		if (adResults == null)
			adResults = new double[nArgXcnt];
		//
		int nPosY;
		double dPosYc, dPosY;
		{
			dPosY = pwLinEvalHandler( dArgY, adYs, null, bQuantizeY, dQntYUpRatio );
			nPosY = (int)dPosY;
			dPosYc = dPosY - nPosY;
		}
		final boolean bUseBothSidesY = (dPosYc != 0.) && (nPosY < nLastY);
		double[] adVals0 = aadDataYX[nPosY];	// efficiency -specific
		// When no second row is needed, adVals1 aliases row nPosY, so the loop reads it without a
		// bounds check and the zero Y fraction keeps it out of the result.
		double[] adVals1 = bUseBothSidesY ? aadDataYX[nPosY+1] : adVals0;	// efficiency -specific
		//
		for (int nArgX = 0; nArgX < nArgXcnt; ++nArgX) {
			final double
				dX = adArgXs[nArgX],
				dPosX = pwLinEvalHandler( dX, adXs, null, bQuantizeX, dQntXUpRatio ),
				dPosXc, dResult;
			//
			final int
				nPosX = (int)dPosX;
			dPosXc = dPosX - nPosX;
			//
			double dVal00 = adVals0[nPosX];	// efficency-specific
			final boolean bUseBothSidesX = (dPosXc != 0.) && (nPosX < nLastX);
			if (bUseBothSidesX) {
				if (bUseBothSidesY) {
					double
						dVal10 = adVals0[nPosX+1],	// efficency-specific
						dVal01 = adVals1[nPosX],	// efficency-specific
						dVal11 = adVals1[nPosX+1],	// efficency-specific
						//
						dVal0 = dVal00 + ( dVal10 - dVal00 ) * dPosXc,
						dVal1 = dVal01 + ( dVal11 - dVal01 ) * dPosXc;
					dResult = dVal0 + ( dVal1 - dVal0 ) * dPosYc;
				}
				else {
					double dVal10 = adVals0[nPosX+1];	// efficency-specific
					dResult = dVal00 + ( dVal10 - dVal00 ) * dPosXc;
				}
			}
			else if (dPosYc != 0.) {
				// else simply "vertical" part
				double dVal01 = adVals1[nPosX];	// efficency-specific
				dResult = dVal00 + ( dVal01 - dVal00 ) * dPosYc;
			}
			else {
				// else simply equal 2-d node value
				dResult = dVal00;
			}
			//
			adResults[nArgX] = dResult;
		}
		return (adResults);
	}
	/**
	 * Evaluates the full grid of every Y in adArgYs crossed with every X in adArgXs, storing
	 * results as [y index][x index]. X positions are searched once into adArgXStorage, which is
	 * allocated if null and otherwise must hold nArgXcnt entries, and are reused for every row.
	 * The search count is therefore rows plus columns rather than their product.
	 */
	public static double[][] bilinEval2d( double[] adArgXs, double[] adArgYs, double[][] adResultsYXIn, double[] adXs, double[] adYs, double[][] aadDataYX, double[] adArgXStorage, boolean bQuantizeX, boolean bQuantizeY, double dQntXUpRatio, double dQntYUpRatio ) {
		final int
			nArgXcnt = adArgXs.length,
			nArgYcnt = adArgYs.length;
		double[][] adResultsAll = adResultsYXIn;
		if (adResultsAll == null)
			adResultsAll = new double[nArgYcnt][nArgXcnt];
		//
		double[] adPossX = adArgXStorage;
		if (adPossX == null)
			adPossX = new double[nArgXcnt];
		for (int nArgX = 0; nArgX < nArgXcnt; ++nArgX) {	// evaluate Xs positions for reuse in Y loop
			final double
				dX = adArgXs[nArgX],
				dPosX = pwLinEvalHandler( dX, adXs, null, bQuantizeX, dQntXUpRatio );
			adPossX[nArgX] = dPosX;
		}
		//
		final int
			nLastX = adXs.length - 1,
			nLastY = adYs.length - 1;
		for (int nArgY = 0; nArgY < nArgYcnt; ++nArgY) {
			double dPosY, dPosYc;
			int nPosY;
			{
				final double dY = adArgYs[nArgY];
				dPosY = pwLinEvalHandler( dY, adYs, null, bQuantizeY, dQntYUpRatio );
				nPosY = (int)dPosY;
				dPosYc = dPosY - nPosY;
			}
			//
			final boolean bUseBothSidesY = (dPosYc != 0.) && (nPosY < nLastY);
			final double[] adVals0 = aadDataYX[nPosY];	// efficiency -specific
			final double[] adVals1 = bUseBothSidesY ? aadDataYX[nPosY+1] : adVals0;	// efficiency -specific
			//
			double[] adResults = adResultsAll[nArgY];	// already saved at
			// Result rows that are missing or shorter than the X count are replaced with new
			// arrays in the result matrix; longer rows are kept and only their first nArgXcnt
			// entries written.
			if (adResults == null || adResults.length < nArgXcnt) {
				adResults = new double[nArgXcnt];
				adResultsAll[nArgY] = adResults;
			}
			//
			for (int nArgX = 0; nArgX < nArgXcnt; ++nArgX) {
				final double
					dPosX = adPossX[nArgX],
					dPosXc;
				final int nPosX = (int)dPosX;
				dPosXc = dPosX - nPosX;
				//
				double dVal00 = adVals0[nPosX];	// efficency-specific
				final boolean bUseBothSidesX = (dPosXc != 0.) && (nPosX < nLastX);
				final double dResult;
				if (bUseBothSidesX) {
					if (bUseBothSidesY) {
						double
							dVal10 = adVals0[nPosX+1],	// efficency-specific
							dVal01 = adVals1[nPosX],	// efficency-specific
							dVal11 = adVals1[nPosX+1],	// efficency-specific
							//
							dVal0 = dVal00 + ( dVal10 - dVal00 ) * dPosXc,
							dVal1 = dVal01 + ( dVal11 - dVal01 ) * dPosXc;
						dResult = dVal0 + ( dVal1 - dVal0 ) * dPosYc;
					}
					else {
						double dVal10 = adVals0[nPosX+1];	// efficency-specific
						dResult = dVal00 + ( dVal10 - dVal00 ) * dPosXc;
					}
				}
				else if (dPosYc != 0.) {
					// else simply "vertical" part
					double dVal01 = adVals1[nPosX];	// efficency-specific
					dResult = dVal00 + ( dVal01 - dVal00 ) * dPosYc;
				}
				else {
					// else simply equal 2-d node value
					dResult = dVal00;
				}
				//
				adResults[nArgX] = dResult;
			}
		}
		return (adResultsAll);
	}
	
	// - - - - - -
	public static double pwLinEvalSecSrch( 	// optimized for not-larged array size, incl. when "onnatural" params are passed
			final double dArgIn, final double[] adXs, final double[] adYs,
			final int nPntsCntLimit,
			final double dArgUpLimit,
			final boolean bQuantizeToNode,
			final double dQuantizeUpMinRatio
			) {	// Secant-search scheme.
		// Piecewise-linear lookup over ascending adXs using a secant search. It returns adYs
		// interpolated at the argument, or, with adYs null, the fractional node index, as if node
		// i had value i. Only the first min(nPntsCntLimit, lengths) nodes count: limit 3 with 5 xs
		// and 4 ys uses 3 nodes. Arguments above dArgUpLimit are capped first, and arguments at or
		// beyond either end return the end value. With bAvoidCheckNodePos true, an argument equal
		// to a probe node becomes the right bound.
		final boolean bAvoidCheckNodePos = true;	// for up +lookup efficiency
		final int nPosX0 = 0, nPosY0 = 0;	// suppose to be all pos arg-s!
		//
		final int
			nXsCnt = adXs.length,
			nYsCnt = (adYs != null) ? adYs.length : nXsCnt;
		//
		int // lim by pnts cnt:
			nPntsCnt = nPntsCntLimit;
		if (nPntsCnt > nXsCnt) nPntsCnt = nXsCnt;
		if (nPntsCnt > nYsCnt) nPntsCnt = nYsCnt;
		//
		int // default 1-st points:
			nPosMax = nPosX0 + nPntsCnt - 1,
			nPosL = 0, nPosR = nPosMax;
		//
		double
			dPosL = adXs[nPosX0 + nPosL],
			dPosR = adXs[nPosX0 + nPosR];
		//
		double
			dArg = dArgIn,	// stripped
			dResult;		// calculated result (interval, approximate)
		//
		if (dArg > dArgUpLimit) dArg = dArgUpLimit;
		//
		// check binary search range conditions:
		if (dArg <= dPosL) {
			nPosL = 0;
			dPosL = adXs[nPosX0];
			dResult = (adYs != null) ? adYs[nPosY0] : 0.;
		}
		else if (dArg >= dPosR) {			// max pos check
			nPosR = nPosMax;
			dPosR = adXs[nPosX0 + nPosMax];
			// Past the end the value is the last y, or the last index nPosMax when there is no y
			// array.
			dResult = (adYs != null) ? adYs[nPosY0 + nPosR] : nPosMax;
		}
		else {
			// here: 'dPosL' < 'dArg' < dPosR'
			// while search range of >=2 segs. left
			while (nPosR - nPosL > 1 && dPosR > dPosL) {
				// # consider prop. displacement search
				double dStep = ( nPosR - nPosL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
				// The probe is placed where the argument would fall if the nodes were evenly
				// spaced. Example with x = 0, 10, ..., 100 and argument 37: step 10*37/100 = 3.7
				// rounds to node 4 (x 40), which becomes the right bound. Then 4*37/40 = 3.7
				// rounds to 4, is clamped to 3 (x 30), and becomes the left bound, leaving the
				// interval [3, 4].
				int nPosN = nPosL + (int)Math.round( dStep );
				// Clamping keeps the probe strictly inside the bounds, so each pass narrows the
				// range by at least one node and the loop ends.
				if (nPosN <= nPosL)
					nPosN = nPosL + 1;
				else if (nPosN >= nPosR)
					nPosN = nPosR - 1;
				// # check if pos'N is next-left moe likely argu. node
				final double dPosN = adXs[nPosX0 + nPosN];
				if (dArg > dPosN) {
					nPosL = nPosN;
					dPosL = adXs[nPosX0 + nPosL];
				}
				else if( bAvoidCheckNodePos || dArg < dPosN ) {
					nPosR = nPosN;
					dPosR = adXs[nPosX0 + nPosR];
				}
				else {	// rare exact node hit case:
					nPosR = nPosN;
					nPosL = nPosN; dPosL = dPosR = adXs[nPosN];
					break;
				}
			}
			
			// interval is dPosL < dArg < dPosR

			// make interpolation within 'dPosL' < 'dArg' < dPosR'
			if (nPosL < nPosR) {
				// choose node value specification mode
				double dValL, dValR;
				// Without a y array, node indices act as values, so the example above returns 3 +
				// 7/10 = 3.7.
				if (adYs != null) {
					dValL = adYs[nPosY0+nPosL];
					dValR = adYs[nPosY0+nPosR];
				} else {	// assume +unity grid!
					dValL = (double)nPosL;
					dValR = (double)nPosR;
				}

				// Quantizing returns a node value instead of interpolating. With a NaN ratio it
				// returns the left node; otherwise it returns the right node once the argument has
				// covered that fraction of the interval. Example with ratio 0.5 on [0, 10]:
				// argument 6 gives the right node, and 4 gives the left.
				if (bQuantizeToNode) {
					if (Double.isNaN( dQuantizeUpMinRatio ))
						dResult = dValL;
					else {
						double dUpThreshold = dQuantizeUpMinRatio * ( dPosR - dPosL );
						dResult = (dArg - dPosL >= dUpThreshold) ? dValR : dValL;
					}
				}
				else
					dResult = dValL + ( dValR - dValL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
			}
			else {
				dResult = (adYs != null) ? adYs[nPosL] : (double)nPosL;
			}
		}
		return (dResult);
	}
	
	/**
	 * Same contract and end handling as pwLinEvalSecSrch, but the interval is found by bisection
	 * over node indices.
	 */
	public static double pwLinEvalBinSrch(
			final double dArgIn, final double[] adXs, final double[] adYs,
			final int nPntsCntLimit,
			final double dArgUpLimit,
			final boolean bQuantizeToNode,
			final double dQuantizeUpMinRatio
			) {
		final int nPosX0 = 0, nPosY0 = 0;	// suppose to be all pos arg-s!  // generic var. indices support
		//
		final int
			nXsCnt = adXs.length,
			nYsCnt = (adYs != null) ? adYs.length : nXsCnt;
		//
		int // lim by pnts cnt:
			nPntsCnt = nPntsCntLimit;
		if (nPntsCnt > nXsCnt) nPntsCnt = nXsCnt;
		if (nPntsCnt > nYsCnt) nPntsCnt = nYsCnt;
		//
		int // default 1-st points:
			nPosMax = nPosX0 + nPntsCnt - 1,
			nPosL = 0, nPosR = nPosMax;
		//
		double
			dPosL = adXs[nPosX0 + nPosL],
			dPosR = adXs[nPosX0 + nPosR];
		//
		double
			dArg = dArgIn,	// stripped
			dResult;		// calculated result (interval, approximate)
		//
		if (dArg > dArgUpLimit) dArg = dArgUpLimit;
		// check binary search range conditions:
		if (dArg <= dPosL) {
			// nPosL is already 0 here, so only the first value is needed.
			dResult = (adYs != null) ? adYs[nPosY0] : 0.;
		}
		else if (dArg >= dPosR) {			// max pos check
			nPosR = nPosMax;
			dResult = (adYs != null) ? adYs[nPosY0 + nPosR] : nPosMax;
		}
		else {
			// here: 'dPosL' < 'dArg' < dPosR'
			// while search range of >=2 segs. left
			while (nPosR - nPosL > 1 && dPosR > dPosL) {
				// An argument equal to the midpoint node makes that node the new left bound, so an
				// exact hit ends with the interval starting at that node. Example with x = 0, 10,
				// 20, 30 and argument 20: node 1 (x 10) becomes left, then node 2 (x 20) becomes
				// left, leaving [2, 3] with a fraction of 0.
				int nPosN = ( nPosL + nPosR ) / 2;
				// check if nPosN is next-left moe likely argu. node
				final double dPosN = adXs[nPosX0 + nPosN];
				if (dArg < dPosN) {
					nPosR = nPosN;
					dPosR = dPosN;
				}
				else {
					nPosL = nPosN;
					dPosL = dPosN;
				}
			}
			
			// interval is dPosL < dArg < dPosR

			// interpolate between 'dPosL' < 'dArg' < dPosR'
			if (nPosL < nPosR) {
				// choose node value specification mode
				double dValL, dValR;
				if (adYs != null) {
					dValL = adYs[nPosY0+nPosL];
					dValR = adYs[nPosY0+nPosR];
				} else {	// assume +unity grid!
					dValL = (double)nPosL;
					dValR = (double)nPosR;
				}

				if (bQuantizeToNode) {
					if (Double.isNaN( dQuantizeUpMinRatio ))
						dResult = dValL;
					else {
						double dUpThreshold = dQuantizeUpMinRatio * ( dPosR - dPosL );
						dResult = (dArg - dPosL >= dUpThreshold) ? dValR : dValL;
					}
				}
				else
					dResult = dValL + ( dValR - dValL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
			}
			else {
				dResult = (adYs != null) ? adYs[nPosL] : (double)nPosL;
			}
		}
		return (dResult);
	}
	
	/**
	 * Same contract and end handling as pwLinEvalSecSrch, but the interval is found by stepping
	 * node by node from whichever end of the range is nearer in x.
	 */
	public static double pwLinEvalLinSrch(
			final double dArgIn, final double[] adXs, final double[] adYs,
			final int nPntsCntLimit,
			final double dArgUpLimit,
			final boolean bQuantizeToNode,
			final double dQuantizeUpMinRatio
			) {
		final int nPosX0 = 0, nPosY0 = 0;	// suppose to be all pos arg-s!  // generic var. indices support
		//
		final int
			nXsCnt = adXs.length,
			nYsCnt = (adYs != null) ? adYs.length : nXsCnt;
		//
		int // lim by pnts cnt:
			nPntsCnt = nPntsCntLimit;
		if (nPntsCnt > nXsCnt) nPntsCnt = nXsCnt;
		if (nPntsCnt > nYsCnt) nPntsCnt = nYsCnt;
		//
		int // default 1-st points:
			nPosMax = nPosX0 + nPntsCnt - 1,
			nPosL = 0, nPosR = nPosMax;
		//
		double
			dPosL = adXs[nPosX0 + nPosL],
			dPosR = adXs[nPosX0 + nPosR];
		//
		double
			dArg = dArgIn,	// stripped
			dResult;		// calculated result (interval, approximate)
		//
		if (dArg > dArgUpLimit) dArg = dArgUpLimit;
		//
		// check binary search range conditions:
		if (dArg <= dPosL) {
			nPosL = 0;
			dPosL = adXs[nPosX0];
			dResult = (adYs != null) ? adYs[nPosY0] : 0.;
		}
		else if (dArg >= dPosR) {			// max pos check
			nPosR = nPosMax;
			dPosR = adXs[nPosX0 + nPosMax];
			dResult = (adYs != null) ? adYs[nPosY0 + nPosR] : nPosMax;
		} else {
			// Example with x = 0, 1, 2, 3, 10 and argument 2.5: the range midpoint is 5, so the
			// walk starts at [0, 1]. It moves up through [1, 2] to [2, 3], where the right node is
			// no longer below the argument.
			boolean bGoingUp;
			// try see if need go up
			if (dArg <= 0.5 * ( dPosL + dPosR )) {
				// suppose interval is "smaller" / need go Left
				if (dArg > dPosL) {
					// argu. is no substantially larger than node
					bGoingUp = true;// set starting bias to 'go up'
					nPosR = nPosL + 1;
					dPosR = adXs[nPosX0 + nPosR];
				} else {	// exact hit, rare case
					bGoingUp = false;
				}
			}
			else if (dArg < dPosR) {
				// argu. is no substantially larger than node
				// suppose interval is "larger" / need go Right
				bGoingUp = false;
				// Starting from the last segment, the downward walk below moves left until the
				// left node is no longer above the argument.
				nPosL = nPosR - 1;
				dPosL = adXs[nPosX0 + nPosL];
			} else {	// exact hit, rare case
				bGoingUp = true;	// just not swap over
			}
			
			//
			if (bGoingUp) {
				// Stops at the first right node at or above the argument, or at the last node.
				while (nPosR < nPosMax && dPosR < dArg ) {
					nPosL = nPosR;
					dPosL = dPosR;
					nPosR = nPosL + 1;
					dPosR = adXs[nPosX0 + nPosR];
				}
			}
			else {
				// Stops at the first left node at or below the argument, or at node 0.
				while (nPosL > 0 && dPosL > dArg ) {
					nPosR = nPosL;
					dPosR = dPosL;
					nPosL = nPosR - 1;
					dPosL = adXs[nPosX0 + nPosL];
				}
			}
			
			// interval is dPosL < dArg < dPosR

			// interpolate between 'dPosL' < 'dArg' < 'dPosR'
			if (nPosL < nPosR) {
				// choose node value specification mode
				double dValL, dValR;
				if (adYs != null) {
					dValL = adYs[nPosY0+nPosL];
					dValR = adYs[nPosY0+nPosR];
				} else {	// assume +unity grid!
					dValL = (double)nPosL;
					dValR = (double)nPosR;
				}

				if (bQuantizeToNode) {
					if (Double.isNaN( dQuantizeUpMinRatio ))
						dResult = dValL;
					else {
						double dUpThreshold = dQuantizeUpMinRatio * ( dPosR - dPosL );
						dResult = (dArg - dPosL >= dUpThreshold) ? dValR : dValL;
					}
				}
				else
					dResult = dValL + ( dValR - dValL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
			}
			else {
				dResult = (adYs != null) ? adYs[nPosL] : (double)nPosL;
			}
		}
		return (dResult);
	}
	
	// nSearchAlg: 0 - linear, 1 - binary, 2 - secant search
	public static double pwLinEval( double dArgIn, double[] adXs, double[] adYs, int nSearchAlg, int nPntsCntLimit, double dArgUpLimit, boolean bQuantizeToNode, double dQuantizeUpMinRatio ) {
		// Single-argument lookup with the search chosen by nSearchAlg: 0 steps node by node, 1
		// bisects and 2 uses secant probes, each as in the dedicated functions above. Arguments at
		// or beyond either end return the end value before the switch, so an unknown code yields
		// NaN only for interior arguments.
		final boolean bAvoidCheckNodePos = true;	// for up +lookup efficiency
		final int nPosX0 = 0, nPosY0 = 0;	// suppose to be all pos arg-s!
		//
		final int
			nXsCnt = adXs.length,
			nYsCnt = (adYs != null) ? adYs.length : nXsCnt;
		// 1) pre-check:
		int // lim by pnts cnt:
			nPntsCnt = nPntsCntLimit;
		if (nPntsCnt > nXsCnt) nPntsCnt = nXsCnt;
		if (nPntsCnt > nYsCnt) nPntsCnt = nYsCnt;
		//
		int // default 1-st points:
			nPosMax = nPosX0 + nPntsCnt - 1,
			nPosR = nPosMax, nPosL = 0;
		//
		double
			dPosL = adXs[nPosX0 + nPosL],
			dPosR = adXs[nPosX0 + nPosR];
		//
		double
			dArg = dArgIn,	// stripped
			dResult;		// calculated result (interval, approximate)
		//
		if (dArg > dArgUpLimit) dArg = dArgUpLimit;
		//
		// check binary search range conditions:
		if (dArg <= dPosL) {
			dPosL = adXs[nPosX0];
			nPosL = 0;
			dResult = (adYs != null) ? adYs[nPosY0] : 0.;
		}
		else if (dArg >= dPosR) {				// max pos check
			nPosR = nPosMax;
			dPosR = adXs[nPosX0 + nPosMax];
			dResult = (adYs != null) ? adYs[nPosY0 + nPosR] : nPosMax;
		}
		else {
			// here: 'dPosL' < 'dArg' < dPosR'
			switch (nSearchAlg) {
			case 0:	{	// check interval point by point
				boolean bGoingUp;
				// try see if need go up
				if (dArg <= 0.5 * ( dPosL + dPosR )) {
					// suppose interval is "smaller" / need go Left
					if (dArg > dPosL) {
						bGoingUp = true;
						nPosR = nPosL + 1;
						dPosR = adXs[nPosX0 + nPosR];
						// preserve nPosL unchanged to result into [nPosL,nPosL+1]
					} else {
						bGoingUp = false;	// go DOwn
					}
				}
				else if (dArg < dPosR) {
					// suppose interval is "larger" / need go Right
					bGoingUp = false;	// go DOwn
					// preserve nPosR here, pass move to DOwn branch ('(nPosL+1)-nPosL' would fail)
					nPosL = nPosR - 1;
					dPosL = adXs[nPosX0 + nPosL];
				} else {	// exact hit, rare case
					bGoingUp = true;	// just not swap over
				}
				// here: to get base interval, now must switch to "go left"
				if (bGoingUp) {
					while (nPosR < nPosMax && dPosR < dArg ) {
						nPosL = nPosR;
						dPosL = dPosR;
						nPosR = nPosL + 1;
						dPosR = adXs[nPosX0 + nPosR];
					}
				}
				else {
					while (nPosL > 0 && dPosL > dArg ) {
						nPosR = nPosL;
						dPosR = dPosL;
						nPosL = nPosR - 1;
						dPosL = adXs[nPosX0 + nPosL];
					}
				}
				break;
			}
			case 2: {	// secant search
				// while search range of >=2 segs. left
				while (nPosR - nPosL > 1 && dPosR > dPosL) {
					// # consider prop. displacement search
					double dStep = ( nPosR - nPosL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
					int nPosN = nPosL + (int)Math.round( dStep );
					if (nPosN <= nPosL) nPosN = nPosL + 1;
					else if (nPosN >= nPosR) nPosN = nPosR - 1;
					// # check if pos'N is next-left moe likely argu. node
					final double dPosN = adXs[nPosX0 + nPosN];
					if (dArg > dPosN) {
						nPosL = nPosN;
						dPosL = adXs[nPosX0 + nPosL];
					}
					else if( bAvoidCheckNodePos || dArg < dPosN ) {
						nPosR = nPosN;
						dPosR = adXs[nPosX0 + nPosR];
					}
					else {	// exact node hit case:
						nPosR = nPosN;
						nPosL = nPosN;
						dPosL = dPosR = adXs[nPosN];
						break;
					}
				}
				break;
			}
			case 1: {	// binary search
				// while search range of >=2 segs. left
				while (nPosR - nPosL > 1 && dPosR > dPosL) {
					int nPosN = ( nPosL + nPosR ) / 2;
					// checks
					final double dPosN = adXs[nPosX0 + nPosN];
					if (dArg < dPosN) {
						nPosR = nPosN;
						dPosR = dPosN;
					}
					else {
						nPosL = nPosN;
						dPosL = dPosN;
					}
				}
				break;
			}
			default : return Double.NaN;
			}
			// here: interval is dPosL < dArg < dPosR

			// interpolate between 'dPosL' < 'dArg' < dPosR'
			if (nPosL < nPosR) {
				// choose node value specification mode
				double dValL, dValR;
				if (adYs != null) {
					dValL = adYs[nPosY0+nPosL];
					dValR = adYs[nPosY0+nPosR];
				} else {	// assume +unity grid!
					dValL = (double)nPosL;
					dValR = (double)nPosR;
				}

				if (bQuantizeToNode) {
					if (Double.isNaN( dQuantizeUpMinRatio ))
						dResult = dValL;
					else {
						double dUpThreshold = dQuantizeUpMinRatio * ( dPosR - dPosL );
						dResult = (dArg - dPosL >= dUpThreshold) ? dValR : dValL;
					}
				}
				else
					dResult = dValL + ( dValR - dValL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
			}
			else {
				dResult = (adYs != null) ? adYs[nPosL] : (double)nPosL;
			}
		}
		return (dResult);
	}
	
	////////////////////////////
	public static class SubArraysSpec {
		/**
		 * Offset and count pairs for two arrays. In pwLinEval's batch form, X describes the
		 * arguments or the node x values, and Y the results or the node y values. A negative count
		 * means from the offset to the end of the array.
		 */
		int nPos0X, nCntX, nPos0Y, nCntY;
		//
		SubArraysSpec() { this( 0, -1, 0, -1 ); }
		/**
		 * Offsets only; both counts are -1, so each range runs to the end of its array.
		 */
		SubArraysSpec( int nPosXIn, int nPosYIn ) {
			this( nPosXIn, -1, nPosYIn, -1 );
		}
		SubArraysSpec( int nPosXIn, int nCntXIn, int nPosYIn, int nCntYIn ) {
			nPos0X = nPosXIn;	nCntX = nCntXIn;
			nPos0Y = nPosYIn;	nCntY = nCntYIn;
		}
	}
	/**
	 * Batch piecewise-linear lookup: evaluates every selected argument against the selected nodes,
	 * writes into the selected part of the result array and returns that array. Search codes,
	 * quantization, caps and null-y behaviour follow the single-argument pwLinEval. With
	 * bAssumeLocality, each argument after the first starts from the previous interval instead of
	 * the full range, which saves search steps when consecutive arguments lie close together.
	 * Unknown search codes return null.
	 */
	public static double[] pwLinEval(	// optimized for many calls when one was passed:
			final double[] adArgs,
			double[] adResultIn,
			//
			final double[] adXs, final double[] adYs,
			//
			final SubArraysSpec evalRqst, final SubArraysSpec dataPnts,
			//
			int nSearchAlg, boolean bAssumeLocality,
			final int nPntsCntLimit,
			final double dArgUpLimit,
			final boolean bQuantizeToNode,
			final double dQuantizeUpMinRatio,
			final boolean bAllowLongerResult
			) {
		//
		final boolean bAvoidCheckNodePos = true;
		final int
			nPosX0, nPosY0, nXsCnt, nYsCnt;
		//
		if (dataPnts != null) {
			// Node offsets index adXs and adYs directly; search indices below run from 0 and are
			// added to these offsets.
			nPosX0 = dataPnts.nPos0X;
			//
			nPosY0 = dataPnts.nPos0Y;
			// A negative count means all x values from the offset to the end. With no y array the
			// y count copies the x count, so it does not limit the nodes.
			if (dataPnts.nCntX >= 0)
				nXsCnt = dataPnts.nCntX;
			else
				nXsCnt = adXs.length - nPosX0;
			//
			if (dataPnts.nCntY >= 0)
				nYsCnt = dataPnts.nCntY;
			else
				nYsCnt = (adYs != null) ? (adYs.length - nPosY0) : nXsCnt;
		}
		else {
			nPosY0 = 0;
			nPosX0 = nPosY0;
			nXsCnt = adXs.length;
			nYsCnt = (adYs != null) ? adYs.length : nXsCnt;
		}
		//
		final int
			nPosArg0, nArgsCnt;
		int
			nDstPos0, nDstsCnt;
		double[] adResult = adResultIn;
		// Arguments start at nPos0X of adArgs, and results are written from nPos0Y of the result
		// array. A negative result count means every slot after that offset; without a result
		// array, allocation follows below.
		if (evalRqst != null) {
			nPosArg0 = evalRqst.nPos0X;
			nDstPos0 = evalRqst.nPos0Y;
			if (evalRqst.nCntX >= 0)
				nArgsCnt = evalRqst.nCntX;
			else
				nArgsCnt = adArgs.length - nPosArg0;
			if (evalRqst.nCntY >= 0)
				nDstsCnt = evalRqst.nCntY;
			else
				nDstsCnt = ((adResult != null ? adResult.length : 0) - nDstPos0);
		}
		else {
			nDstPos0 = 0;
			nPosArg0 = nDstPos0;
			nArgsCnt = adArgs.length;
			nDstsCnt = (adResult != null ? adResult.length : 0);
		}
		// allocate own result storage if none or not fitting was given
		if (adResult == null || nDstsCnt < nArgsCnt || nDstsCnt > nArgsCnt && !bAllowLongerResult) {
			if (adResult == null && (evalRqst == null || (evalRqst != null && evalRqst.nCntY < 0))) {
				nDstsCnt = nArgsCnt;
			}
			// A replacement array holds exactly the argument count and is filled from index 0, so
			// the caller's destination offset is dropped and the returned array must be used.
			// Example: a given 10-slot array with offset 2 leaves 8 slots. 8 arguments use it, 5
			// arguments use it only with bAllowLongerResult, and 9 arguments get a new array.
			adResult = new double[nArgsCnt];
			nDstPos0 = 0;
		}
		//
		int // lim by pnts cnt:
			nPntsCnt = nPntsCntLimit;
		// As in the single form, limit 3 with 5 xs and 4 ys gives 3 nodes; the search bounds are
		// relative to nPosX0.
		if (nPntsCnt > nXsCnt) nPntsCnt = nXsCnt;
		if (nPntsCnt > nYsCnt) nPntsCnt = nYsCnt;
		//
		int // default 1-st points:
			nPosMax = nPntsCnt - 1,
			nPosL = 0, nPosR = nPosMax;
		//
		final double
			dPosLInit = adXs[nPosX0 + nPosL],
			dPosRInit = adXs[nPosX0 + nPosR];
		// The working bounds persist across loop passes, which is what bAssumeLocality relies on.
		double
			dPosL = dPosLInit,
			dPosR = dPosRInit;
		//
		for (int nArg = 0; nArg < nArgsCnt; ++nArg) {
			double
				dArg = adArgs[nPosArg0+nArg],		// stripped
				dResult;							// calculated result (interval, approximate)
			//
			if (dArg > dArgUpLimit) dArg = dArgUpLimit;
			//
			// check binary search range conditions:
			if (dArg <= dPosLInit) {
				// Resetting the left bound gives a later local search a valid starting interval
				// after this clamped argument.
				nPosL = 0; // preserve/clean up "inconsistent":
				dPosL = adXs[nPosX0];
				dResult = (adYs != null) ? adYs[nPosY0] : 0.;
			}
			else if (dArg >= dPosRInit) {			// max pos check
				// Likewise, the right bound is moved to the last node after an argument at or past
				// the end.
				nPosR = nPosMax;	// preserve/clean up "inconsistent"
				dPosR = adXs[nPosX0 + nPosMax];
				dResult = (adYs != null) ? adYs[nPosY0 + nPosR] : nPosMax;
			}
			else {
				// here: 'dPosLInit' < 'dArg' < 'dPosRInit'
				boolean bReSetSearchRange = true;
				// Without locality, or for the first argument, the search restarts from the full
				// node range.
				if (nArg > 0 && bAssumeLocality) {
					bReSetSearchRange = false;
				}
				//
				if (bReSetSearchRange) {
					nPosR = nPosMax; nPosL = 0;
					dPosR = dPosRInit;
					dPosL = dPosLInit;
				}
				//
				switch (nSearchAlg) {
				case 0:	{	// check interval point by point
					// With locality the previous interval, usually one segment, sets the starting
					// segment near the argument. The walk then goes up while the right node is
					// below the argument, or down while the left node is above it, so nearby
					// arguments take few steps.
					boolean bGoingUp;
					// try see if need go up
					if (dArg <= 0.5 * ( dPosL + dPosR )) {
						// suppose interval is "smaller" / need go Left
						if (dArg > dPosL) {
							bGoingUp = true;
							nPosR = nPosL + 1;
							dPosR = adXs[nPosX0 + nPosR];
							// preserve nPosL unchanged to result into [nPosL,nPosL+1]
						} else {
							bGoingUp = false;	// go DOwn
						}
					}
					else if (dArg < dPosR) {
						// suppose interval is "larger" / need go Right
						bGoingUp = false;	// go DOwn
						// preserve nPosR here, pass move to DOwn branch ('(nPosL+1)-nPosL' would fail)
						nPosL = nPosR - 1;
						dPosL = adXs[nPosX0 + nPosL];
					} else {	// exact hit, rare case
						bGoingUp = true;	// just not swap over
					}
					// here: to get base interval, now must switch to "go left"
					if (bGoingUp) {
						while (nPosR < nPosMax && dPosR < dArg ) {
							nPosL = nPosR;
							dPosL = dPosR;
							nPosR = nPosL + 1;
							dPosR = adXs[nPosX0 + nPosR];
						}
					}
					else {
						while (nPosL > 0 && dPosL > dArg ) {
							nPosR = nPosL;
							dPosR = dPosL;
							nPosL = nPosR - 1;
							dPosL = adXs[nPosX0 + nPosL];
						}
					}
					break;
				}
				case 1: {	// binary search
					// Galloping search from the previous interval: the bounds step outward by 1,
					// 2, 4, ... nodes until they enclose the argument, then bisection narrows the
					// result.
					if (nArg > 0 && bAssumeLocality) {
						// try see in which way should go up, if at all
						if( nPosL > 0 && dPosL > dArg ) {
							// LEFTwards:
							int nStep = 1;
							// Example with previous left node 20 and the argument just above node
							// 12: the left bound moves to 19, 17, 13 and then 5, each old left
							// becoming the new right, until its x is no longer above the argument.
							do {
								nPosR = nPosL; dPosR = dPosL;	// preserve/clean up "inconsistent"
								nPosL -= nStep;
								nStep *= 2;
								// Capping the step at nPosL keeps the next left index at 0 or
								// above.
								if (nStep > nPosL) nStep = nPosL;
								dPosL = adXs[nPosX0 + nPosL];
							} while (nPosL > 0 && dPosL > dArg);
						}
						if( nPosR < nPosMax && dPosR < dArg ) {
							// RIGHTwards:
							int nStep = 1;
							do {
								nPosL = nPosR; dPosL = dPosR;	// preserve/clean up "inconsistent"
								nPosR = nPosL + nStep;
								nStep *= 2;
								// The right index is capped at the last node.
								if (nPosR > nPosMax) nPosR = nPosMax;
								dPosR = adXs[nPosX0 + nPosR];
							} while ( nPosR < nPosMax && dPosR < dArg);
						}
					}
					// while search range of >=2 segs. left
					while (nPosR - nPosL > 1 && dPosR > dPosL) {
						// # consider/quit bin. search
						int nPosN = ( nPosL + nPosR ) / 2;
						final double dPosN = adXs[nPosX0 + nPosN];
						//
						if (dArg < dPosN) {
							nPosR = nPosN;
							dPosR = dPosN;
						}
						else {
							nPosL = nPosN;
							dPosL = dPosN;
						}
					}
					break;
				}
				case 2: {	// secant search
					//
					if (nArg > 0 && bAssumeLocality) {
						// try see in which way should go up, if at all
						if( nPosL > 0 && dPosL > dArg ) {
							// LEFTwards: Download/shift out from BEFORE what there is
							do {
								// Secant stepping out of the previous interval: the slope of that
								// interval estimates how many nodes lie between its right node and
								// the argument, rounded up. Example with x = 10*i, previous
								// interval [5, 6] and argument 32: step (60 - 32)/10 = 2.8 rounds
								// up to 3, giving node 3 (x 30), so the new interval is [3, 5].
								double dStep = ( nPosR - nPosL ) * ( dPosR - dArg ) / ( dPosR - dPosL );
								int nPosN = nPosR - (int)Math.ceil( dStep );
								if (nPosN < 0) nPosN = 0;
								nPosR = nPosL; dPosR = dPosL;	// preserve/clean up "inconsistent"
								nPosL = nPosN;
								if (nPosL < 0) nPosL = 0;
								dPosL = adXs[nPosX0 + nPosL];
							} while (nPosL > nPosX0 && dPosL > dArg);
						}
						if( nPosR < nPosMax && dPosR < dArg ) {
							// RIGHTwards:
							do {
								// Rightward counterpart: the estimate extrapolated from the left
								// node lands beyond the old right node, and the old right node
								// becomes the new left.
								double dStep = ( nPosR - nPosL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
								int nPosN = nPosL + (int)Math.ceil( dStep );
								if (nPosN > nPosMax) nPosN = nPosMax;
								nPosL = nPosR; dPosL = dPosR;	// preserve/clean up "inconsistent"
								nPosR = nPosN; if (nPosL > nPosMax) nPosR = nPosMax ;
								dPosR = adXs[nPosX0 + nPosR];
							} while ( nPosR < nPosMax && dPosR < dArg);
						}
					}
					// while search range of >=2 segs. left
					while (nPosR - nPosL > 1 && dPosR > dPosL) {
						// # consider prop. displacement of search
						double dStep = ( nPosR - nPosL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
						// Same secant narrowing as pwLinEvalSecSrch, starting from whatever window
						// the steps above left.
						int nPosN = nPosL + (int)Math.round( dStep );
						if (nPosN <= nPosL) nPosN = nPosL + 1;
						else if (nPosN >= nPosR) nPosN = nPosR - 1;
						// # check if pos'N is next-left moe likely argu. node
						final double dPosN = adXs[nPosX0 + nPosN];
						if (dArg > dPosN) {
							nPosL = nPosN;
							dPosL = adXs[nPosX0 + nPosL];
						}
						else if( bAvoidCheckNodePos || dArg < dPosN ) {
							nPosR = nPosN;
							dPosR = adXs[nPosX0 + nPosR];
						}
						else {	// exact node hit case:
							nPosR = nPosN;
							nPosL = nPosN;
							dPosL = dPosR = adXs[nPosN];
							break;
						}
					}
					break;
				}
				// An unknown search code returns null. Only an interior argument reaches this
				// point, so end-clamped arguments earlier in the batch have already been stored.
				default : return null;
				}
				// here: interval is dPosL < dArg < dPosR

				// interpolate between 'dPosL' < 'dArg' < dPosR'
				if (nPosL < nPosR) {
					// choose node value specification mode
					double dValL, dValR;
					if (adYs != null) {
						dValL = adYs[nPosY0+nPosL];
						dValR = adYs[nPosY0+nPosR];
					} else {	// assume +unity grid!
						dValL = (double)nPosL;
						dValR = (double)nPosR;
					}

					if (bQuantizeToNode) {
						if (Double.isNaN( dQuantizeUpMinRatio ))
							dResult = dValL;
						else {
							double dUpThreshold = dQuantizeUpMinRatio * ( dPosR - dPosL );
							dResult = (dArg - dPosL >= dUpThreshold) ? dValR : dValL;
						}
					}
					else
						dResult = dValL + ( dValR - dValL ) * ( dArg - dPosL ) / ( dPosR - dPosL );
				}
				else {
					dResult = (adYs != null) ? adYs[nPosL] : (double)nPosL;
				}
			}	// now interval search done as needed / exclusively
			// Results go to consecutive slots from the destination offset.
			adResult[nDstPos0 + nArg] = dResult;
		}
		return (adResult);
	}
	
}
