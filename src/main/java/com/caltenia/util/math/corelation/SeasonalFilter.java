/*
 * Rejects items whose month, day and hour fall inside a yearly window, ignoring the year, and
 * keeps items outside it. The constructor stores the bounds and works out once whether the window
 * wraps past year end. isFiltered reads each timestamp through the default JTime and applies the
 * matching test.
 */
package com.caltenia.util.math.corelation;

import com.caltenia.util.JTime;

public class SeasonalFilter implements StatisticFilter {
    JTime jtime = JTime.getDefault();
    int beginMonth;
    int beginDay;
    int beginHour;
    int endMonth;
    int endDay;
    int endHour;
    boolean includeBegin;
    boolean includeEnd;

    boolean rewind = false;

    public SeasonalFilter(int beginMonth, int beginDay, int beginHour,
                          boolean includeBegin, int endMonth, int endDay, int endHour,
                          boolean includeEnd) {
        this.beginMonth = beginMonth;
        this.beginDay = beginDay;
        this.beginHour = beginHour;
        this.includeBegin = includeBegin;
        this.endMonth = endMonth;
        this.endDay = endDay;
        this.endHour = endHour;
        this.includeEnd = includeEnd;
        // The window wraps when begin comes later than end in month, day, hour order; for example,
        // begin November 1 and end March 1.
        rewind = (beginMonth > endMonth)
                || (beginMonth == endMonth && beginDay > endDay)
                || (beginMonth == endMonth && beginDay == endDay && beginHour > endHour);
    }

    public boolean isFiltered(StatisticTimeserie.Item item) {
        if (item == null)
            return true;
        int month = jtime.getMonth(item.timestamp);
        int day = jtime.getDay(item.timestamp);
        int hour = jtime.getHour(item.timestamp);
        // A wrapping window keeps an item only when it is neither after begin nor before end, so a
        // December item is rejected and a June item is kept.
        if (rewind) {
            if (!(month > beginMonth || (month == beginMonth && day > beginDay) || (month == beginMonth
                    && day == beginDay && (hour > beginHour || (includeBegin && hour == beginHour))))
                    && !(month < endMonth || (month == endMonth && day < endDay) || (month == endMonth
                    && day == endDay && (hour < endHour || (includeEnd && hour == endHour))))) {
                return false;
            }
            return true;
        } else {
            // A plain window rejects an item only when it is both after begin and before end; days
            // are compared only when the months match, and hours only when the days also match.
            if (!((month > beginMonth || (month == beginMonth && day > beginDay) || (month == beginMonth
                    && day == beginDay && (hour > beginHour || (includeBegin && hour == beginHour))))
                    && (month < endMonth || (month == endMonth && day < endDay) || (month == endMonth
                    && day == endDay && (hour < endHour || (includeEnd && hour == endHour)))))) {
                return false;
            }
            return true;
        }

    }
}
