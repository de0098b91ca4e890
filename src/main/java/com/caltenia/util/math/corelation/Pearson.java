/*
 * Computes the Pearson correlation coefficient from running sums of x, y, their squares and their
 * product. It works either over two parallel arrays or over the filtered items of a time series,
 * with simulation as x and measurement as y.
 */
package com.caltenia.util.math.corelation;

import java.util.HashMap;
import java.util.Map;

public class Pearson implements StatisticCalculator {
	public static final String SIM_PEARSON = "Pearson";

	/**
	 * Returns NaN for null or different-length arrays; an empty pair leaves every sum at zero,
	 * giving 0/0, which is NaN.
	 */
	public static double calculate(Double[] x, Double[] y) {
		if (x == null || y == null || x.length != y.length)
			return Double.NaN;
		double sumxy = 0d;
		double sumy = 0d;
		double sumx2 = 0d;
		double sumx = 0d;
		double sumy2 = 0d;
		int length = y.length;
		for (int i = 0; i < length; i++) {
			sumx += x[i];
			sumy += y[i];
			sumx2 += (x[i] * x[i]);
			sumy2 += (y[i] * y[i]);
			sumxy += x[i] * y[i];
		}
		// For x 1, 2, 3 and y 2, 4, 6, the numerator is 3*28-6*12 = 12 and the denominator is
		// sqrt(3*14-36)*sqrt(3*56-144) = sqrt(6)*sqrt(24) = 12, so r is 1.
		double r = (length * sumxy - (sumx * sumy))
				/ (Math.sqrt(length * sumx2 - (sumx * sumx)) * Math
						.sqrt(length * sumy2 - (sumy * sumy)));
		return r;
	}

	public String[] getStatisticNames() {
		return new String[] { SIM_PEARSON };
	}

	public String toString() {
		return SIM_PEARSON;
	}

	public Map<String, Double> calculateStat(StatisticTimeserie ts,
                                             StatisticFilter filter) {
		return calculateWithFilters(ts, new StatisticFilter[] { filter });
	}

	public Map<String, Double> calculateWithFilters(StatisticTimeserie ts,
			StatisticFilter[] filters) {
		Map<String, Double> stats = new HashMap<String, Double>();
		stats.put(SIM_PEARSON, Double.NaN);
		if (ts == null || ts.data == null)
			return stats;

		double sumxy = 0d;
		double sumy = 0d;
		double sumx2 = 0d;
		double sumx = 0d;
		double sumy2 = 0d;
		int length = 0;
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
			length++;
			sumx += ts.data[i].simulation;
			sumy += ts.data[i].measurement;
			sumx2 += (ts.data[i].simulation * ts.data[i].simulation);
			sumy2 += (ts.data[i].measurement * ts.data[i].measurement);
			sumxy += ts.data[i].simulation * ts.data[i].measurement;
		}
		// With no surviving items every sum is zero, so r is 0/0, which is NaN.
		double r = (length * sumxy - (sumx * sumy))
				/ (Math.sqrt(length * sumx2 - (sumx * sumx)) * Math
						.sqrt(length * sumy2 - (sumy * sumy)));
		stats.put(SIM_PEARSON, r);
		return stats;
	}
}
