/*
 * Tracking signal: the signed error sum divided by the mean absolute error that preprocess
 * computes over the same errors.
 */
package com.caltenia.util.math;

import java.util.Collection;

public class TrackingSignal extends ContinuousStatistics {

    /**
     * Stays 1.0 until preprocess runs.
     */
    private Double mae = 1.0;
    
    @Override
    public <R extends Number> void preprocess(Collection<R> errors) {
        final ContinuousStatistics stats =
               ContinuousStatistics.createInstance(ContinuousStatistics.ContinuousStatisticsMethod.MAE);
        // calculate MAE
        this.mae = stats.calculateStatistics(errors);
    }
    
    @Override
    public Double processError(Double value) {
        return value;
    }

    @Override
    public Double processSum(Double sum) {
        // Zero MAE returns 0.0 instead of dividing by zero.
        if (this.mae <= 0.0) {
            return 0.0;
        }
        return sum / this.mae;
    }

}
