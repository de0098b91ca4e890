/*
 * Contract for calculators that name their result keys and compute them over a time series under
 * one filter or several.
 */
package com.caltenia.util.math.corelation;

import java.util.Map;

public interface StatisticCalculator {
    /**
     * @return names of statistical parameter
     */
    String[] getStatisticNames();

    Map<String, Double> calculateStat(StatisticTimeserie ts, StatisticFilter filter);

    Map<String, Double> calculateWithFilters(StatisticTimeserie ts, StatisticFilter[] filter);
}
