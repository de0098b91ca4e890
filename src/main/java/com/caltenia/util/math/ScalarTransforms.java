package com.caltenia.util.math;

/**
 * Serves only as a namespace: every member is a nested static type, and the private constructor
 * below keeps it from being instantiated.
 */
public final class ScalarTransforms {

    private ScalarTransforms() {} //no instantiation allowed

    // -----------------------------------------------------------------------------------------------
    // Interfaces
    // -----------------------------------------------------------------------------------------------

    public interface ISingleValueTransformer {
        /**
         * Transforms the input value {@code x} to the output value {@code f(x)}.
         *
         * @param dValue The input value.
         *
         * @return The transformed (output) value.
         */
        double transform ( double dValue ) ;

        /**
         * Transforms the input value {@code x} to the output value {@code f(x)}.
         *
         * @param fValue The input value.
         *
         * @return The transformed (output) value.
         */
        float transform ( float fValue ) ;
    }

    //----------------------------------------------------------------------------------------------

    public interface IValuesStepSeqInplaceTransformer {
        // Transforms the values (at offsets/indices {@code nOfs0 + k * nStpI}, {@code k}
        // in the range {@code [0, nCount)} of the {@code src} array itself, writing the
        // results at the same offsets.

        void transform ( float [] src , int nOfs0 , int nCount , int nStpI ) ;

        /**
         * The double overload follows the same index rule. In the implementations here k runs
         * while k < nCount, so a count of zero or less touches nothing. A negative nStpI walks
         * toward lower indices: nOfs0 = 9, nCount = 3, nStpI = -3 visits 9, 6, 3.
         */
        void transform ( double[] src , int nOfs0 , int nCount , int nStpI ) ;
    }

    //----------------------------------------------------------------------------------------------

    public interface IValuesSeqInplaceTransformer {
        // Transforms the values (at offsets {@code nOfs0, nOfs0 + 1, ... , nOfs0 + nCount - 1})
        // of the {@code src} array itself, writing the results at the same offsets.

        void transform ( float [] src , int nOfs0 , int nCount ) ;

        /**
         * The double overload covers the same contiguous range. The loops in this file stop when
         * the offset equals nOfs0 + nCount, so nCount = 0 does nothing.
         */
        void transform ( double[] src , int nOfs0 , int nCount ) ;
    }

    //----------------------------------------------------------------------------------------------

    public interface IValuesSeqTransformer {
        /**
         * Transforms the values (at offsets {@code nSrcOfs0, nSrcOfs0 + 1, ... , nSrcOfs0 + nCount - 1}}) of the
         * {@code src} array and stores the results at offsets {@code nDstOfs0, nDstOfs0 + 1, ... , nDstOfs0 + nCount - 1}
         * of the {@code dst} array.
         *
         * @param src -- The array containing the source values.
         * @param dst -- The array where the transformed values are recorded.
         * @param nSrcOfs0 -- The index/offset in the {@code src} array, at which the first
         * source value is located.
         * @param nDstOfs0 -- The index/offset in the {@code dst} array, at which the first
         * transformed source value is stored.
         * @param nCount   -- The number of the values (from the {@code src} array) to transform.
         */
        void transform ( float [] src , float [] dst , int nSrcOfs0 , int nDstOfs0 , int nCount ) ;

        /**
         * Double overload of the copy above. When src and dst are the same array and the ranges
         * overlap, the implementations here choose the loop direction so that no source value is
         * overwritten before it is read.
         */
        void transform ( double[] src , double[] dst , int nSrcOfs0 , int nDstOfs0 , int nCount ) ;
    }

    //----------------------------------------------------------------------------------------------

    public interface IValuesStepSeqTransformer {
        /**
         * Transforms the values (at offsets {@code nSrcOfs0, nSrcOfs0 + nSrcStpI, ... }}) of the
         * {@code src} array and stores the results, using a specified step for the destination (output)
         * array elements. The transformed value from index/offset {@code k} (where {@code k = 0, 1, ...}) of the
         * {@code src} array is stored at index/offset {@code nDstOfs0 + k * nDstStpI} of the {@code dst} array.
         *
         * @param src -- The array containing the source values.
         * @param dst -- The array where the transformed values are recorded.
         * @param nSrcOfs0 -- The index/offset in the {@code src} array, at which the first
         * source value is located.
         * @param nDstOfs0 -- The index/offset in the {@code dst} array, at which the first
         * transformed source value is stored.
         * @param nCount   -- The number of the values (from the {@code src} array) to transform.
         * @param nSrcStpI -- The index/offset step for the source (input) array elements, from which the transformed
         * values are taken.
         * @param nDstStpI -- The index/offset step for the destination (output) array elements, to which the transformed
         * values are stored.
         */
        void transform ( float [] src , float [] dst ,
                         int nSrcOfs0 , int nDstOfs0 , int nCount ,
                         int nSrcStpI , int nDstStpI ) ;

        /**
         * Double overload of the strided copy. The two steps are independent: nSrcStpI = 2 with
         * nDstStpI = 1 packs every second source value into consecutive destination slots.
         */
        void transform ( double[] src , double[] dst ,
                         int nSrcOfs0 , int nDstOfs0 , int nCount ,
                         int nSrcStpI , int nDstStpI ) ;
    }

    //----------------------------------------------------------------------------------------------

    public interface IWeightedSumsTransformer {
        /**
         * Transforms the weighted values sum {@code Sum(w_i * x_i)}, given the weights sum {@code Sum(w_i)},
         * as if every value entering the sum were transformed by the function {@code f(x)};
         * i.e. the result is {@code Sum(w_i * f(x_i))}.
         *
         * <br><br> This method accepts and returns {@code float} summation values.
         *
         * @param fValuesSum -- The sum value {@code Sum(w_i * x_i)}.
         * @param fWeightsSum -- The weights sum {@code Sum(w_i)}.
         *
         * @return The transformed (output) sum.
         */
        float  transformSum ( float  fValuesSum , float  fWeightsSum ) ;

        /**
         * Transforms the weighted values sum {@code Sum(w_i * x_i)}, given the weights sum {@code Sum(w_i)},
         * as if every value entering the sum were transformed by the function {@code f(x)};
         * i.e. the result is {@code Sum(w_i * f(x_i))}.
         *
         * <br><br> This method accepts and returns {@code double} summation values.
         *
         * @param dValuesSum -- The sum value {@code Sum(w_i * x_i)}.
         * @param dWeightsSum -- The weights sum {@code Sum(w_i)}.
         *
         * @return The transformed (output) sum.
         */
        double transformSum ( double dValuesSum , double dWeightsSum ) ;

        /**
         * Transforms the weighted squares sum {@code Sum(w_i * x_i^2)}, given the weighted values sum
         * {@code Sum(w_i * x_i)} and the weights sum {@code Sum(w_i)}, as if every value entering the sums
         * were transformed by the function {@code f(x)}; i.e. the result is {@code Sum(w_i * f(x_i)^2)}.
         *
         * <br><br> This method accepts and returns {@code float} summation values. For the {@code double} method parameters,
         * use {@link #transformSqrSum(double, double, double)}.
         *
         * @param fValuesSqrSum -- The sum value {@code Sum(w_i * x_i^2)}.
         * @param fValuesSum -- The sum value {@code Sum(w_i * x_i)}.
         * @param fWeightsSum -- The weights sum {@code Sum(w_i)}.
         *
         * @return The transformed (output) sum value.
         */
        float  transformSqrSum ( float  fValuesSqrSum , float  fValuesSum , float  fWeightsSum ) ;

        /**
         * Transforms the weighted squares sum {@code Sum(w_i * x_i^2)}, given the weighted values sum
         * {@code Sum(w_i * x_i)} and the weights sum {@code Sum(w_i)}, as if every value entering the sums
         * were transformed by the function {@code f(x)}; i.e. the result is {@code Sum(w_i * f(x_i)^2)}.
         *
         * <br><br> This method accepts and returns {@code double} summation values. For the {@code float} method parameters,
         * use {@link #transformSqrSum(float, float, float)}.
         *
         * @param dValuesSqrSum -- The sum value {@code Sum(w_i * x_i^2)}.
         * @param dValuesSum -- The sum value {@code Sum(w_i * x_i)}.
         * @param dWeightsSum -- The weights sum {@code Sum(w_i)}.
         *
         * @return The transformed (output) sum value.
         */
        double transformSqrSum ( double dValuesSqrSum , double dValuesSum , double dWeightsSum ) ;
    }

    //----------------------------------------------------------------------------------------------
    // Value/data anotations:
    //----------------------------------------------------------------------------------------------

    public static class ValueTransformProps {

        /**
         * isPiecewise and isConstant are changed by none of the four setters below, so they stay
         * false unless assigned directly.
         */
        public  boolean  isPiecewise               = false ;

        public  boolean  isConstant                = false ;

        /**
         * Set to true only by setLinear, which runs setAffine first. No setter sets it back to
         * false.
         */
        public  boolean  isLinear                  = false ;

        /**
         * Set to true only by setShift, which runs setAffine first. Shift and linear are separate
         * flags, so the add transformers carry isShift but not isLinear.
         */
        public  boolean  isShift                   = false ;

        /**
         * True after setAffine, setLinear or setShift. setNonlinear is the only setter that clears
         * it.
         */
        public  boolean  isAffine                  = false ;

        /**
         * setAffine sets it to true, and setNonlinear copies its first argument here. The
         * threshold and exponential classes pass false.
         */
        public  boolean  isPolynomial              = false ;

        /**
         * setAffine sets it to true. setNonlinear copies its second argument, which is true for
         * the exponential classes and false for the threshold class.
         */
        public  boolean  isAnalytical              = false ;

        /**
         * Copied from the fourth setNonlinear argument, or set to true by setAffine. It describes
         * the formula and is separate from each transformer's isInvertible() method, which checks
         * the current coefficients: a scale transformer with scale 0 still carries true here.
         */
        public  boolean  isInvertible              = false ;

        /**
         * Set to true by setAffine and copied from the third setNonlinear argument. Every class in
         * this file that calls setNonlinear passes true.
         */
        public  boolean  isMonotone                = false ;

        /**
         * isStronglyMonotone and the three global flags that follow are touched by none of the
         * setters, so they keep false unless assigned directly.
         */
        public  boolean  isStronglyMonotone        = false ;

        public  boolean  isInvertibleGlobally      = false ;

        public  boolean  isMonotoneGlobally        = false ;

        public  boolean  isStrongMonotoneGlob      = false ;


        /**
         * True after setAffine and false after setNonlinear. In this file every class whose
         * properties get an affine setter extends ValuesAggTransformer and so implements
         * transformSum; the setNonlinear classes extend only ValuesTransformer.
         */
        public  boolean  handlesWgtValsSum         = false ;

        /**
         * Follows the same rule as handlesWgtValsSum, for transformSqrSum. For an affine f, f(x)^2
         * expands into x^2, x and constant terms, so Sum(w*f(x)^2) can be rebuilt exactly from the
         * three sums.
         */
        public  boolean  handlesWgtSqrsSum         = false ;


        /**
         * Starts at -1 and no setter below changes it. The same holds for the two polynomial
         * degree fields.
         */
        public  int      nMinimalContinDegree      = -1 ;

        public  int      nMinPolynDegree           = -1 ;

        public  int      nMaxPolynDegree           = -1 ;


        /**
         * The input range bounds start as NaN and no setter here assigns them. Every comparison
         * against NaN is false, so range tests against these fields fail until they are set
         * directly.
         */
        public  double   supportedInputMin         = Double.NaN ;

        public  double   supportedInputMax         = Double.NaN ;

        /**
         * Switches the object to a non-affine description. It clears isAffine and both
         * weighted-sum flags and copies the four arguments. isLinear, isShift and the fields no
         * setter touches keep whatever value they had.
         */
        public
        void    setNonlinear ( boolean bPolynomial , boolean bAnalytical , boolean bMonotone , boolean bInvertible )
                {
                    isAffine = false ;
                    isPolynomial = bPolynomial ;
                    isAnalytical = bAnalytical ;
                    isInvertible = bInvertible ;
                    isMonotone = bMonotone ;
                    handlesWgtSqrsSum = false;
                    handlesWgtValsSum = false;
                }


