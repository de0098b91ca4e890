/*
 * Rejects items whose measurement is under the threshold, or equal to it when includeThreshold is
 * set, so only higher values pass; null items are rejected.
 */
package com.caltenia.util.math.corelation;

public class BelowMeasurementFilter implements StatisticFilter {
	double threshold;
	boolean includeThreshold;

	public BelowMeasurementFilter(double threshold,
			boolean includeThreshold) {
		this.includeThreshold = includeThreshold;
		this.threshold = threshold;
	}

	public boolean isFiltered(StatisticTimeserie.Item item) {
		if (item == null)
			return true;
		if (item.measurement < threshold
				|| (includeThreshold && item.measurement == threshold)) {
			return true;
		}
		return false;
	}
}
