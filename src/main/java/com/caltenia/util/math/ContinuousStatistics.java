package com.caltenia.util.math;

import java.util.Collection;

/**
 * A statistic of forecast errors: each error goes through {@link #processError}, the results are
 * summed, and the sum through {@link #processSum} gives the statistic. Null errors are skipped.
 */
public abstract class ContinuousStatistics {

    public enum ContinuousStatisticsMethod {
        MFE, MAE, RMSE, TS
    }

    /**
     * Number of errors summed by the last calculation.
     */
    Integer n = 0;

    public static ContinuousStatistics createInstance(ContinuousStatisticsMethod method) {
        switch (method) {
            case MFE:
                return new MeanForecastError();
            case MAE:
                return new MeanAbsoluteError();
            case RMSE:
                return new RootMeanSquaredError();
            case TS:
                return new TrackingSignal();
            default:
                // A null method throws NullPointerException at the switch before reaching this
                // default.
                throw new IllegalArgumentException("Unknown statistics method " + method);
        }
    }

    public Double calculateStatistics(Collection<? extends Number> errors) {
        // preprocess sees the whole collection, nulls included, before any error is processed.
        preprocess(errors);
        double sum = 0.0;
        int count = 0;
        for (Number error : errors) {
            if (error != null) {
                sum += processError(error.doubleValue());
                count++;
            }
        }
        // n is set before processSum runs, so it holds the count of non-null errors. An empty or
        // all-null collection gives sum 0 and n 0.
        n = count;
        return processSum(sum);
    }

    public abstract <R extends Number> void preprocess(Collection<R> errors);

    public abstract Double processError(Double value);

    public abstract Double processSum(Double sum);
}