        /**
         * Marks the function as affine, which here also implies polynomial, analytical, monotone
         * and invertible, and declares that both weighted sums can be transformed. Strong
         * monotonicity, the global flags, the degrees and the range are left untouched.
         */
        public
        void    setAffine ()
                {
                    isMonotone = isInvertible = isAnalytical = isPolynomial = isAffine = true ;
                    handlesWgtSqrsSum = handlesWgtValsSum = true ;
                }


        /**
         * Treats linear as affine plus isLinear. Calling setAffine first sets every implied flag
         * before the extra one.
         */
        public
        void    setLinear ()
                {
                    setAffine () ;
                    isLinear = true ;
                }


        /**
         * Treats a shift as affine plus isShift. The linear flag is not set, since an added
         * constant makes f(0) nonzero.
         */
        public
        void    setShift ()
                {
                    setAffine() ;
                    isShift = true ;
                }
    }

    //----------------------------------------------------------------------------------------------

    public interface DescribedValueTransformer {

        /**
         * Each concrete class returns one static object shared by all of its instances. Writing to
         * the returned fields changes the description for every instance of that class, and for
         * subclasses that do not declare their own.
         */
        ValueTransformProps  getTransformProperties () ;
    }

    //----------------------------------------------------------------------------------------------

    public interface IInvertibleForDescdMulti2SrcValsTransformer {
        /**
         * Returns an inverse transformer, that is, a transformer {@code g(x)}, such that
         * {@code f(g(x)) = x} for every input {@code x}, for which {@code f(x)} is evaluable.
         *
         * @param bNullForNoninvertible -- Controls whether {@code null} is returned when the
         * transform {@code f(x)} is not invertible; the exact handling depends on the
         * implementation.
         * @return The inverse transform, if it can be produced; otherwise,
         * {@code null} may be returned.
         *
         * @see IDescdMulti2SrcValsTransformer
         */
        IDescdMulti2SrcValsTransformer getInverse ( boolean bNullForNoninvertible ) ;
    }


    /**
     * Adds an inverse request whose result also transforms weighted sums. The affine classes here
     * answer getInverse by delegating to getInverseForAggsToo, so both calls yield the same kind
     * of object.
     */
    public interface IInvertibleForDescdMulti2SrcWgtValsTransformer
            extends IInvertibleForDescdMulti2SrcValsTransformer {

        /**
         * @param bNullForNoninvertible -- Has the same meaning as in
         *                              {@link #getInverse(boolean)}.
         * @return An inverse transformer for aggregated values
         * (simultaneously, {@code T(sum(v_i * w_i), sum(w_i))}).
         */
        IDescdMulti2SrcWeightedValsTransformer getInverseForAggsToo ( boolean bNullForNoninvertible ) ;
    }

    //----------------------------------------------------------------------------------------------

    public interface IDescdMulti2SrcValsTransformer
            extends ISingleValueTransformer,
                    IValuesStepSeqInplaceTransformer,
                    DescribedValueTransformer {}


    /**
     * Combines per-value, strided in-place and weighted-sum abilities with the property
     * description.
     */
    public interface IDescdMulti2SrcWeightedValsTransformer
            extends IDescdMulti2SrcValsTransformer,
                    IWeightedSumsTransformer {}


    /**
     * A per-value transformer that can also be asked for its inverse; ValuesTransformer implements
     * it.
     */
    public interface IInvertibleDescdMulti2SrcValsTransformer
            extends IDescdMulti2SrcValsTransformer,
                    IInvertibleForDescdMulti2SrcValsTransformer {}


    /**
     * A weighted-sum transformer with both inverse requests; ValuesAggTransformer implements it.
     */
    public interface IInvertibleDescdMulti2SrcWgtValsTransformer
            extends IDescdMulti2SrcWeightedValsTransformer,
                    IInvertibleForDescdMulti2SrcWgtValsTransformer {}

    //----------------------------------------------------------------------------------------------

    public abstract static class ValuesTransformer
            implements IInvertibleDescdMulti2SrcValsTransformer {

        /**
         * Subclasses supply only this and the float overload. Every array method in this class
         * loops over one of them, one virtual call per element.
         */
        @Override
        public abstract double                  transform ( double dValue ) ;

        /**
         * The float path, called by the float array loops. Plain subclasses compute in float with
         * rounded coefficients, while the Prec subclasses widen to double.
         */
        @Override
        public abstract float                   transform ( float fValue ) ;

        @Override
        public abstract ValueTransformProps     getTransformProperties () ;

        /**
         * Narrows the return type to ValuesTransformer. Implementations here return null when they
         * have no inverse, and some ignore the flag.
         */
        @Override
        public abstract ValuesTransformer       getInverse ( boolean bNullForNoninvertible ) ;

        /**
         * Reports whether the current parameters give f(x) = x. The scale and affine classes
         * compare coefficients exactly, so a scale of 1.0000001 is not the identity.
         */
        public abstract boolean isIdentity () ;

        /**
         * Answers for the current coefficients, unlike the static property flags. The scale
         * classes return false for a zero, infinite or NaN scale.
         */
        public abstract boolean isInvertible () ;


        //------------------------------------------------------------------------------------------

        public
        void    transform ( float [] src                                    )
                {
                    // A null array gives a count of 0, so the range loop ends before indexing it
                    // and the call does nothing.
                    transform ( src , 0 , src != null ? src.length : 0 ) ; }

        public
        void    transform ( double[] src                                    )
                {
                    // Same null rule as the float overload: null gives nCount = 0 and no array
                    // access.
                    transform ( src , 0 , src != null ? src.length : 0 ) ; }

        //------------------------------------------------------------------------------------------

        public
        void    transform ( float [] src , int nOfs0 , int nCount           )
                {
                    // The loop stops on equality with nOfs0 + nCount rather than on less-than, so
                    // nCount = 0 does nothing. Each element is read, passed through the
                    // single-value transform and written back to its own slot. The scale, add and
                    // affine subclasses override this loop with inline arithmetic.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] = transform ( src[nOfs] ) ;
                }


        public
        void    transform ( double[] src , int nOfs0 , int nCount           )
                {
                    // Double counterpart of the loop above, dispatching to transform(double) for
                    // each element.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] = transform ( src[nOfs] ) ;
                }

        //------------------------------------------------------------------------------------------

        @Override
        public
        void    transform ( float [] src , int nOfs0 , int nCount , int nStpI )
                {
                    // Visits nOfs0, nOfs0 + nStpI and so on for nCount elements. A step of 0
                    // applies the transform nCount times to one element: a scale of 2 with nCount
                    // = 3 multiplies that element by 8.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = transform ( src[nOfs] ) ;
                }

        @Override
        public
        void    transform ( double[] src , int nOfs0 , int nCount , int nStpI )
                {
                    // Double form of the strided loop. The step may be negative, walking toward
                    // the start of the array.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = transform ( src[nOfs] ) ;
                }

        //------------------------------------------------------------------------------------------

        public
        void    transform ( float [] src , float [] dst ,
                            int nSrcOfs0 , int nDstOfs0 , int nCount )
                {
                    // Copies backward only when src and dst are the same array and the destination
                    // start lies after the source start but inside the source range. Example:
                    // nSrcOfs0 = 0, nDstOfs0 = 2, nCount = 5; going forward would overwrite slot 2
                    // before reading it as the third source value.
                    if      ( src == dst &&
                              nSrcOfs0 < nDstOfs0 &&
                             (nDstOfs0 < nSrcOfs0 + nCount) )
                        {
                            // Walks from the last element down, so each source slot is read before
                            // any write reaches it. In the example, dst[6] = f(src[4]) comes first
                            // and dst[2] = f(src[0]) comes last.
                            for (int nSrcOfs = nSrcOfs0+nCount-1,
                                     nDstOfs =  nDstOfs0+nCount-1;
                                     nSrcOfs >= nSrcOfs0;
                                     nSrcOfs--, nDstOfs-- )
                                dst[nDstOfs] = transform ( src[nSrcOfs] ) ;
                        }
                    else
                        {
                            // Forward order covers separate arrays, disjoint ranges, and a
                            // destination that starts at or before the source, since each write
                            // then lands on a slot that has already been read.
                            for (int nSrcOfs =  nSrcOfs0,
                                     nDstOfs =  nDstOfs0,
                                     nSrcOfsEnd = nSrcOfs0+nCount;
                                     nSrcOfs < nSrcOfsEnd;
                                     nSrcOfs++, nDstOfs++ )
                                dst[nDstOfs] = transform ( src[nSrcOfs] ) ;
                        }
                }

        public
        void    transform ( double[] src , double[] dst ,
                            int nSrcOfs0 , int nDstOfs0 , int nCount )
                {
                    // Same direction test as the float overload, for double arrays.
                    if      ( src == dst &&
                              nSrcOfs0 < nDstOfs0 &&
                             (nDstOfs0 < nSrcOfs0 + nCount) )
                        {
                            // Backward pass for an overlapping destination that lies after the
                            // source, reading each slot before it is written.
                            for (int nSrcOfs = nSrcOfs0+nCount-1,
                                     nDstOfs =  nDstOfs0+nCount-1;
                                     nSrcOfs >= nSrcOfs0;
                                     nSrcOfs--, nDstOfs-- )
                                dst[nDstOfs] = transform ( src[nSrcOfs] ) ;
                        }
                    else
                        {
                            // Forward pass used in every other case.
                            for (int nSrcOfs =  nSrcOfs0,
                                     nDstOfs =  nDstOfs0,
                                     nSrcOfsEnd = nSrcOfs0+nCount;
                                     nSrcOfs < nSrcOfsEnd;
                                     nSrcOfs++, nDstOfs++ )
                                dst[nDstOfs] = transform ( src[nSrcOfs] ) ;
                        }
                }
    }

