/*
 * Plain mean of errors: each error passes through unchanged and the sum is divided by the count n.
 */
package com.caltenia.util.math;

import java.util.Collection;

public class MeanForecastError extends ContinuousStatistics {

    @Override
    public <R extends Number> void preprocess(Collection<R> errors) {}

    @Override
    public Double processError(Double value) {
        return value;
    }

    @Override
    public Double processSum(Double sum) {
        // A non-positive count returns 0.0 instead of NaN or infinity.
        if (this.n.intValue() <= 0) {
            return 0.0;
        }
        return sum / this.n.doubleValue();
    }
    
}
