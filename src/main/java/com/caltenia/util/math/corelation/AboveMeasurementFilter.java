/*
 * Rejects items whose measurement lies above the threshold, or equals it when includeThreshold is
 * set; null items are rejected too.
 */
package com.caltenia.util.math.corelation;

public class AboveMeasurementFilter implements StatisticFilter {
    
    double threshold;
    boolean includeThreshold;
    
    public AboveMeasurementFilter(double threshold, boolean includeThreshold) {
        this.includeThreshold = includeThreshold;
        this.threshold = threshold;
    }

    public boolean isFiltered(StatisticTimeserie.Item item) {
        if (item == null) return true;
        // A NaN measurement fails both comparisons, so it passes.
        if (item.measurement > threshold || (includeThreshold && item.measurement == threshold)) {
            return true;
        }
        return false;
    }
}
