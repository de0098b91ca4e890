/*
 * Computes the root mean square error of simulation against measurement, plus three weighted
 * variants, over the items no filter rejects. A first pass counts the survivors and sums their
 * measurements. A second pass accumulates squared errors, weighting each by a factor built from
 * that item's share of the measurement total, raised to the first, second and third power. All
 * keys start as NaN, and when nothing survives only count is filled.
 */
package com.caltenia.util.math.corelation;

import java.util.HashMap;
import java.util.Map;

public class RMSE implements StatisticCalculator {
    public static final String SIM_RMSE = "RMSE";
    public static final String SIM_PWRMSE = "PWRMSE";
    public static final String SIM_PWRMSE2 = "PWRMSE2";
    public static final String SIM_PWRMSE3 = "PWRMSE3";
    public static final String SIM_COUNT = "count";

    public String[] getStatisticNames() {
        return new String[]{SIM_RMSE, SIM_PWRMSE, SIM_PWRMSE2, SIM_PWRMSE3, SIM_COUNT};
    }

    public String toString() {
        return SIM_RMSE;
    }

    public Map<String, Double> calculateStat(StatisticTimeserie ts,
                                             StatisticFilter filter) {
        return calculateWithFilters(ts, new StatisticFilter[]{filter});
    }

    public Map<String, Double> calculateWithFilters(StatisticTimeserie ts,
                                                    StatisticFilter[] filters) {
        Map<String, Double> stats = new HashMap<String, Double>();
        stats.put(SIM_RMSE, Double.NaN);
        stats.put(SIM_PWRMSE, Double.NaN);
        stats.put(SIM_PWRMSE2, Double.NaN);
        stats.put(SIM_PWRMSE3, Double.NaN);
        // Count starts as NaN and becomes a number once ts and its data are present.
        stats.put(SIM_COUNT, Double.NaN);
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
        stats.put(SIM_COUNT, (double) count);
        // Returning here avoids dividing by a zero count; the four error keys stay NaN.
        if (count == 0)
            return stats;

        double rmseSum = 0d;
        double pwrmseSum = 0d;
        double pwrmse2Sum = 0d;
        double pwrmse3Sum = 0d;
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
            double erri = ((ts.data[i].measurement - ts.data[i].simulation) * (ts.data[i].measurement - ts.data[i].simulation));
            rmseSum += erri;
            // The weight is 0.5 plus the measurement over the total measurement sum, so
            // measurements 10 and 30 get weights 0.75 and 1.25; a zero total makes the weights
            // infinite or NaN.
            pwrmseSum += erri * (0.5 + ts.data[i].measurement / v);
            pwrmse2Sum += erri * (0.5 + ts.data[i].measurement / v) * (0.5 + ts.data[i].measurement / v);
            pwrmse3Sum += erri * (0.5 + ts.data[i].measurement / v) * (0.5 + ts.data[i].measurement / v) * (0.5 + ts.data[i].measurement / v);
        }
        // Each value divides its sum by the count before taking the square root; errors 1 and 3
        // give sqrt((1+9)/2), about 2.236.
        double rmse = Math.sqrt(rmseSum / count);
        double pwrmse = Math.sqrt(pwrmseSum / count);
        double pwrmse2 = Math.sqrt(pwrmse2Sum / count);
        double pwrmse3 = Math.sqrt(pwrmse3Sum / count);
        stats.put(SIM_RMSE, rmse);
        stats.put(SIM_PWRMSE, pwrmse);
        stats.put(SIM_PWRMSE2, pwrmse2);
        stats.put(SIM_PWRMSE3, pwrmse3);
        return stats;
    }
}
