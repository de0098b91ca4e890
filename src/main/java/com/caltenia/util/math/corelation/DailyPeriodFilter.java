package com.caltenia.util.math.corelation;

public class DailyPeriodFilter implements StatisticFilter {
	long begin;
	long end;
	boolean includeBegin;
	boolean includeEnd;

	public DailyPeriodFilter(int bhour, int bminute, int bsecond,
			boolean includeBeginDate, int ehour, int eminute, int esecond,
			boolean includeEndDate) {
		// Offsets in milliseconds since midnight, e.g. 01:30:00 gives 5400000.
		begin = (bsecond + bminute * 60 + bhour * 3600) * 1000l;
		end = (esecond + eminute * 60 + ehour * 3600) * 1000l;
		this.includeBegin = includeBeginDate;
		this.includeEnd = includeEndDate;
	}

	public boolean isFiltered(StatisticTimeserie.Item item) {
		if (item == null)
			return true;
		// milliseconds since midnight
		long time = item.timestamp % 86400000L;
		// An exact boundary match with its include flag filters the item before the range test runs.
		if (includeBegin && time == begin)
			return true;
		if (includeEnd && time == end)
			return true;
		if (begin < end) {
			if (time > begin && time < end) {
				return true;
			} else
				return false;
		} else {
			// period wraps over midnight
			if (time >= end && time <= begin) {
				return false;
			}
			return true;
		}
	}
}
