/*
 * Rejects items timestamped after a calendar moment, which is converted once at construction
 * through the default JTime. Items exactly at that moment are also rejected when includeDate is
 * set, and null items always are.
 */
package com.caltenia.util.math.corelation;

import com.caltenia.util.JTime;

public class AfterDateFilter implements StatisticFilter {
	JTime jtime = JTime.getDefault();
	long date;
	boolean includeDate;

	public AfterDateFilter(int year, int month, int day, int hour,
			int minute, int second, boolean includeDate) {
		date = jtime.convertTime(year, month, day, hour, minute, second);
		this.includeDate = includeDate;
	}

	public boolean isFiltered(StatisticTimeserie.Item item) {
		if (item == null)
			return true;
		if (item.timestamp > date
				|| (includeDate && item.timestamp == date)) {
			return true;
		}
		return false;
	}
}
