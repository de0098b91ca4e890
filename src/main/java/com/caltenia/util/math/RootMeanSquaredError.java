/*
 * Root mean squared error: errors are squared, averaged over n and rooted.
 */
package com.caltenia.util.math;

import java.util.Collection;

public class RootMeanSquaredError extends  ContinuousStatistics {
    
    @Override
    public <R extends Number> void preprocess(Collection<R> errors) {}
    
    @Override
    public Double processError(Double value) {
        return value * value;
    }

    @Override
    public Double processSum(Double sum) {
        if (this.n.intValue() <= 0) {
            return 0.0;
        }
        // With n of 2, errors 3 and -4 give squares summing 25, ratio 12.5, root about 3.54.
        final Double ratio = sum / this.n.doubleValue();
        final Double rmsd = Math.sqrt(ratio);
        return rmsd;
    }
    
}
