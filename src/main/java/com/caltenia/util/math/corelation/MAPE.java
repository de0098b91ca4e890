/*
 * Computes mean absolute percentage error as a fraction over the items that survive every filter.
 * The result goes into a single-key map preset to NaN.
 */
package com.caltenia.util.math.corelation;

import java.util.HashMap;
import java.util.Map;

/**
 * output value should be multiplied by 100 to get percentage.
 */
public class MAPE implements StatisticCalculator {
	public static final String SIM_MAPE = "MAPE"; // mean absolute percentage error

	public String[] getStatisticNames() {
		return new String[] { SIM_MAPE };
	}

	public String toString() {
		return SIM_MAPE;
	}

	public Map<String, Double> calculateStat(StatisticTimeserie ts,
			StatisticFilter filter) {
		return calculateWithFilters(ts, new StatisticFilter[] { filter });
	}

	public Map<String, Double> calculateWithFilters(StatisticTimeserie ts,
			StatisticFilter[] filters) {
		Map<String, Double> stats = new HashMap<String, Double>();
		stats.put(SIM_MAPE, Double.NaN);
		if (ts == null || ts.data == null)
			return stats;

		double v = 0d;
		int count = 0;
		for (int i = 0; i < ts.data.length; i++) {
			if (ts.data[i] == null)
				continue;
			if (filters != null) {
				boolean filtered = false;
				for (StatisticFilter f : filters) {
					if (f != null && f.isFiltered(ts.data[i])) {
						filtered = true;
						break;
					}
				}
				if (filtered)
					continue;
			}
			// Each term divides by its own measurement, so a zero measurement puts Infinity or NaN
			// into the sum; measurement 50 with simulation 40 adds 0.2.
			v += Math.abs((ts.data[i].measurement - ts.data[i].simulation)
					/ ts.data[i].measurement);
			count++;
		}
		// With no surviving items, the NaN placeholder is left in place.
		if (count > 0) {
			double mape = v / count;
			stats.put(SIM_MAPE, mape);
		}
		return stats;
	}
}
