/*
 * Rejects items inside the span from the begin moment to the end moment and keeps those outside
 * it. It does this by requiring both an after-begin filter and a before-end filter to reject an
 * item.
 */
package com.caltenia.util.math.corelation;

public class IntervalDateFilter implements StatisticFilter {
	BeforeDateFilter efilter;
	AfterDateFilter bfilter;

	public IntervalDateFilter(int byear, int bmonth, int bday, int bhour,
			int bminute, int bsecond, boolean includeBeginDate, int eyear,
			int emonth, int eday, int ehour, int eminute, int esecond,
			boolean includeEndDate) {
		bfilter = new AfterDateFilter(byear, bmonth, bday, bhour, bminute,
				bsecond, includeBeginDate);
		efilter = new BeforeDateFilter(eyear, emonth, eday, ehour, eminute,
				esecond, includeEndDate);
	}

	public boolean isFiltered(StatisticTimeserie.Item item) {
		if (item == null)
			return true;
		// Against a noon-to-18:00 span on one day, an item at 20:00 is not rejected by the
		// before-end filter, so it is kept.
		if (bfilter.isFiltered(item) && efilter.isFiltered(item))
			return true;
		return false;
	}
}
