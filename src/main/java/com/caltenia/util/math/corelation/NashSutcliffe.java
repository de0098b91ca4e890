/*
 * Computes the Nash-Sutcliffe efficiency: one minus the squared simulation error divided by the
 * squared spread of the measurements around their mean. It works either from parallel arrays or
 * from a filtered time series. The map form makes two passes with the same filter test, first for
 * the count and mean and then for the two sums, and it reports the count alongside the efficiency.
 */
package com.caltenia.util.math.corelation;

import java.util.HashMap;
import java.util.Map;

/**
 * Nash Sutcliffe's corellation coefficient. This coefficient is also called
 * R-squared
 */
public class NashSutcliffe implements StatisticCalculator {
    public static final String SIM_NS = "Nash-Sutcliffe/R2";
    public static final String SIM_COUNT = "count";

    /**
     * Returns NaN for null, mismatched or empty arrays. For measurements 1, 2, 3 and simulations
     * 1, 2, 4, the mean is 2, the error sum is 1 and the spread is 2, giving 0.5.
     */
    public static double calculate(Double[] measurement, Double[] simulation) {
        if (measurement == null || simulation == null
                || measurement.length != simulation.length)
            return Double.NaN;
        double v = 0d;
        int length = simulation.length;
        for (int i = 0; i < length; i++) {
            v += measurement[i];
        }
        // The sum loop above runs zero times on empty arrays, so this check still comes before any
        // division by length.
        if (length == 0)
            return Double.NaN;
        double measurementAvg = v / length;
        double v1 = 0d;
        double v2 = 0d;
        for (int i = 0; i < length; i++) {
            v1 += ((measurement[i] - simulation[i]) * (measurement[i] - simulation[i]));
            v2 += ((measurement[i] - measurementAvg) * (measurement[i] - measurementAvg));
        }
        // Constant measurements give zero spread, which is reported as positive infinity instead
        // of being divided by.
        if (v2 == 0d)
            return Double.POSITIVE_INFINITY;
        return 1 - v1 / v2;
    }

    public String toString() {
        return SIM_NS;
    }

    public String[] getStatisticNames() {
        return new String[] { SIM_NS, SIM_COUNT };
    }

    public Map<String, Double> calculateStat(StatisticTimeserie ts,
            StatisticFilter filter) {
        return calculateWithFilters(ts, new StatisticFilter[] { filter });
    }

    public Map<String, Double> calculateWithFilters(StatisticTimeserie ts,
            StatisticFilter[] filters) {
        Map<String, Double> stats = new HashMap<String, Double>();
        stats.put(SIM_NS, Double.NaN);
        stats.put(SIM_COUNT, 0d);
        if (ts == null || ts.data == null)
            return stats;

        int count = 0;
        double v = 0d;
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
            count++;
            v += ts.data[i].measurement;
        }
        // The count is stored before the mean is formed, so it is present even when no item
        // survives.
        stats.put(SIM_COUNT, (double) count);
        // With zero survivors the mean stays 0, the second pass adds nothing, and the spread test
        // below reports positive infinity.
        if (count > 0)
            v = v / count;
        double v1 = 0d;
        double v2 = 0d;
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
            v1 += ((ts.data[i].measurement - ts.data[i].simulation) * (ts.data[i].measurement - ts.data[i].simulation));
            v2 += ((ts.data[i].measurement - v) * (ts.data[i].measurement - v));
        }
        if (v2 != 0d) {
            stats.put(SIM_NS, 1 - v1 / v2);
        } else {
            stats.put(SIM_NS, Double.POSITIVE_INFINITY);
        }

        return stats;
    }
}