    //---------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------
    public
    static
    abstract
    class ValuesAggTransformer extends ValuesTransformer
            implements IInvertibleDescdMulti2SrcWgtValsTransformer {

        /**
         * Turns Sum(w*x) into Sum(w*f(x)) using only the value sum and the weight sum. This is
         * exact when f is affine, and every subclass in this file is affine.
         */
        @Override
        public abstract double  transformSum ( double dValuesSum , double dWeightsSum ) ;

        @Override
        public abstract float   transformSum ( float  fValuesSum , float  fWeightsSum ) ;


        /**
         * Turns Sum(w*x^2) into Sum(w*f(x)^2). It needs Sum(w*x) and Sum(w) as well, because
         * squaring an affine f brings in cross and constant terms.
         */
        @Override
        public abstract double  transformSqrSum ( double dValuesSqrSum ,
                                                  double dValuesSum , double dWeightsSum ) ;

        @Override
        public abstract float   transformSqrSum ( float  fValuesSqrSum ,
                                                  float  fValuesSum , float  fWeightsSum ) ;

        //------------------------------------------------------------------------------------------

        public
        void    transformSum ( float [] src , float [] wgt              )
                {
                    // A null src gives nCount = 0, so wgt is never read either. Otherwise wgt must
                    // be at least as long as src, since it is indexed at every src offset.
                    transformSum ( src , wgt , 0 , src != null ? src.length : 0 ) ;
                }

        public
        void    transformSum ( double[] src , double[] wgt              )
                {
                    // Double form; the count comes from src, and null gives 0.
                    transformSum ( src , wgt , 0 , src != null ? src.length : 0 ) ;
                }

        //------------------------------------------------------------------------------------------

        public
        void    transformSum ( float [] src , float [] wgt ,
                               int nOfs0 , int nCount                   )
                {
                    // src holds the weighted value sums and wgt the matching weight sums at the
                    // same offsets. Each src slot is replaced by its transformed sum, and wgt is
                    // only read.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] = transformSum ( src[nOfs] , wgt[nOfs] ) ;
                }


        public
        void    transformSum ( double[] src , double[] wgt ,
                               int nOfs0 , int nCount                   )
                {
                    // Double counterpart; only src is written.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] = transformSum ( src[nOfs] , wgt[nOfs] ) ;
                }

        //------------------------------------------------------------------------------------------

        public
        void    transformSum ( float [] src , float [] wgt ,
                               int nOfs0 , int nCount , int nStpI       )
                {
                    // Strided form. Both arrays are indexed with the same offset sequence, so the
                    // weights must sit at the same positions as the sums.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = transformSum ( src[nOfs] , wgt[nOfs] ) ;
                }


        public
        void    transformSum ( double[] src , double[] wgt ,
                               int nOfs0 , int nCount , int nStpI       )
                {
                    // Double strided form with the same shared offsets for sums and weights.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = transformSum ( src[nOfs] , wgt[nOfs] ) ;
                }

        //------------------------------------------------------------------------------------------

        public
        void    transformSum ( float [] src , float [] wgt , float [] dst ,
                               int nSrcOfs0 , int nDstOfs0 , int nCount )
                {
                    // The direction test compares only src with dst. Weights are always read at
                    // the source offset, in either direction.
                    if      ( src == dst &&
                              nSrcOfs0 < nDstOfs0 &&
                             (nDstOfs0 < nSrcOfs0 + nCount) )
                        {
                            // Backward pass for a destination that starts inside the source range
                            // after it, reading each sum before it can be overwritten.
                            for (int nSrcOfs = nSrcOfs0 + nCount - 1,
                                     nDstOfs = nDstOfs0 + nCount - 1;
                                     nSrcOfs >= nSrcOfs0;
                                     nSrcOfs--, nDstOfs-- )
                                dst[nDstOfs] = transformSum ( src[nSrcOfs] , wgt[nSrcOfs] ) ;
                        }
                    else
                        {
                            // Forward pass; wgt is indexed by nSrcOfs, not by the destination
                            // offset.
                            for (int nSrcOfs = nSrcOfs0,
                                     nDstOfs = nDstOfs0,
                                     nSrcOfsEnd = nSrcOfs0+nCount;
                                     nSrcOfs < nSrcOfsEnd;
                                     nSrcOfs++, nDstOfs++ )
                                dst[nDstOfs] = transformSum ( src[nSrcOfs] , wgt[nSrcOfs] ) ;
                        }
                }


        public
        void    transformSum ( double[] src , double[] wgt , double[] dst ,
                               int nSrcOfs0 , int nDstOfs0 , int nCount )
                {
                    // Same direction test as the float overload, for double arrays.
                    if      ( src == dst &&
                              nSrcOfs0 < nDstOfs0 &&
                             (nDstOfs0 < nSrcOfs0 + nCount) )
                        {
                            // Backward pass for an overlapping later destination.
                            for (int nSrcOfs = nSrcOfs0 + nCount - 1,
                                     nDstOfs = nDstOfs0 + nCount - 1;
                                     nSrcOfs >= nSrcOfs0;
                                     nSrcOfs--, nDstOfs-- )
                                dst[nDstOfs] = transformSum ( src[nSrcOfs] , wgt[nSrcOfs] ) ;
                        }
                    else
                        {
                            // Forward pass reading weights at source offsets.
                            for (int nSrcOfs = nSrcOfs0,
                                     nDstOfs = nDstOfs0,
                                     nSrcOfsEnd = nSrcOfs0+nCount;
                                     nSrcOfs < nSrcOfsEnd;
                                     nSrcOfs++, nDstOfs++ )
                                dst[nDstOfs] = transformSum ( src[nSrcOfs] , wgt[nSrcOfs] ) ;
                        }
                }


        //------------------------------------------------------------------------------------------

        public
        void    transformSqrSum ( float [] ssum , float [] vsum , float [] wsum )
                {
                    // The length of ssum sets the count, and a null ssum makes it 0. vsum and wsum
                    // must cover the same offsets.
                    transformSqrSum ( ssum , vsum , wsum , 0 , ssum != null ? ssum.length : 0 ) ;
                }


        public
        void    transformSqrSum ( double[] ssum , double[] vsum , double[] wsum )
                {
                    // Double form of the whole-array call; the count comes from ssum.
                    transformSqrSum ( ssum , vsum , wsum , 0 , ssum != null ? ssum.length : 0 ) ;
                }

        //------------------------------------------------------------------------------------------

        public
        void    transformSqrSum ( float [] ssum , float [] vsum , float [] wsum ,
                                  int nOfs0 , int nCount )
                {
                    // Only ssum is rewritten, while vsum and wsum are read unchanged. Afterwards
                    // vsum still holds the untransformed Sum(w*x); transformSavSums updates both.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        ssum[nOfs] = transformSqrSum ( ssum[nOfs] , vsum[nOfs] , wsum[nOfs] ) ;
                }


        public
        void    transformSqrSum ( double[] ssum , double[] vsum , double[] wsum ,
                                  int nOfs0 , int nCount                   )
                {
                    // Double counterpart; only ssum is written.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        ssum[nOfs] = transformSqrSum ( ssum[nOfs] , vsum[nOfs] , wsum[nOfs] ) ;
                }

        //------------------------------------------------------------------------------------------
        public
        void    transformSqrSum ( float [] ssum , float [] vsum , float [] wsum ,
                                  int nOfs0 , int nCount , int nStpI       )
                {
                    // Strided form. All three arrays share the same offset sequence.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        ssum[nOfs] = transformSqrSum ( ssum[nOfs] , vsum[nOfs] , wsum[nOfs] ) ;
                }


        public
        void    transformSqrSum ( double[] ssum , double[] vsum , double[] wsum ,
                                  int nOfs0 , int nCount , int nStpI       )
                {
                    // Double strided form with shared offsets.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        ssum[nOfs] = transformSqrSum ( ssum[nOfs] , vsum[nOfs] , wsum[nOfs] ) ;
                }

        //------------------------------------------------------------------------------------------

        public
        void    transformSqrSum ( float [] ssum , float [] vsum , float [] wsum , float [] dst ,
                                  int nSrcOfs0 , int nDstOfs0 , int nCount )
                {
                    // The direction test looks only at ssum and dst. vsum and wsum are read at the
                    // source offset.
                    if      ( ssum == dst &&
                              nSrcOfs0 < nDstOfs0 &&
                             (nDstOfs0 < nSrcOfs0 + nCount) )
                        {
                            // Backward pass for a destination that starts inside the ssum range
                            // after it.
                            for (int nSrcOfs = nSrcOfs0 + nCount - 1,
                                     nDstOfs = nDstOfs0 + nCount - 1;
                                     nSrcOfs >= nSrcOfs0;
                                     nSrcOfs--, nDstOfs-- )
                                dst[nDstOfs] = transformSqrSum ( ssum[nSrcOfs] , vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                        }
                    else
                        {
                            // Forward pass for all other cases.
                            for (int nSrcOfs = nSrcOfs0,
                                     nDstOfs = nDstOfs0,
                                     nSrcOfsEnd = nSrcOfs0+nCount;
                                     nSrcOfs < nSrcOfsEnd;
                                     nSrcOfs++, nDstOfs++ )
                                dst[nDstOfs] = transformSqrSum ( ssum[nSrcOfs] , vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                        }
                }


        public
        void    transformSqrSum ( double[] ssum , double[] vsum , double[] wsum , double[] dst ,
                                  int nSrcOfs0 , int nDstOfs0 , int nCount )
                {
                    // Same direction test as the float overload, for double arrays.
                    if      ( ssum == dst &&
                              nSrcOfs0 < nDstOfs0 &&
                             (nDstOfs0 < nSrcOfs0 + nCount) )
                        {
                            for (int nSrcOfs = nSrcOfs0 + nCount - 1,
                                     nDstOfs = nDstOfs0 + nCount - 1;
                                     nSrcOfs >= nSrcOfs0;
                                     nSrcOfs--, nDstOfs-- )
                                dst[nDstOfs] = transformSqrSum ( ssum[nSrcOfs] , vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                        }
                    else
                        {
                            for (int nSrcOfs = nSrcOfs0,
                                     nDstOfs = nDstOfs0,
                                     nSrcOfsEnd = nSrcOfs0+nCount;
                                     nSrcOfs < nSrcOfsEnd;
                                     nSrcOfs++, nDstOfs++ )
                                dst[nDstOfs] = transformSqrSum ( ssum[nSrcOfs] , vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                        }
                }



        //------------------------------------------------------------------------------------------

        public
        void    transformSavSums ( float [] ssum , float [] vsum , float [] wsum )
                {
                    // Transforms the square sums and value sums together in place. The count comes
                    // from ssum and is 0 for null.
                    transformSavSums ( ssum , vsum , wsum , 0 , ssum != null ? ssum.length : 0 ) ;
                }


        public
        void    transformSavSums ( double[] ssum , double[] vsum , double[] wsum )
                {
                    // Double form; a null ssum gives nCount = 0.
                    transformSavSums ( ssum , vsum , wsum , 0 , ssum != null ? ssum.length : 0 ) ;
                }

        //------------------------------------------------------------------------------------------

        public
        void    transformSavSums ( float [] ssum , float [] vsum , float [] wsum ,
                                   int nOfs0 , int nCount                   )
                {
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        {
                            // The square sum must be transformed first, because its formula reads
                            // the original vsum, which the next line replaces. Example with an add
                            // transformer, addend 2, values 1 and 3 at weight 1: ssum 10, vsum 4,
                            // wsum 2 give 10 + 2*(8 + 4) = 34 = 3^2 + 5^2, then vsum 4 + 2*2 = 8 =
                            // 3 + 5.
                            ssum[nOfs] = transformSqrSum ( ssum[nOfs] , vsum[nOfs] , wsum[nOfs] ) ;
                            // wsum is left as it is, because transforming the values does not
                            // change the weights.
                            vsum[nOfs] = transformSum    ( vsum[nOfs] , wsum[nOfs] ) ;
                        }
                }


        public
        void    transformSavSums ( double[] ssum , double[] vsum , double[] wsum ,
                                   int nOfs0 , int nCount                   )
                {
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        {
                            // Same order as the float loop: the square sum first, while vsum is
                            // still untransformed.
                            ssum[nOfs] = transformSqrSum ( ssum[nOfs] , vsum[nOfs] , wsum[nOfs] ) ;
                            vsum[nOfs] = transformSum    ( vsum[nOfs] , wsum[nOfs] ) ;
                        }
                }

        //------------------------------------------------------------------------------------------

        public
        void    transformSavSums ( float [] ssum , float [] vsum , float [] wsum ,
                                   int nOfs0 , int nCount , int nStpI       )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        {
                            // Strided form, keeping the square-sum-first order at each offset.
                            ssum[nOfs] = transformSqrSum ( ssum[nOfs] , vsum[nOfs] , wsum[nOfs] ) ;
                            vsum[nOfs] = transformSum    ( vsum[nOfs] , wsum[nOfs] ) ;
                        }
                }


        public
        void    transformSavSums ( double[] ssum , double[] vsum , double[] wsum ,
                                   int nOfs0 , int nCount , int nStpI       )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        {
                            // Double strided form, with the square sum first at each offset.
                            ssum[nOfs] = transformSqrSum ( ssum[nOfs] , vsum[nOfs] , wsum[nOfs] ) ;
                            vsum[nOfs] = transformSum    ( vsum[nOfs] , wsum[nOfs] ) ;
                        }
                }

        //------------------------------------------------------------------------------------------

        public
        void    transformSavSums ( float [] ssum , float [] vsum , float [] wsum ,
                                   float [] dstSsum , float [] dstVsum ,
                                   int nSrcOfs0 , int nDstOfs0 , int nCount               )
                {
                    // Copies backward only when both destination arrays are the source arrays and
                    // the destination start lies inside the source range after it. Mixed aliasing,
                    // such as only dstVsum == vsum, takes the forward path.
                    if      ( ssum == dstSsum && vsum == dstVsum &&
                              nSrcOfs0 < nDstOfs0 &&
                             (nDstOfs0 < nSrcOfs0 + nCount) )
                        {
                            // Backward pass for the fully aliased, overlapping case.
                            for (int nSrcOfs = nSrcOfs0 + nCount - 1,
                                     nDstOfs = nDstOfs0 + nCount - 1;
                                     nSrcOfs >= nSrcOfs0;
                                     nSrcOfs--, nDstOfs-- )
                                {
                                    // Within one element dstSsum is written before dstVsum, so
                                    // transformSqrSum still sees the original vsum value even when
                                    // dstVsum and vsum share the slot.
                                    dstSsum[nDstOfs] = transformSqrSum ( ssum[nSrcOfs] , vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                                    dstVsum[nDstOfs] = transformSum    ( vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                                }
                        }
                    else
                        {
                            // Forward pass; wsum is read at the source offset and never written.
                            for (int nSrcOfs = nSrcOfs0,
                                     nDstOfs = nDstOfs0,
                                     nSrcOfsEnd = nSrcOfs0+nCount;
                                     nSrcOfs < nSrcOfsEnd;
                                     nSrcOfs++, nDstOfs++ )
                                {
                                    // Same per-element order as the backward pass: the square sum
                                    // first, then the value sum.
                                    dstSsum[nDstOfs] = transformSqrSum ( ssum[nSrcOfs] , vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                                    dstVsum[nDstOfs] = transformSum    ( vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                                }
                        }
                }


        public
        void    transformSavSums ( double[] ssum , double[] vsum , double[] wsum ,
                                   double[] dstSsum , double[] dstVsum ,
                                   int nSrcOfs0 , int nDstOfs0 , int nCount               )
                {
                    // Same direction test as the float overload, for double arrays.
                    if      ( ssum == dstSsum && vsum == dstVsum &&
                              nSrcOfs0 < nDstOfs0 &&
                             (nDstOfs0 < nSrcOfs0 + nCount) )
                        {
                            for (int nSrcOfs = nSrcOfs0 + nCount - 1,
                                     nDstOfs = nDstOfs0 + nCount - 1;
                                     nSrcOfs >= nSrcOfs0;
                                     nSrcOfs--, nDstOfs-- )
                                {
                                    // Square sum first, so the value sum it reads is still
                                    // untransformed.
                                    dstSsum[nDstOfs] = transformSqrSum ( ssum[nSrcOfs] , vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                                    dstVsum[nDstOfs] = transformSum    ( vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                                }
                        }
                    else
                        {
                            for (int nSrcOfs = nSrcOfs0,
                                     nDstOfs = nDstOfs0,
                                     nSrcOfsEnd = nSrcOfs0+nCount;
                                     nSrcOfs < nSrcOfsEnd;
                                     nSrcOfs++, nDstOfs++ )
                                {
                                    dstSsum[nDstOfs] = transformSqrSum ( ssum[nSrcOfs] , vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                                    dstVsum[nDstOfs] = transformSum    ( vsum[nSrcOfs] , wsum[nSrcOfs] ) ;
                                }
                        }
                }
    }
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public
    static
    class ValuesIdentityTransformer extends ValuesAggTransformer
            implements IValuesSeqTransformer {

        /**
         * Shared by every identity instance. setLinear marks it affine and linear and able to
         * handle both weighted sums.
         */
        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            TRANSFORM_PROPS.setLinear () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        @Override
        public boolean isIdentity ()  { return true ; }

        @Override
        public boolean isInvertible ()  { return true ; }



        /**
         * The identity is its own inverse, so the same instance is returned whatever the flag.
         */
        @Override
        public ValuesAggTransformer getInverse ( boolean bNullForNoninvertible ) { return this ; }


        @Override
        public ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible ) { return this ; }


        @Override
        public double   transform ( double dValue )  { return dValue ; }


        @Override
        public float    transform ( float fValue )  { return fValue ; }

        //------------------------------------------------------------------------------------------

        @Override
        public double   transformSum ( double dValuesSum , double dWeightsSum )  { return dValuesSum ; }


        /**
         * With f(x) = x, Sum(w*f(x)) is the given value sum, so the weights are ignored. The
         * square-sum overloads likewise return their first argument.
         */
        @Override
        public float    transformSum ( float fValuesSum, float fWeightsSum )  { return fValuesSum ; }

        //------------------------------------------------------------------------------------------


        @Override
        public double   transformSqrSum ( double dValuesSqrSum , double dValuesSum , double dWeightsSum )
                        { return dValuesSqrSum ; }


        @Override
        public float    transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                        { return fValuesSqrSum ; }

        //------------------------------------------------------------------------------------------

        @Override
        public void     transform ( float [] src )   {}


        /**
         * All in-place array overloads are empty, since the values already equal f(x). No array,
         * offset or count is checked, so even a null array passes.
         */
        @Override
        public void     transform ( double[] src )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount )   {}


        @Override
        public void     transform ( double[] src , int nOfs0 , int nCount )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount , int nStpI )   {}


        @Override
        public void     transform ( double[] src , int nOfs0 , int nCount , int nStpI )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transform ( float [] src , float [] dst ,
                                    int nSrcOfs0 , int nDstOfs0 , int nCount )
                        {
                            // The copying overloads reduce to System.arraycopy. It copies
                            // overlapping ranges of one array as if through a temporary buffer,
                            // and unlike the in-place no-ops it throws on null arrays or
                            // out-of-range offsets.
                            System.arraycopy( src , nSrcOfs0 , dst , nDstOfs0 , nCount ) ;
                        }


        @Override
        public void     transform ( double[] src , double[] dst ,
                                    int nSrcOfs0 , int nDstOfs0 , int nCount )
                        {
                            // Double copy through System.arraycopy, with the same overlap and
                            // exception behaviour.
                            System.arraycopy( src , nSrcOfs0 , dst , nDstOfs0 , nCount ) ;
                        }

        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSum ( float [] src , float [] wgt  )   {}


        /**
         * In-place sum transforms do nothing, because the identity leaves each weighted sum
         * unchanged.
         */
        @Override
        public void     transformSum ( double[] src , double[] wgt  )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSum ( float [] src , float [] wgt ,
                                       int nOfs0 , int nCount )   {}


        @Override
        public void     transformSum ( double[] src , double[] wgt ,
                                       int nOfs0 , int nCount )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSum ( float [] src , float [] wgt ,
                                       int nOfs0 , int nCount , int nStpI )   {}


        @Override
        public void     transformSum ( double[] src , double[] wgt ,
                                       int nOfs0 , int nCount , int nStpI )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSum ( float [] src , float [] wgt , float [] dst ,
                                       int nSrcOfs0 , int nDstOfs0 , int nCount )
                        {
                            // Copying the value sums is the whole transform; wgt is never read.
                            System.arraycopy( src , nSrcOfs0 , dst , nDstOfs0 , nCount ) ;
                        }


        @Override
        public void     transformSum ( double[] src , double[] wgt , double[] dst ,
                                       int nSrcOfs0 , int nDstOfs0 , int nCount )
                        {
                            System.arraycopy( src , nSrcOfs0 , dst , nDstOfs0 , nCount ) ;
                        }

        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSqrSum ( float [] ssum , float [] vsum , float [] wsum )   {}


        @Override
        public void     transformSqrSum ( double[] ssum , double[] vsum , double[] wsum )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSqrSum ( float [] ssum , float [] vsum , float [] wsum ,
                                          int nOfs0 , int nCount )   {}


        @Override
        public void     transformSqrSum ( double[] ssum , double[] vsum , double[] wsum ,
                                          int nOfs0 , int nCount )   {}

        //------------------------------------------------------------------------------------------
        @Override
        public void     transformSqrSum ( float [] ssum , float [] vsum , float [] wsum ,
                                          int nOfs0 , int nCount , int nStpI )   {}


        @Override
        public void     transformSqrSum ( double[] ssum , double[] vsum , double[] wsum ,
                                          int nOfs0 , int nCount , int nStpI )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSqrSum ( float [] ssum , float [] vsum , float [] wsum , float [] dst ,
                                          int nSrcOfs0 , int nDstOfs0 , int nCount )
                        {
                            // Only ssum is copied to dst; vsum and wsum play no part for the
                            // identity.
                            System.arraycopy( ssum , nSrcOfs0 , dst , nDstOfs0 , nCount ) ;
                        }


        @Override
        public void     transformSqrSum ( double[] ssum , double[] vsum , double[] wsum ,
                                          double[] dst ,
                                          int nSrcOfs0 , int nDstOfs0 , int nCount )
                        {
                            System.arraycopy( ssum , nSrcOfs0 , dst , nDstOfs0 , nCount ) ;
                        }



        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSavSums ( float [] ssum , float [] vsum , float [] wsum )   {}


        /**
         * In-place pair transforms do nothing, because both sums are already their own transforms.
         */
        @Override
        public void     transformSavSums ( double[] ssum , double[] vsum , double[] wsum )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public void     transformSavSums ( float [] ssum , float [] vsum , float [] wsum ,
                                           int nOfs0 , int nCount )   {}


        @Override
        public void     transformSavSums ( double[] ssum , double[] vsum , double[] wsum ,
                                           int nOfs0 , int nCount )   {}

        //------------------------------------------------------------------------------------------
        @Override
        public
        void    transformSavSums ( float [] ssum , float [] vsum , float [] wsum ,
                                   int nOfs0 , int nCount , int nStpI )   {}


        @Override
        public
        void    transformSavSums ( double[] ssum , double[] vsum , double[] wsum ,
                                   int nOfs0 , int nCount , int nStpI )   {}

        //------------------------------------------------------------------------------------------

        @Override
        public
        void    transformSavSums ( float [] ssum , float [] vsum , float [] wsum ,
                                   float [] dstSsum , float [] dstVsum ,
                                   int nSrcOfs0 , int nDstOfs0 , int nCount )
                {
                    // The value sums and square sums are copied unchanged to their destinations,
                    // each through System.arraycopy; wsum is not read.
                    System.arraycopy( vsum , nSrcOfs0 , dstVsum , nDstOfs0 , nCount ) ;
                    System.arraycopy( ssum , nSrcOfs0 , dstSsum , nDstOfs0 , nCount ) ;
                }


        @Override
        public
        void    transformSavSums ( double[] ssum , double[] vsum , double[] wsum ,
                                   double[] dstSsum , double[] dstVsum ,
                                   int nSrcOfs0 , int nDstOfs0 , int nCount )
                {
                    // Double form of the two copies.
                    System.arraycopy( vsum , nSrcOfs0 , dstVsum , nDstOfs0 , nCount ) ;
                    System.arraycopy( ssum , nSrcOfs0 , dstSsum , nDstOfs0 , nCount ) ;
                }

    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public static
    class ValuesThreshold_0and1_0p5_above extends ValuesThreshold2ValsTransformerBase
    {
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    static
    class ValuesThreshold2ValsTransformerBase extends ValuesTransformer
    {
        /**
         * Shared by all threshold instances and by ValuesThreshold_0and1_0p5_above.
         * setNonlinear(false, false, true, false) marks the step as monotone but not polynomial,
         * analytical or invertible, and as unable to transform weighted sums.
         */
        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            TRANSFORM_PROPS.setNonlinear ( false , false , true , false ) ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        @Override
        public boolean isIdentity ()  { return false ; }

        @Override
        public boolean isInvertible ()  { return false ; }

        /**
         * The step maps many inputs onto two outputs, so null is returned regardless of
         * bNullForNoninvertible.
         */
        @Override
        public ValuesTransformer getInverse ( boolean bNullForNoninvertible ) { return null ; }


        /**
         * Output below the threshold. Subclasses change the step by overriding these hooks; the
         * defaults give 0 below 0.5 and 1 at or above it.
         */
        protected  double  getLowerDblValue () { return 0 ; }

        protected  double  getHigherDblValue () { return 1 ; }

        protected  double  getThresholdDbl () { return 0.5 ; }


        protected  float  getLowerFltValue () { return 0 ; }

        protected  float  getHigherFltValue () { return 1 ; }

        protected  float  getThresholdFlt () { return 0.5f ; }


        /**
         * Decides where an input equal to the threshold goes; true sends it to the higher value.
         * With the defaults, 0.5 maps to 1.
         */
        protected  boolean  equalGoesUp () { return true ; }

        /**
         * When true, a NaN input returns NaN before any comparison. The default false lets NaN
         * fall through to a comparison.
         */
        protected  boolean  nanForNaN () { return false; }

        /**
         * When true, the comparisons are written so that a failed test picks the lower value,
         * sending NaN down. When false, a failed test picks the higher value, sending NaN up.
         */
        protected  boolean  nanGoesDown () { return false; }


        @Override
        public  double   transform ( double dValue )
                {
                    // Checked first, so the NaN output overrides both the NaN direction and the
                    // equality rule.
                    if ( nanForNaN() && Double.isNaN( dValue ) )
                        return Double.NaN;

                    // In this branch the test asks whether the input is above, so NaN, for which
                    // every comparison is false, lands on the lower value.
                    if ( nanGoesDown() )
                        {
                            // Uses x >= threshold, so equality goes up. Here 0.5 gives the higher
                            // value, while 0.4 and NaN give the lower one.
                            if ( equalGoesUp() )
                                return
                                        dValue >= getThresholdDbl() ? getHigherDblValue() : getLowerDblValue() ;
                            // Uses x > threshold, so equality goes down, as does NaN.
                            return
                                    dValue > getThresholdDbl() ? getHigherDblValue() : getLowerDblValue() ;
                        }

                    // Default path. The test asks whether the input is below, so NaN fails it and
                    // gets the higher value. With the defaults, 0.49 gives 0, while both 0.5 and
                    // NaN give 1.
                    if ( equalGoesUp() )
                        return
                                dValue < getThresholdDbl() ? getLowerDblValue() : getHigherDblValue() ;
                    else return
                               dValue <= getThresholdDbl() ? getLowerDblValue() : getHigherDblValue() ;
                }


        /**
         * Widens to double so both precisions share one decision path and the double hooks. A
         * float NaN stays NaN through the widening and narrowing.
         */
        @Override
        public  float    transform ( float fValue )  { return (float) transform ( (double) fValue ) ; }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public static
    class ValuesScaleAddExpTransformer extends ValuesTransformer {

        /**
         * The parameters as the caller gave them, before the base logarithm is folded in. They are
         * kept so that setBaseScaleCf can rescale them for a new base.
         */
        double  dAddendIn = 0 ,  dScaleIn = 1 ;

        /**
         * The effective coefficients used by transform: each raw parameter times dBaseScaleCf. The
         * defaults 0 and 1 make a no-argument instance compute e^x.
         */
        double  dAddend = 0  ,  dScale = 1 ;

        /**
         * The natural logarithm of the base last set. It stays 0 on an instance built with the
         * no-argument constructor until a setter runs.
         */
        double dBaseScaleCf ;

        /**
         * ln 10, used as dBaseScaleCf whenever no base is given.
         */
        protected static double  dLog10 = Math.log( 10 ) ;

        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------

        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            // setNonlinear(false, true, true, true): analytical, monotone and invertible, not
            // polynomial, and with no weighted-sum support.
            TRANSFORM_PROPS.setNonlinear ( false , true , true , true ) ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        @Override
        public boolean isIdentity ()  { return false ; }

        @Override
        public boolean isInvertible ()  { return false ; }

        /**
         * Returns null whatever the flag, and isInvertible above reports false, so callers get no
         * inverse from this class.
         */
        @Override
        public ValuesTransformer getInverse ( boolean bNullForNoninvertible ) { return null ; }

        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------

        @Override
        public  double   transform ( double dValue )
                {
                    // dAddend and dScale already include ln(base), so exp of this exponent equals
                    // base^(addIn + scaleIn * x). For example, base 10, addIn 1, scaleIn 0.5 and x
                    // = 2 give exp(2 ln 10) = 100.
                    double dExponent = dAddend + dScale * dValue ;

                    return Math.exp( dExponent ) ;
                }


        /**
         * Computed in double and narrowed, so results above the float range become float infinity
         * even where the double result is finite.
         */
        @Override
        public  float    transform ( float fValue )
                    { return (float)  transform ( (double) fValue ) ; }


        //-------------------------------------------------------------------------------------------

        final
        void setParams ( double dAddend , double dScale )
                {
                    // Stores the raw parameters, then applies ln 10. The order matters, because
                    // setBaseScaleCf multiplies the stored raw values.
                    setInputParams ( dAddend , dScale ) ;
                    setBaseScaleCf ( dLog10 ) ;
                }


        final
        void setParams ( double dAddend , double dScale , double dBase )
                {
                    // Same two steps with ln(dBase). A base of 1 gives a factor of 0 and a
                    // constant result of 1. A base of 0 gives negative infinity and a negative
                    // base gives NaN as the factor.
                    setInputParams ( dAddend , dScale ) ;
                    setBaseScaleCf ( Math.log( dBase ) ) ;
                }


        final
        void setParams ( final ValueAffineTransform affineCfs )
                {
                    // A null argument leaves every parameter unchanged. Otherwise dOffset becomes
                    // the raw addend and dScale the raw scale, with base 10.
                    if( affineCfs != null )
                         setParams ( affineCfs.dOffset , affineCfs.dScale ) ;
                }


        final
        void setParams ( final ValueAffineTransform affineCfs ,
                         final double dBase                     )
                {
                    // Same mapping as the base-10 overload, but with the given base; null again
                    // changes nothing.
                    if( affineCfs != null )
                        setParams ( affineCfs.dOffset , affineCfs.dScale , dBase ) ;
                }


        /**
         * Stores the raw values only. transform keeps using the old effective coefficients until
         * setBaseScaleCf runs.
         */
        void setInputParams ( double dAddend , double dScale )
                {
                    dAddendIn = dAddend ;
                    dScaleIn = dScale ;
                }


        /**
         * Recomputes both effective coefficients from the stored raw ones, so a new base can be
         * applied on its own by passing its logarithm here.
         */
        void setBaseScaleCf ( double dBaseScaleCf )
                {
                    this.dBaseScaleCf = dBaseScaleCf ;
                    dAddend = dBaseScaleCf * dAddendIn ;
                    dScale  = dBaseScaleCf * dScaleIn ;
                }

        //------------------------------------------------------------------------------------------

        ValueAffineTransform getValueAffineTransformCfs ( ValueAffineTransform dst )
                {
                    // Reports the effective coefficients, with the base logarithm already
                    // included, not the raw parameters. A non-null dst is filled and returned;
                    // otherwise a new object is created.
                    return
                            dst == null ? new ValueAffineTransform ( dAddend , dScale ) :
                                    dst.setParams( dAddend , dScale ) ;
                }


        //------------------------------------------------------------------------------------------

        public ValuesScaleAddExpTransformer ( double dAddend , double dScale )
                {
                    setParams( dAddend , dScale ) ;
                }

        public ValuesScaleAddExpTransformer ( double dAddend , double dScale , double dBase )
                {
                    setParams( dAddend , dScale , dBase ) ;
                }

        public ValuesScaleAddExpTransformer ( final ValueAffineTransform affineCfs )
                {
                    // A null affineCfs leaves the defaults, so the instance computes e^x.
                    setParams( affineCfs ) ;
                }

        public ValuesScaleAddExpTransformer ( final ValueAffineTransform affineCfs , double dBase )
                {
                    setParams( affineCfs , dBase ) ;
                }

        //------------------------------------------------------------------------------------------

        public ValuesScaleAddExpTransformer () {}

        //------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public static
    class ValuesScaleExpScaleTransformer extends ValuesTransformer {

        /**
         * dScaleExpIn is the raw exponent factor and dScaleExp the effective one including
         * ln(base). dScaleOut multiplies the result and does not depend on the base. The defaults
         * give e^x.
         */
        double  dScaleExp = 1 , dScaleExpIn = 1 , dScaleOut = 1 ;

        /**
         * The natural logarithm of the base last set; it stays 0 until a setter runs.
         */
        double dBaseScaleCf ;

        protected static double  dLog10 = Math.log( 10 ) ;

        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------

        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            // Same property description as the add-exponential class: analytical, monotone,
            // invertible, not polynomial, no weighted sums.
            TRANSFORM_PROPS.setNonlinear ( false , true , true , true ) ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        @Override
        public boolean isIdentity ()  { return false ; }

        @Override
        public boolean isInvertible ()  { return false ; }

        /**
         * Returns null whatever the flag, matching isInvertible above.
         */
        @Override
        public ValuesTransformer getInverse ( boolean bNullForNoninvertible ) { return null ; }

        //------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------

        @Override
        public  double   transform ( double dValue )
                {
                    // The effective exponent. With base b the result is dScaleOut * b^(dScaleExpIn
                    // * x).
                    double dExponent = dScaleExp * dValue ;

                    // Example: dScaleOut 2, raw factor 0.5, base 10 and x = 4 give 2 * exp(2 ln
                    // 10) = 200.
                    return dScaleOut * Math.exp( dExponent ) ;
                }


        @Override
        public  float    transform ( float fValue )
                    { return (float)  transform ( (double) fValue ) ; }


        //-------------------------------------------------------------------------------------------

        final
        void setParams ( double dScaleExp , double dScaleOut )
                {
                    // Raw values are stored before the base factor is applied, since
                    // setBaseScaleCf reads dScaleExpIn.
                    setInputParams ( dScaleExp , dScaleOut ) ;
                    setBaseScaleCf ( dLog10 ) ;
                }


        final
        void setParams ( double dScaleExp , double dScaleOut , double dBase )
                {
                    setInputParams ( dScaleExp , dScaleOut ) ;
                    // Same steps with ln(dBase); a base of 1 makes the exponent 0 and the output a
                    // constant dScaleOut.
                    setBaseScaleCf ( Math.log( dBase ) ) ;
                }


        /**
         * dScaleOut takes effect at once, while the exponent factor waits for setBaseScaleCf.
         */
        void setInputParams ( double dScaleExpIn , double dScaleOut )
                {
                    this.dScaleExpIn = dScaleExpIn ;
                     this.dScaleOut = dScaleOut ;
                }


        /**
         * Only the exponent factor depends on the base; the outer factor is kept as given.
         */
        void setBaseScaleCf ( double dBaseScaleCf )
                {
                    this.dBaseScaleCf = dBaseScaleCf ;
                    dScaleExp = dBaseScaleCf * dScaleExpIn ;
                }

        //------------------------------------------------------------------------------------------


        public ValuesScaleExpScaleTransformer ( double dScaleExp , double dScale )
                {
                    // The second argument becomes dScaleOut, the factor outside the exponential;
                    // base 10 is used.
                    setParams( dScaleExp , dScale ) ;
                }

        public ValuesScaleExpScaleTransformer ( double dScaleExp , double dScale , double dBase )
                {
                    setParams( dScaleExp , dScale , dBase ) ;
                }

        //------------------------------------------------------------------------------------------

        public ValuesScaleExpScaleTransformer () {}

        //------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public static
    class ValuesScaleTransformer extends ValuesAggTransformer {

        /**
         * The scale and its square, kept together by setParams so that transformSqrSum needs one
         * multiply: Sum(w*(s*x)^2) = s^2 * Sum(w*x^2).
         */
        double dScale , dScaleSqr ;

        /**
         * Float copies rounded from the double values. fScaleSqr is rounded from the double
         * square, not computed as fScale * fScale.
         */
        float  fScale , fScaleSqr ;

        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            // Linear, so the additive term is zero and neither sum formula needs the weights.
            TRANSFORM_PROPS.setLinear () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        /**
         * Exact comparison: a scale of 1 is the identity, and anything else, however close, is
         * not.
         */
        @Override
        public boolean isIdentity ()  { return dScale == 1 ; }

        /**
         * False for 0, for both infinities, and for NaN, since NaN fails the > 0 test.
         */
        @Override
        public boolean isInvertible ()  { return !Double.isInfinite( dScale ) && Math.abs( dScale ) > 0 ; }

        @Override
        public ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible  )
                {
                    // With the flag set and a scale of 0 or NaN, returns null. Otherwise returns a
                    // new transformer with scale 1/dScale; without the flag, a scale of 0 yields
                    // an infinite inverse scale, and an infinite scale yields 0.
                    return
                            bNullForNoninvertible &&
                            ! ( Math.abs( dScale ) > 0 ) ? null :
                                                    new ValuesScaleTransformer( 1 / dScale  ) ;
                }

        @Override
        public ValuesAggTransformer getInverse( boolean bNullForNoninvertible ) {
            // Same object as the aggregate inverse, since a scale inverse also transforms sums.
            return getInverseForAggsToo( bNullForNoninvertible );
        }

        //-------------------------------------------------------------------------------------------

        @Override
        public  double   transform ( double dValue ) { return dValue * dScale ; }


        @Override
        public  float    transform ( float fValue ) { return fValue * fScale ; }

        //-------------------------------------------------------------------------------------------

        @Override
        public double   transformSum ( double dValuesSum , double dWeightsSum )  { return dScale * dValuesSum ; }


        /**
         * Sum(w*s*x) = s*Sum(w*x), so the weight sum drops out. The float overload uses the
         * rounded fScale.
         */
        @Override
        public float    transformSum ( float fValuesSum , float fWeightsSum )  { return fScale * fValuesSum ; }

        //------------------------------------------------------------------------------------------


        @Override
        public double   transformSqrSum ( double dValuesSqrSum , double dValuesSum , double dWeightsSum )
                        { return dScaleSqr * dValuesSqrSum ; }


        /**
         * Square sums scale by s squared and need neither the value sum nor the weights: s = 3
         * turns 5 into 45.
         */
        @Override
        public float    transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                        { return fScaleSqr * fValuesSqrSum ; }

        //------------------------------------------------------------------------------------------

        @Override
        public  void     transform ( float [] src , int nOfs0 , int nCount )
                {
                    // An inline multiply replaces the per-element virtual call inherited from
                    // ValuesTransformer. The range rule is the same, and nCount = 0 does nothing.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] *= fScale ;
                }


        @Override
        public  void     transform ( double[] src , int nOfs0 , int nCount )
                {
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] *= dScale ;
                }

        //------------------------------------------------------------------------------------------

        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount , int nStpI )
                {
                    // Strided in-place multiply, visiting the same offsets as the inherited loop.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] *= fScale ;
                }


        @Override
        public void     transform ( double[] src , int nOfs0 , int nCount , int nStpI )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] *= dScale ;
                }

        //------------------------------------------------------------------------------------------

        public
        final
        void setParams ( double dScale )
                {
                    // All four derived fields are set together so the double and float paths
                    // agree. Any field added later that depends on the scale must be updated here
                    // too.
                    this.dScale = dScale ; this.dScaleSqr = dScale * dScale ;
                    this.fScale = (float) dScale ; this.fScaleSqr = (float) dScaleSqr ;
                }


        //------------------------------------------------------------------------------------------

        public ValuesScaleTransformer ( double dScale ) { setParams( dScale ) ;  }

        //------------------------------------------------------------------------------------------

        public ValuesScaleTransformer () { setParams( 1 ) ;  }

        //------------------------------------------------------------------------------------------
    }

    //-------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------
    public static
    class ValuesScalePrecTransformer extends ValuesScaleTransformer
    {

        //----------------------------------------------------------------------------------------------
        //----------------------------------------------------------------------------------------------


        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            // Own static properties with the same linear setting as the parent, so the two classes
            // hold separate description objects.
            TRANSFORM_PROPS.setLinear () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }



        @Override
        public
        ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible  )
                {
                    // Mirrors the parent, but returns the precise variant so the inverse also
                    // computes float results through double.
                    return
                            bNullForNoninvertible &&
                            ! ( Math.abs( dScale ) > 0 ) ? null :
                                                    new ValuesScalePrecTransformer( 1 / dScale  ) ;
                }


        @Override
        public
        ValuesAggTransformer getInverse ( boolean bNullForNoninvertible )
                    { return getInverseForAggsToo( bNullForNoninvertible ) ; }



        //-----------------------------------------------------------------------------------------------
        //-----------------------------------------------------------------------------------------------
        //-----------------------------------------------------------------------------------------------

        @Override
        public  float    transform ( float fValue ) { return (float) ( fValue * dScale ) ; }


        /**
         * Float inputs are widened, combined with the double scale and rounded once, instead of
         * using the rounded fScale. The double methods and the float transform above follow the
         * same rule, and the double ones are inherited unchanged.
         */
        @Override
        public  float   transformSum ( float fValuesSum , float fWeightsSum )
                    { return (float) ( dScale * fValuesSum ) ; }


        /**
         * Uses the double square, so no float rounding of s^2 enters the result.
         */
        @Override
        public  float   transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                    { return (float) ( dScaleSqr * fValuesSqrSum ) ; }


        //------------------------------------------------------------------------------------------

        @Override
        public  void     transform ( float [] src , int nOfs0 , int nCount  )
                {
                    // Overrides the parent's float loop so the in-place path matches
                    // transform(float). The inherited double loops need no change.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] = (float) ( src[nOfs] * dScale ) ;
                }

        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount , int nStpI )
                {
                    // Strided float loop with the same double multiply and single rounding.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = (float) ( src[nOfs] * dScale ) ;
                }


        //------------------------------------------------------------------------------------------

        //------------------------------------------------------------------------------------------

        public ValuesScalePrecTransformer ( double dScale ) { super ( dScale ) ;  }

        //------------------------------------------------------------------------------------------

        public ValuesScalePrecTransformer () {} ;

        //----------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public static
    class ValuesAddTransformer extends ValuesAggTransformer {

        /**
         * The addend and its float copy. The defaults make a no-argument instance the identity.
         */
        double dAddend = 0 ;
        float  fAddend = 0f ;

        //-------------------------------------------------------------------------------------------

        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            // Marks the add transformer as an affine shift; it is not linear.
            TRANSFORM_PROPS.setShift () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        /**
         * True only for an addend of exactly zero, of either sign.
         */
        @Override
        public boolean isIdentity ()  { return Math.abs( dAddend ) == 0 ; }

        /**
         * Reports true for every addend.
         */
        @Override
        public boolean isInvertible ()  { return true ; }

        @Override
        public ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible  )
                {
                    // The inverse adds -dAddend; bNullForNoninvertible is not consulted.
                    return new ValuesAddTransformer( -dAddend ) ;
                }


        @Override
        public ValuesTransformer getInverse ( boolean bNullForNoninvertible )
                    { return getInverseForAggsToo( bNullForNoninvertible ) ; }

        //-------------------------------------------------------------------------------------------

        @Override
        public  double   transform ( double dValue ) { return dValue + dAddend ; }


        /**
         * The float path adds the rounded fAddend.
         */
        @Override
        public  float    transform ( float fValue ) { return fValue + fAddend ; }

        //-------------------------------------------------------------------------------------------

        @Override
        public double   transformSum ( double dValuesSum , double dWeightsSum )
                    { return dValuesSum + dAddend * dWeightsSum ; }


        /**
         * Shifting each value by a moves the weighted sum by a times the weight sum: Sum(w*(x+a))
         * = Sum(w*x) + a*Sum(w). Sums 4 and 2 with a = 2 give 8.
         */
        @Override
        public float    transformSum ( float fValuesSum , float fWeightsSum )
                    { return fValuesSum + fAddend * fWeightsSum ; }

        //------------------------------------------------------------------------------------------


        @Override
        public double   transformSqrSum ( double dValuesSqrSum , double dValuesSum ,
                                          double dWeightsSum                           )
                        { return dValuesSqrSum + dAddend * ( 2 * dValuesSum + dAddend * dWeightsSum ) ; }


        /**
         * Expands Sum(w*(x+a)^2) = Sum(w*x^2) + a*(2*Sum(w*x) + a*Sum(w)); the double overload
         * uses the same formula. Sums 10, 4 and 2 with a = 2 give 10 + 2*(8 + 4) = 34.
         */
        @Override
        public float    transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                        { return fValuesSqrSum + fAddend * ( 2 * fValuesSum + fAddend * fWeightsSum ) ; }

        //------------------------------------------------------------------------------------------


        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount  )
                {
                    // An inline addition replaces the per-element virtual call.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] += fAddend ;
                }


        @Override
        public void     transform ( double[] src , int nOfs0 , int nCount  )
                {
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] += dAddend ;
                }

        //------------------------------------------------------------------------------------------

        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount , int nStpI  )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] += fAddend ;
                }


        @Override
        public void     transform ( double[] src , int nOfs0 , int nCount , int nStpI  )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] += dAddend ;
                }

        //------------------------------------------------------------------------------------------

        public ValuesAddTransformer ( double dAddend ) {
            // fAddend is rounded from the double value. The no-argument constructor keeps both at
            // 0.
            this.dAddend = dAddend ;
            this.fAddend = (float) this.dAddend ;
        }

        //------------------------------------------------------------------------------------------

        public ValuesAddTransformer () {} ;

        //------------------------------------------------------------------------------------------
    }

    //-------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------
    public static
    class ValuesAddPrecTransformer extends ValuesAddTransformer
    {
        //----------------------------------------------------------------------------------------------
        //----------------------------------------------------------------------------------------------


        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            // Separate static shift description for the precise variant.
            TRANSFORM_PROPS.setShift () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }



        @Override
        public
        ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible  )
                {
                    // The inverse of the precise variant is again precise, with the addend
                    // negated.
                    return new ValuesAddPrecTransformer( -dAddend ) ;
                }


        @Override
        public
        ValuesTransformer getInverse ( boolean bNullForNoninvertible )
                    { return getInverseForAggsToo( bNullForNoninvertible ) ; }



        //-----------------------------------------------------------------------------------------------
        //-----------------------------------------------------------------------------------------------
        //-----------------------------------------------------------------------------------------------

        @Override
        public  float    transform ( float fValue )
                    { return (float) transform ( (double) fValue ) ; }


        /**
         * Float sums are combined with the double addend and rounded once. The float transform
         * above likewise widens to double and reuses transform(double).
         */
        @Override
        public  float   transformSum ( float fValuesSum , float fWeightsSum )
                    { return (float) ( fValuesSum + dAddend * fWeightsSum ) ; }


        /**
         * Same expansion as the parent, but with 2.0 and the double addend, so the whole
         * expression is evaluated in double before one rounding.
         */
        @Override
        public  float   transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                    { return (float) ( fValuesSqrSum + dAddend * ( 2.0 * fValuesSum + dAddend * fWeightsSum ) ) ; }

        //------------------------------------------------------------------------------------------

        @Override
        public  void     transform ( float [] src , int nOfs0 , int nCount  )
                {
                    // Keeps the in-place float path consistent with transform(float); the double
                    // loops are inherited.
                    for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                        src[nOfs] = (float) ( src[nOfs] + dAddend ) ;
                }



        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount , int nStpI  )
                {
                    // Strided float loop with the double addend and one rounding.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = (float) ( src[nOfs] + dAddend ) ;
                }

        //------------------------------------------------------------------------------------------

        public ValuesAddPrecTransformer ( double dAddend ) { super ( dAddend ) ;  }

        //------------------------------------------------------------------------------------------

        public ValuesAddPrecTransformer () {} ;

        //----------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public static
    class ValuesScaleAndAddTransformer extends ValuesAggTransformer {

        /**
         * Coefficients of f(x) = dScale * x + dAddend; the defaults give the identity.
         */
        double dAddend = 0 , dScale = 1 ;
        /**
         * Precomputed terms of the square expansion, namely s^2, 2*s*a and a^2, all set together
         * by setParams.
         */
        double dScaleSqr = 1 , dDblSclAddend = 0 , dAddendSqr = 0 ;
        /**
         * Float copies for the plain float path. The square terms have no float copies, so even
         * the float square sum uses the double terms.
         */
        float  fAddend = 0f , fScale = 1f ;

        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            // Affine but neither purely linear nor a pure shift.
            TRANSFORM_PROPS.setAffine () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        /**
         * The identity only when both coefficients are exact: scale 1 and addend 0.
         */
        @Override
        public boolean isIdentity ()  { return dScale == 1 && Math.abs( dAddend ) == 0 ; }

        /**
         * Invertibility depends only on the scale; the addend may be any value.
         */
        @Override
        public boolean isInvertible ()
                    { return ! Double.isInfinite( dScale ) && Math.abs( dScale ) > 0 ; }

        @Override
        public ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible )
                {
                    // Inverts y = s*x + a as x = (y - a)/s, which in the add-then-scale form is (y
                    // + (-a)) * (1/s). With s = 2 and a = 3 the inverse has addend -3 and scale
                    // 0.5, so 9 maps back to 3.
                    return
                            bNullForNoninvertible &&
                            ! ( Math.abs( dScale ) > 0 ) ? null :
                                                    new ValuesAddAndScaleTransformer( -dAddend , 1 / dScale  ) ;
                }

        @Override
        public ValuesTransformer getInverse ( boolean bNullForNoninvertible )
                    { return getInverseForAggsToo( bNullForNoninvertible ) ; }

        //-------------------------------------------------------------------------------------------

        @Override
        public  double   transform ( double dValue  )
                    {  return dScale * dValue + dAddend ; }


        /**
         * The float path uses the rounded fScale and fAddend.
         */
        @Override
        public  float    transform ( float fValue  )
                    {  return fScale * fValue + fAddend ; }

        //-------------------------------------------------------------------------------------------

        @Override
        public double   transformSum ( double dValuesSum , double dWeightsSum )
                    { return dScale * dValuesSum + dAddend * dWeightsSum ; }


        /**
         * Sum(w*(s*x + a)) = s*Sum(w*x) + a*Sum(w). With s = 2, a = 3 and sums 4 and 2 this gives
         * 14, the sum of f(1) = 5 and f(3) = 9.
         */
        @Override
        public float    transformSum ( float fValuesSum , float fWeightsSum )
                    { return fScale * fValuesSum + fAddend * fWeightsSum ; }

        //--------------------------------------------------------------------------------------------


        @Override
        public double   transformSqrSum ( double dValuesSqrSum , double dValuesSum , double dWeightsSum )
                        { return dScaleSqr * dValuesSqrSum + dDblSclAddend * dValuesSum + dAddendSqr * dWeightsSum ; }


        /**
         * Sum(w*(s*x+a)^2) = s^2*Sum(w*x^2) + 2sa*Sum(w*x) + a^2*Sum(w). With s = 2, a = 3 and
         * sums 10, 4, 2 this gives 40 + 48 + 18 = 106 = 5^2 + 9^2. The float overload evaluates in
         * double and rounds once.
         */
        @Override
        public float    transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                        { return (float)( dScaleSqr * fValuesSqrSum + dDblSclAddend * fValuesSum + dAddendSqr * fWeightsSum ) ; }

        //------------------------------------------------------------------------------------------

        @Override
        public  void     transform ( float [] src , int nOfs0 , int nCount )
                { for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                      src[nOfs] = fScale * src[nOfs] + fAddend ; }

        /**
         * Both contiguous loops compute s*x + a inline in place; a count of 0 does nothing.
         */
        @Override
        public  void     transform ( double[] src , int nOfs0 , int nCount )
                { for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                      src[nOfs] = dScale * src[nOfs] + dAddend ; }

        //--------------------------------------------------------------------------------------------

        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount , int nStpI  )
                {
                    // Strided in-place form of the same expression.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = fScale * src[nOfs] + fAddend ; }


        @Override
        public void     transform ( double[] src , int nOfs0 , int nCount , int nStpI  )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = dScale * src[nOfs] + dAddend ; }

        //--------------------------------------------------------------------------------------------

        final
        void    setParams ( double dAddend , double dScale )
                {
                    // setParams keeps every derived field in step with the two coefficients; any
                    // new derived field must be updated here too.
                    this.dAddend = dAddend ; this.fAddend = (float) this.dAddend ;
                    this.dScale  = dScale    ; this.fScale  = (float)  this.dScale ;
                    // Derived terms for transformSqrSum: s = 2 and a = 3 give 4, 12 and 9.
                    this.dScaleSqr = dScale * dScale ; this.dDblSclAddend = 2 * dScale * dAddend ;
                    this.dAddendSqr = dAddend * dAddend ;
                }


        /**
         * Reads the holder's fields directly, so a null argument throws NullPointerException. The
         * constructor below checks for null before calling.
         */
        final
        void    setParams ( final ValueAffineTransform affineCfs )
                    { setParams ( affineCfs.dOffset , affineCfs.dScale ) ; }


        ValueAffineTransform getValueAffineTransformCfs ( ValueAffineTransform dst )
                {
                    // Reports addend and scale directly as offset and scale, matching the scale *
                    // x + offset form used with ValueAffineTransform here.
                    return
                            dst == null ? new ValueAffineTransform ( dAddend , dScale ) :
                                    dst.setParams( dAddend , dScale ) ;
                }


        //--------------------------------------------------------------------------------------------

        //--------------------------------------------------------------------------------------------

        public ValuesScaleAndAddTransformer () {} ;


        public ValuesScaleAndAddTransformer ( double dAddend , double dScale )
                    {
                        setParams( dAddend , dScale ) ;
                    }


        public ValuesScaleAndAddTransformer ( final ValueAffineTransform affineCfs )
                    {
                        // A null argument leaves the identity defaults.
                        if ( affineCfs != null )
                            setParams( affineCfs ) ;
                    }

        //--------------------------------------------------------------------------------------------

    }

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    public static
    class ValuesScaleAndAddPrecTransformer extends ValuesScaleAndAddTransformer {

        protected static final ValueTransformProps  TRANSFORM_PROPS =
                                                        new ValueTransformProps () ;
        static
        {
            // Separate static affine description for the precise variant.
            TRANSFORM_PROPS.setAffine () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties ()
                                            { return TRANSFORM_PROPS ; }

        //--------------------------------------------------------------------------------------------

        //-------------------------------------------------------------------------------------------


        @Override
        public
        ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible )
                {
                    // Same inversion as the parent, returned as the precise add-then-scale class.
                    return
                            bNullForNoninvertible &&
                            ! ( Math.abs( dScale ) > 0 ) ? null :
                                                    new ValuesAddAndScalePrecTransformer ( -dAddend , 1 / dScale  ) ;
                }


        @Override
        public
        ValuesTransformer getInverse ( boolean bNullForNoninvertible )
                    { return getInverseForAggsToo( bNullForNoninvertible ) ; }

        //-------------------------------------------------------------------------------------------
        //-------------------------------------------------------------------------------------------

        @Override
        public  float    transform ( float fValue  )
                    {  return (float) ( dScale * fValue + dAddend ) ; }


        /**
         * Float inputs and sums are combined with the double coefficients and rounded once,
         * instead of using fScale and fAddend.
         */
        @Override
        public float    transformSum ( float fValuesSum , float fWeightsSum )
                    { return (float)(dScale * fValuesSum + dAddend * fWeightsSum ) ; }


        /**
         * Uses the double expansion terms with one final rounding.
         */
        @Override
        public float    transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                        { return (float) ( dScaleSqr * fValuesSqrSum + dDblSclAddend * fValuesSum +
                                           dAddendSqr * fWeightsSum ) ; }

        //-------------------------------------------------------------------------------------------

        @Override
        public
        void     transform ( float [] src , int nOfs0 , int nCount ) {

            // Overrides both float in-place loops so they match transform(float); the double loops
            // are inherited.
            for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                src[nOfs] = (float) ( dScale * src[nOfs] + dAddend ) ; }


        @Override
        public
        void     transform ( float [] src , int nOfs0 , int nCount , int nStpI  )
                {
                    // Strided float loop with double coefficients and one rounding.
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = (float) ( dScale * src[nOfs] + dAddend ) ;
                }
        //--------------------------------------------------------------------------------------------

        public
        ValuesScaleAndAddPrecTransformer () {}

        //-------------------------------------------------------------------------------------------

        public
        ValuesScaleAndAddPrecTransformer ( double dAddend , double dScale )
                { super ( dAddend , dScale ) ; }


        public
        ValuesScaleAndAddPrecTransformer ( final ValueAffineTransform affineCfs  )
                { super ( affineCfs ) ; }

    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public static
    class ValuesAddAndScaleTransformer extends ValuesAggTransformer {

        /**
         * Coefficients of f(x) = (x + dAddend) * dScale, plus the square of the scale for
         * transformSqrSum. The defaults give the identity.
         */
        double dAddend = 0  , dScale = 1 ,
               dScaleSqr = 1 ;
        float  fAddend = 0f , fScale = 1f ;

        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            TRANSFORM_PROPS.setAffine () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        @Override
        public boolean isIdentity ()  { return dScale == 1 && Math.abs( dAddend ) == 0 ; }

        /**
         * Invertibility depends only on the scale.
         */
        @Override
        public boolean isInvertible ()
                    { return ! Double.isInfinite( dScale ) && Math.abs( dScale ) > 0 ; }

        @Override
        public ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible )
                {
                    // Inverts y = (x + a)*s as x = (y + (-a*s)) * (1/s). With a = 1 and s = 2 the
                    // inverse has addend -2 and scale 0.5, so f(3) = 8 maps back to (8 - 2) * 0.5
                    // = 3.
                    return
                            bNullForNoninvertible &&
                            ! ( Math.abs( dScale ) > 0 ) ? null :
                                                    new ValuesAddAndScaleTransformer( - dAddend * dScale , 1 / dScale  ) ;
                }

        @Override
        public ValuesTransformer getInverse ( boolean bNullForNoninvertible )
                    { return getInverseForAggsToo( bNullForNoninvertible ) ; }

        /**
         * Adds before multiplying. As an affine map this equals s*x + a*s, which is how
         * getValueAffineTransformCfs reports it.
         */
        @Override
        public  double   transform ( double dValue  ) {  return (dValue + dAddend) * dScale ; }


        @Override
        public  float    transform ( float fValue  ) {  return (fValue + fAddend) * fScale ; }


        //--------------------------------------------------------------------------------------------

        @Override
        public double   transformSum ( double dValuesSum , double dWeightsSum )
                    { return dScale * ( dValuesSum + dAddend * dWeightsSum ) ; }


        /**
         * Sum(w*(x+a)*s) = s*(Sum(w*x) + a*Sum(w)). With a = 1, s = 2 and sums 4 and 2 this gives
         * 12, the sum of f(1) = 4 and f(3) = 8.
         */
        @Override
        public float    transformSum ( float fValuesSum , float fWeightsSum )
                    { return fScale * ( fValuesSum + fAddend * fWeightsSum ) ; }

        //--------------------------------------------------------------------------------------------


        @Override
        public double   transformSqrSum ( double dValuesSqrSum , double dValuesSum ,
                                          double dWeightsSum                           )
                        { return dScaleSqr * ( dValuesSqrSum + dAddend * ( 2 * dValuesSum + dAddend * dWeightsSum ) ) ; }


        /**
         * Applies the shift expansion and then s^2: with a = 1, s = 2 and sums 10, 4, 2 the result
         * is 4*(10 + 1*(8 + 2)) = 80 = 4^2 + 8^2. The float overload evaluates in double with
         * dScaleSqr and dAddend.
         */
        @Override
        public float    transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                        { return (float) ( dScaleSqr * ( fValuesSqrSum + dAddend * ( 2.0 * fValuesSum + dAddend * fWeightsSum ) ) ); }

        //------------------------------------------------------------------------------------------

        @Override
        public  void     transform ( float [] src , int nOfs0 , int nCount )
                { for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                      src[nOfs] = (src[nOfs] + fAddend  ) * fScale ; }

        /**
         * Inline (x + a) * s in place for double arrays; the float overload uses the rounded
         * copies.
         */
        @Override
        public  void     transform ( double[] src , int nOfs0 , int nCount )
                { for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                      src[nOfs] = (src[nOfs] + dAddend  ) * dScale ; }

        //------------------------------------------------------------------------------------------

        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount , int nStpI  )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = (src[nOfs] + fAddend  ) * fScale ; }


        @Override
        public void     transform ( double[] src , int nOfs0 , int nCount , int nStpI  )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = (src[nOfs] + dAddend  ) * dScale ; }


        //--------------------------------------------------------------------------------------------

        final
        void    setParams ( double dAddend , double dScale )
                {
                    // Stores both coefficients with their float copies, and the double square of
                    // the scale. No float square is kept.
                    this.dAddend = dAddend ; this.fAddend = (float) this.dAddend ;
                    this.dScale  = dScale    ; this.fScale  = (float)  this.dScale ;
                    this.dScaleSqr = dScale * dScale ;
                }


        // With dScale = 0 the division yields an infinite or NaN addend.
        final
        void    setParams ( final ValueAffineTransform affineCfs )
                    { setParams ( affineCfs.dOffset / affineCfs.dScale , affineCfs.dScale ) ; }


        /**
         * Converts back to the scale * x + offset form with offset = addend * scale: a = 1 and s =
         * 2 give offset 2 and scale 2.
         */
        ValueAffineTransform getValueAffineTransformCfs ( ValueAffineTransform dst )
                {
                    return
                            dst == null ? new ValueAffineTransform ( dAddend * dScale , dScale ) :
                                    dst.setParams( dAddend * dScale , dScale ) ;
                }


        //--------------------------------------------------------------------------------------------

        //--------------------------------------------------------------------------------------------

        public ValuesAddAndScaleTransformer () {} ;


        public ValuesAddAndScaleTransformer ( double dAddend , double dScale )
                    {
                        setParams( dAddend , dScale ) ;
                    }


        public ValuesAddAndScaleTransformer ( final ValueAffineTransform affineCfs )
                    {
                        // A null argument keeps the identity defaults. Otherwise the offset is
                        // divided by the scale to get the addend.
                        if ( affineCfs != null )
                            setParams( affineCfs ) ;
                    }

        //--------------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    public static
    class ValuesAddAndScalePrecTransformer extends ValuesAddAndScaleTransformer {

        protected static final ValueTransformProps  TRANSFORM_PROPS = new ValueTransformProps () ;

        static
        {
            // Separate static affine description for the precise variant.
            TRANSFORM_PROPS.setAffine () ;
        }

        @Override
        public ValueTransformProps  getTransformProperties () { return TRANSFORM_PROPS ; }

        //------------------------------------------------------------------------------------------

        //-----------------------------------------------------------------------------------------------

        @Override
        public
        ValuesAggTransformer getInverseForAggsToo ( boolean bNullForNoninvertible )
                {
                    // Same inversion as the parent, returned as the precise variant.
                    return
                            bNullForNoninvertible &&
                            ! ( Math.abs( dScale ) > 0 ) ? null :
                                                    new ValuesAddAndScalePrecTransformer( - dAddend * dScale , 1 / dScale ) ;
                }

        @Override
        public
        ValuesTransformer getInverse ( boolean bNullForNoninvertible )
                    { return getInverseForAggsToo( bNullForNoninvertible ) ; }




        //-----------------------------------------------------------------------------------------------

        @Override
        public  float    transform ( float fValue  )
                { return (float) ( ( fValue + dAddend ) * dScale ) ; }


        /**
         * Double arithmetic with one final rounding replaces the fAddend and fScale path.
         */
        @Override
        public  float  transformSum ( float fValuesSum, float fWeightsSum )
                { return (float) ( dScale * ( fValuesSum + dAddend * fWeightsSum ) ) ; }


        @Override
        public  float transformSqrSum ( float fValuesSqrSum , float fValuesSum , float fWeightsSum )
                {
                   // The whole expansion is evaluated in double, including the 2.0 factor, before
                   // one narrowing to float.
                   return
                        (float) ( dScaleSqr * ( fValuesSqrSum +
                                                dAddend * ( 2.0 * fValuesSum + dAddend * fWeightsSum ) ) ); }


        @Override
        public
        void     transform ( float [] src , int nOfs0 , int nCount ) {

            // Float in-place loops use the double coefficients so they agree with
            // transform(float).
            for ( int nOfs = nOfs0 , nOfsE = nOfs0 + nCount ; nOfs != nOfsE ; nOfs++ )
                src[nOfs] = (float) ((src[nOfs] + dAddend ) * dScale) ; }


        @Override
        public void     transform ( float [] src , int nOfs0 , int nCount , int nStpI  )
                {
                    for ( int nCtr = 0 , nOfs = nOfs0 ; nCtr < nCount ; nCtr++ , nOfs += nStpI )
                        src[nOfs] = (float) ((src[nOfs] + dAddend ) * dScale) ; }

        //------------------------------------------------------------------------------------------

        public ValuesAddAndScalePrecTransformer () {} ;


        public ValuesAddAndScalePrecTransformer ( double dAddend , double dScale )
                    {
                        super( dAddend , dScale ) ;
                    }


        public ValuesAddAndScalePrecTransformer ( final ValueAffineTransform affineCfs )
                    {
                        super ( affineCfs ) ;
                    }

        //-----------------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    public static
    class ValueAffineTransform {
        /**
         * Offset and scale of an affine map, which the transformers here read as dScale * x +
         * dOffset. A new holder starts as the identity.
         */
        double dOffset = 0 , dScale = 1 ;

        /**
         * Returns this so calls can be chained, which lets getValueAffineTransformCfs fill a
         * supplied object and return it in one expression.
         */
        public final
        ValueAffineTransform setParams ( double dOffset , double dScale )
                {
                    this.dOffset = dOffset ;
                    this.dScale = dScale ;
                    return this ;
                }

        public ValueAffineTransform ( double dOffset , double dScale )
                {
                    setParams( dOffset , dScale ) ;
                }

        public ValueAffineTransform () {}
    }

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    public static
    class DBZtoRainfallMarshallPalmerLikeValuesTransformer extends ValuesScaleExpScaleTransformer {

        /**
         * The coefficient a in Z = a * R^b. Changing it affects the transform only when
         * calcEvalCoeffs runs.
         */
        double dZetFormulaCf    = 200 ;

        /**
         * The exponent b in Z = a * R^b; the inverse formula uses 1/b.
         */
        double dZetFormulaPower = 1.6 ;

        /**
         * The base of the power that turns the input into Z, as Z = base^(x/10).
         */
        double dZetFormulaPowBase = 10 ;

        /**
         * Setters only store the value and return this for chaining. The transform keeps its
         * previous coefficients until calcEvalCoeffs is called.
         */
        public final
        DBZtoRainfallMarshallPalmerLikeValuesTransformer setZetFormulaMultiplicativeCoeff ( double dCoeff ) {
            this.dZetFormulaCf = dCoeff ;
            return this ;
        }

        public final
        DBZtoRainfallMarshallPalmerLikeValuesTransformer setZetFormulaPowerExponent ( double dPow ) {
            this.dZetFormulaPower = dPow ;
            return this ;
        }

        public final
        DBZtoRainfallMarshallPalmerLikeValuesTransformer setZetFormulaPowerBase ( double dBase ) {
            this.dZetFormulaPowBase = dBase ;
            return this ;
        }




        /**
         * Checks the three formula parameters in the order power, coefficient, base. For the first
         * bad one it either throws IllegalArgumentException or returns false. The power must be
         * finite and nonzero, and the others finite and positive.
         */
        public
        boolean checkParamsValidity ( boolean bThrowOnInvalid )
                {
                    // Negative finite powers pass; only zero, infinities and NaN are rejected.
                    if ( dZetFormulaPower == 0 || Double.isInfinite( dZetFormulaPower ) ||
                         Double.isNaN(dZetFormulaPower)) {
                         if ( bThrowOnInvalid )
                              throw new IllegalArgumentException ( String.format(
                                                                       "calcEvalCoeffs(): The power exponent has to be nonzero; it is %g" ,
                                                                       dZetFormulaPower                                                    ) ) ;
                         return false ;
                    }

                    if ( dZetFormulaCf <= 0 || Double.isInfinite( dZetFormulaCf ) ||
                            Double.isNaN(dZetFormulaCf)) {
                        if ( bThrowOnInvalid )
                            throw new IllegalArgumentException ( String.format(
                                                                     "calcEvalCoeffs(): The scaling coefficient has to be positive; it is %g" ,
                                                                     dZetFormulaCf                                                    ) ) ;
                        return false ;
                    }

                    // A base of 1 passes. Its logarithm is 0, so the exponent factor is 0 and the
                    // output is the constant a^(-1/b).
                    if ( dZetFormulaPowBase <= 0 || Double.isInfinite( dZetFormulaPowBase ) ||
                            Double.isNaN(dZetFormulaPowBase)) {
                        if ( bThrowOnInvalid )
                            throw new IllegalArgumentException ( String.format(
                                                                     "calcEvalCoeffs(): The power base has to be positive; it is %g" ,
                                                                     dZetFormulaPowBase                                                    ) ) ;
                        return false ;
                    }

                    return true ;
                }


        /**
         * Rewrites the formula in exponential form. Solving Z = a*R^b for R with Z = base^(x/10)
         * gives R = a^(-1/b) * base^(x/(10b)). That equals dScaleOut * exp(dScaleExp * x), with
         * dScaleOut = a^(-1/b) and raw exponent factor 0.1/b.
         */
        public final
        boolean calcEvalCoeffs ( boolean bThrowOnInvalid )
                {
                    // Invalid parameters leave the previous coefficients in place and return
                    // false, unless bThrowOnInvalid makes the check throw.
                    if ( !checkParamsValidity( bThrowOnInvalid ) )
                        return false ;

                    double dPowerRec = 1 / dZetFormulaPower ;

                    // With the defaults, (1/200)^(1/1.6) is about 0.0365.
                    double dOuterCf = Math.pow( 1 / dZetFormulaCf , dPowerRec ) ;

                    // With the defaults, 0.1/1.6 = 0.0625, so an input of 40 gives 0.0365 *
                    // 10^2.5, about 11.5: the R for which 200 * R^1.6 = 10^4.
                    double dExpCf = 0.1 * dPowerRec ;

                    // Base 10 uses the two-argument setter with the precomputed ln 10; any other
                    // base has its logarithm computed.
                    if ( dZetFormulaPowBase != 10 )
                            setParams( dExpCf , dOuterCf , dZetFormulaPowBase ) ;
                    else    setParams( dExpCf , dOuterCf ) ;

                    return true ;

                }


        public
        DBZtoRainfallMarshallPalmerLikeValuesTransformer ()
                {
                    // Runs with the defaults a = 200, b = 1.6 and base 10, replacing the e^x
                    // defaults left by the superclass constructor.
                    calcEvalCoeffs( true ) ;
                }


        public
        DBZtoRainfallMarshallPalmerLikeValuesTransformer ( double dZetFormulaCf , double dZetFormulaPower )
                {
                    // Stores both values, then computes the coefficients. Invalid values make the
                    // constructor throw IllegalArgumentException.
                    setZetFormulaMultiplicativeCoeff( dZetFormulaCf ) ;
                    setZetFormulaPowerExponent( dZetFormulaPower ) ;
                    calcEvalCoeffs( true ) ;
                }


        public
        DBZtoRainfallMarshallPalmerLikeValuesTransformer ( double dZetFormulaCf ,
                                                           double dZetFormulaPower , double dZetFormulaPowBase )
                {
                    // Stores all three values before one coefficient computation, so the base is
                    // already in place when calcEvalCoeffs reads it.
                    setZetFormulaMultiplicativeCoeff( dZetFormulaCf ) ;
                    setZetFormulaPowerExponent( dZetFormulaPower ) ;
                    setZetFormulaPowerBase( dZetFormulaPowBase ) ;
                    calcEvalCoeffs( true ) ;
                }

    }

}
