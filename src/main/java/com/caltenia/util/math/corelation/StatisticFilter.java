package com.caltenia.util.math.corelation;

/**
 * Each filter drops null items itself by returning true.
 */
public interface StatisticFilter {

	/**
	 * if item is not ok and needs to be filtered then TRUE is returned. If item
	 * has to be included FALSE is returned.
	 */
	boolean isFiltered(StatisticTimeserie.Item i);
}
