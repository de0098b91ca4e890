package com.caltenia.util;

import com.caltenia.xplatform.NoMap;
import com.caltenia.xplatform.XException;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides GMT time-based utility functions.
 */
public class JTime {

    /**
     * String names of the time zones as used for input
     * and output.
     */
    public static final String[] timeTypes = {"UTC", "LT", "MST"};

    private static final String[] MONTHS = {
        "JAN","FEB","MAR",
        "APR","MAY","JUN",
        "JUL","AUG","SEP",
        "OCT","NOV","DEC"
    };

    // Time zone constants for internal use.
    public static final int UTC = 0;
    public static final int LT = 1;
    public static final int MST = 2;

    public static final int TIME_TYPE_MIN = UTC;
    public static final int TIME_TYPE_MAX = MST;

    /**
     * Default time format string.
     */
    public static final String DEFAULT_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Default date format.
     */
    public static final SimpleDateFormat DEFAULT_FORMAT =
            new SimpleDateFormat(DEFAULT_FORMAT_STRING);

    /**
     * Takes a 0-based month. The value is reduced mod 12, so 12 gives "JAN". A negative value
     * throws.
     */
    public static String getMonthAbbreviation(int month) {return MONTHS[month % 12]; }

    @NoMap
    public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    private static final Object monitor = new Object();

    // By default, the default JTime uses the local time zone and longitude 0 degrees.
    static {
        synchronized (monitor) {
            DEFAULT_FORMAT.setTimeZone(UTC_TIMEZONE);
        }
    }

    /**
     * Created after the static block above, so DEFAULT_FORMAT is already set to UTC.
     */
    private static JTime defaultJTime = new JTime(TimeZone.getDefault(), 0.0d, 0.0d);

    public static JTime getDefault() {
        synchronized (monitor) {
            return defaultJTime;
        }
    }

    /**
     * Returns the previous default so the caller can restore it.
     */
    public static JTime setDefault(JTime newDefault) {
        synchronized (monitor) {
            JTime oldDefault = defaultJTime;
            defaultJTime = newDefault;
            return oldDefault;
        }
    }

    protected TimeZone timeZone;

    protected double longitude;

    protected long mstOffset;
    protected long ltOffset;

    /**
     * Instantiates this object for a specified time zone.
     *  @param timeZone The default time zone.
     * @param longitude Longitude in degrees
     */
    public JTime(TimeZone timeZone, double longitude) {
        if (timeZone == null) {
            // A null zone falls back to the current default instance. The constructor that builds
            // the default itself passes a non-null zone.
            this.timeZone = getDefault().timeZone;
        } else {
            this.timeZone = timeZone;
        }

        this.longitude = longitude % 360.0d;
        if (this.longitude > 180.0d) {
            this.longitude -= 360.0d;
        }
        if (this.longitude < -180.0d) {
            this.longitude += 360.0d;
        }
        mstOffset = (long) (4.32e7d * this.longitude / 180.0d);
        ltOffset = this.timeZone.getRawOffset();
    }

    /**
     * Instantiates this object for a specified time zone.
     *  @param timeZone The default time zone.
     * @param longitudeDegrees Degrees component of longitude
     * @param longitudeMinutes Minutes component of longitude.
     */
    public JTime(TimeZone timeZone, double longitudeDegrees, double longitudeMinutes) {
        // Minutes are added as a fraction of a degree, so 17 degrees and 30 minutes gives 17.5.
        // Minutes should carry the same sign as degrees.
        this(timeZone, longitudeDegrees + longitudeMinutes/60.0d);
    }

    public TimeZone getTimeZone() {
        // Returns a fresh TimeZone looked up by ID, so callers cannot change this instance's zone.
        return TimeZone.getTimeZone(timeZone.getID());
    }

    /**
     * Built from the fixed raw offset. For example, 3600000 gives "UTC+01:00" and -19800000 gives
     * "UTC-05:30".
     */
    public String getLocalTimeZoneID() {
        StringBuffer buf = new StringBuffer("UTC");

        long l = ltOffset;
        if (ltOffset > 0) {
            buf.append("+");
        } else {
            buf.append("-");
            l = -ltOffset;
        }

        buf.append(String.format("%02d", l /(1000 * 60 * 60)))
                .append(":")
                .append(String.format("%02d", ((l % (1000 * 60 * 60)) / (60 * 1000))));

        return buf.toString();
    }

    /**
     * Returns the specified UTC time as a formatted time string.
     * @param millis The UTC time in milliseconds since the epoch.
     * @return The date string in UTC.
     */
    public String format(long millis) {
        Date date = new Date(millis);
        synchronized (monitor) {
            return DEFAULT_FORMAT.format(date);
        }
    }

    /**
     * Returns the specified UTC time as a formatted time string.
     * @param date The time.  If null, then this method
     *             is equivalent to <code>format(0)</code> (the
     *             formatted time for time 0 milliseconds since the epoch).
     * @return The date string in UTC.
     */
    public String format(Date date) {
        // A null date formats as the epoch.
        return format(date == null ? 0L : date.getTime());
    }

    /**
     * The language only affects locale-dependent text such as month names. Output is always in
     * UTC.
     */
    public String format(long millis, String format, Locale language) {
        if (format == null) {
            return format(millis);
        }

        Date date = new Date(millis);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, language);
        dateFormat.setTimeZone(UTC_TIMEZONE);
        return dateFormat.format(date);
    }

    /**
     * Returns the specified UTC time as a formatted time string.
     * @param millis The UTC time in milliseconds since the epoch.
     * @param format The date-formatting format (see {@link SimpleDateFormat}).
     * @return The date string in UTC.
     */
    public String format(long millis, String format) {
        if (format == null) {
            return format(millis);
        }

        Date date = new Date(millis);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(UTC_TIMEZONE);
        String result = dateFormat.format(date);
        return result;
    }

    /**
     * Returns the specified UTC time as a formatted time string.
     * @param date The time.  If null, then this method is equivalent to
     *             <code>format(0, format)</code> (the
     *             formatted time for time 0 milliseconds since the epoch).
     * @param format The date-formatting format (see {@link SimpleDateFormat}).
     * @return The date string in UTC.
     */
    public String format(Date date, String format) {
        return format(date == null ? 0L : date.getTime(), format);
    }

    /**
     * Converts the specified time to the target time zone.
     * @param millis The time in ms since the epoch.
     * @param timeTypeSource The source time zone.
     * @param timeTypeDest The destination time zone.
     * @return millis+offset(timeTypeDest)-offset(timeTypeSource) in ms since the epoch.<br> 
     * If timeTypeSource or timeTypeDest invalid, returns Long.MIN_VALUE.
     */
    public long convertTime(
            long millis,
            int timeTypeSource,
            int timeTypeDest) {

        if (timeTypeSource < TIME_TYPE_MIN
                || timeTypeSource > TIME_TYPE_MAX
                || timeTypeDest < TIME_TYPE_MIN
                || timeTypeDest > TIME_TYPE_MAX)
                return Long.MIN_VALUE;

        if (timeTypeSource == timeTypeDest) {
            return millis;
        }

        long utcTime;
        switch (timeTypeSource) {
            case LT:
                utcTime = millis - ltOffset;
                break;
            case MST:
                utcTime = millis - mstOffset;
                break;
            case UTC:
            default:
                utcTime = millis;
        }

        long resultTime;
        switch (timeTypeDest) {
            case LT:
                resultTime = utcTime + ltOffset;
                break;
            case MST:
                resultTime = utcTime + mstOffset;
                break;
            case UTC:
            default:
                resultTime = utcTime;
        }

        return resultTime;
    }

    /**
     * Converts the specified time to the target time zone.
     * @param millis The time in ms since the epoch.
     * @param timeTypeSource The source time zone.
     * @param timeTypeDest The destination time zone.
     * @return millis+offset(timeTypeDest)-offset(timeTypeSource) in ms since the epoch.<br> 
     * If timeTypeSource or timeTypeDest invalid, returns Long.MIN_VALUE.
     */
    public long convertTime(
            long millis,
            String timeTypeSource,
            String timeTypeDest) {
        // "LTdateUTCtime" keeps the UTC time of day but uses the calendar date in LT. For example,
        // 23:30 UTC with LT at +2 h gives the next day's date at 23:30. The source type is ignored
        // in this case. Days are taken as exactly 86400000 ms.
        if(!"LTdateUTCtime".equals(timeTypeDest))
            return convertTime(millis, parseTimeType(timeTypeSource), parseTimeType(timeTypeDest));
        else {
            long utcHour = millis%86400000;
            long lttime = convertTime(millis, "UTC", "LT");
            long result = lttime-lttime%86400000+utcHour;
            return result;
        }
    }

    /**
     * Converts the given date from one time zone to another.
     * @param date The date in the first UTC.  If null, returns null.
     * @param timeTypeSource The source time zone.
     * @param timeTypeDest The destination time zone.
     * @return oldDate.getTime()+offset(timeTypeDest)-offset(timeTypeSource) in ms since the epoch.
     * @throws IllegalStateException if timeTypeSource or timeTypeDest invalid.
     */
    public Date convertTime(
            Date date,
            String timeTypeSource,
            String timeTypeDest) {
        if (date == null) {
            return null;
        }
        long x = convertTime(date.getTime(),
                        timeTypeSource,
                        timeTypeDest);
        // Long.MIN_VALUE is the marker for an invalid time type, returned by the long overload.
        if (x == Long.MIN_VALUE) {
            throw new IllegalStateException("Date cannot be converted");
        }
        return new Date(x);
    }

    /**
     * Converts the given time from one time zone to another.
     * @param year The year component in <i>timeTypeSource</i>.
     * @param month The month component in <i>timeTypeSource</i>; 1=January, 2=February, etc.
     * @param day The day component in <i>timeTypeSource</i>.
     * @param hour The hour component in <i>timeTypeSource</i>; range [0,23].
     * @param minute The minute component in <i>timeTypeSource</i>; range [0,59].
     * @param second The second component in <i>timeTypeSource</i>; range [0,59].
     * @param timeTypeSource The source time zone.
     * @param timeTypeDest The destination time zone.
     * @return The converted time, or Long.MIN_VALUE if timeTypeSource or timeTypeDest invalid.
     */
    public long convertTime(
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second,
            String timeTypeSource,
            String timeTypeDest) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.set(year, month-1, day, hour, minute, second);
        
        long time = calendar.getTime().getTime();
        
        // Note: *month* starts at 0
        return convertTime(time , parseTimeType(timeTypeSource), parseTimeType(timeTypeDest));
    }

    /**
     * Converts the given time from one time zone to another.
     * @param year The year component in timeTypeSource
     * @param month The month component in timeTypeSource; 1=January, 2=February, etc.
     * @param day The day component in timeTypeSource
     * @param hour The hour component in timeTypeSource; range [0,23]
     * @param minute The minute component in timeTypeSource; range [0,59]
     * @param second The second component in timeTypeSource; range [0,59]
     * @param timeTypeSource The source time zone. Must be in the range 0 .. 2.
     * @param timeTypeDest The destination time zone. Must be in the range 0..2.
     * @return The converted time, or Long.MIN_VALUE if timeTypeSource or timeTypeDest invalid.
     */
    public long convertTime(
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second,
            int timeTypeSource,
            int timeTypeDest) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.set(year, month-1, day, hour, minute, second);

        long time = calendar.getTime().getTime();
        
        // Note: *month* starts at 0
        return convertTime(time , timeTypeSource, timeTypeDest);
    }

    /**
     * Converts the given UTC time components to milliseconds since the epoch.
     * @param year The year component in UTC
     * @param month The month component in UTC; 1=January, 2=February, etc.
     * @param day The day component in UTC
     * @param hour The hour component in UTC; range [0,23]
     * @param minute The minute component in UTC; range [0,59]
     * @param second The second component in UTC; range [0,59]
     */
    public long convertTime(
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second) {
        // clear() resets the milliseconds and other fields to zero, so the result is a whole
        // second.
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.set(year, month-1, day, hour, minute, second);
        return calendar.getTime().getTime();
    }

    /**
     * Formats the specified time using the default format.
     * @param millis The time to format (<i>timeType1</i>)
     * @param timeType1 The source time zone.
     * @param timeType2 The destination time zone.
     */
    public String format(
            long millis,
            int timeType1,
            int timeType2) {
        //Default format
        return format(millis, DEFAULT_FORMAT_STRING, timeType1, timeType2);
    }

    /**
     * Formats the specified time.  
     * @param millis The time to format (<i>timeType1</i>)
     * @param format The date-formatting format (see {@link SimpleDateFormat}).  
     * If null, then this function returns format().
     * @param timeType1 The source time zone.
     * @param timeType2 The destination time zone.
     */
    public String format(
            long millis,
            String format,
            int timeType1,
            int timeType2) {
        // Returns null rather than Long.MIN_VALUE for an out-of-range type. A null format falls
        // back to the default format.
        if (timeType1 < TIME_TYPE_MIN
                || timeType1 > TIME_TYPE_MAX) {
            return null;
        }

        if (timeType2 < TIME_TYPE_MIN
                || timeType2 > TIME_TYPE_MAX) {
            return null;
        }

        long convertedMillis = convertTime(millis, timeType1, timeType2);
        return format(convertedMillis, format);
    }

    public String format(
            long millis,
            String format,
            String timeTypeSource,
            String timeTypeDest) {
        int type1 = parseTimeType(timeTypeSource);
        int type2 = parseTimeType(timeTypeDest);
        return format(millis, format, type1, type2);
    }
    
    public String format(
                 long millis,
                 String timeTypeSource,
                 String timeTypeDest) {
        return format(millis, DEFAULT_FORMAT_STRING, timeTypeSource, timeTypeDest);
    }

    /**
     * Pads a fraction of one or two digits to three, so that "SSS" reads ".5" as 500 ms and not 5
     * ms. Only lengths 21 and 22 are treated, which match the default pattern with a shortened
     * fraction.
     */
    static String normalizeDate(String date) {
        int len = date.length();

        if(len == 21) return date + "00";
        if(len == 22) return date + "0";

        return date;
    }

    /**
     * Returns Long.MIN_VALUE for null or unparsable input. The default format is lenient, so
     * out-of-range fields roll over instead of failing.
     */
    public long parse(String date) {
        if (date == null)
        	return Long.MIN_VALUE;

        Date time = null;
        synchronized (monitor) {
            try {
                time = DEFAULT_FORMAT.parse(normalizeDate(date));
            } catch (Exception e) {
                return Long.MIN_VALUE;
            }
        }

        return time.getTime();
    }

    public long parse(String date, String format) {
        if (date == null)
            return Long.MIN_VALUE;

        if (format == null)
            return parse(date);

        Date time = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(UTC_TIMEZONE);
        try {
            // normalizeDate is applied even with a custom format, so any 21- or 22-character input
            // gets zeros appended.
            time = dateFormat.parse(normalizeDate(date));
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }

        return time.getTime();
    }

    /**
     * Non-lenient, and the whole string must be consumed, so trailing text fails. Input is not
     * padded here. A null format falls back to the lenient parse and returns Long.MIN_VALUE on
     * failure instead of throwing.
     */
    public long parseStrict(String timeString, String format) throws ParseException {
        if (timeString == null)
            throw new ParseException("Unable to parse null time string", 0);

        if (format == null)
            return parse(timeString);

        Date time = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(UTC_TIMEZONE);
        dateFormat.setLenient(false);

        ParsePosition parsePosition = new ParsePosition(0);
        time = dateFormat.parse(timeString, parsePosition);

        // getErrorIndex is -1 when parsing stopped early without a field error.
        if (time == null || parsePosition.getIndex() != timeString.length())
            throw new ParseException(String.format("Unable to completely parse time '%s'", timeString), parsePosition.getErrorIndex());

        return time.getTime();
    }
    
    public long parseStrict(String timeString) throws ParseException {
        return parseStrict(timeString, DEFAULT_FORMAT_STRING);
    }

    /**
     * The date string is read as UTC and then shifted from timeType1 to timeType2.
     */
    public long parse(String date,  
                String format, int timeType1, int timeType2) {
        if (timeType1 < TIME_TYPE_MIN
                || timeType1 > TIME_TYPE_MAX) {
            return Long.MIN_VALUE;
        }

        if (timeType2 < TIME_TYPE_MIN
                || timeType2 > TIME_TYPE_MAX) {
            return Long.MIN_VALUE;
        }

        long millis = parse(date, format);
        if (millis == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }

        return convertTime(millis, timeType1, timeType2);
    }

    /**
     * A null type means UTC, and an unknown name gives -1, which the range checks in the callers
     * reject. Matching is case-sensitive.
     */
    public static int parseTimeType(String type) {
        int intType = -1;
        if (type == null) {
            return TIME_TYPE_MIN;
        }
        for (int i = 0; i < timeTypes.length; i++) {
            if (timeTypes[i].equals(type)) {
                intType = i;
                break;
            }
        }
        return intType;
    }

    /**
     * Parses the specified date string and converts the result
     * between the given time zones.
     * @param date The date string to parse.
     * @param format The date-parsing format (see {@link SimpleDateFormat}).
     * @param timeTypeSource The time zone in which the date string is given.
     * @param timeTypeDest The time zone of the result.
     * @return The converted time in milliseconds, or Long.MIN_VALUE on failure.
     */
    public long parse(String date, String format, String timeTypeSource, String timeTypeDest) {
        int type1 = parseTimeType(timeTypeSource);
        int type2 = parseTimeType(timeTypeDest);

        return parse(date, format, type1, type2);
    }

    /**
     * Extracts the seconds component from the date.
     * @param millis of epoch time, in UTC.
     * @return The seconds component, in the range 0 to 59.
     */
    public int getSecond(long millis) {
        // All component getters read the fields in UTC, whatever this instance's zone is.
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(millis));
        return calendar.get(Calendar.SECOND);
    }

    /**
     * Extracts the minutes component from the date.
     * @param millis of epoch time, in UTC.
     * @return The minutes component, in the range 0 to 59.
     */
    public int getMinute(long millis) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(millis));
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Extracts the hours component from the date.
     * @param millis of epoch time, in UTC.
     * @return the hours component, in the range 0 to 23.
     */
    public int getHour(long millis) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(millis));
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Extracts the day component from the date.
     * @param millis of epoch time, in UTC.
     * @return the day component, in the range 1 to 31.
     */
    public int getDay(long millis) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(millis));
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Extracts the day of year component from the date.
     * @param millis of epoch time, in UTC.
     * @return the day of year component.
     */
    public int getDayOfYear(long millis) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(millis));
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Extracts the month component from the date.
     * @param millis of epoch time, in UTC.
     * @return the month component, in the range 1 to 12.
     */
    public int getMonth(long millis) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(millis));
        // Calendar months are 0-based, so 1 is added to return 1 to 12.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Extracts the year component from the date.
     * @param millis of epoch time, in UTC.
     * @return the year component
     */
    public int getYear(long millis) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(millis));
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Extracts the second component from the date.
     * @param d date
     * @return the second component, in the range 0 to 59.
     */
    public int getSecond(Date d) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        // A null date throws NullPointerException.
        calendar.setTime(d);
        return calendar.get(Calendar.SECOND);
    }

    /**
     * Extracts the minute component from the date.
     * @param d The date
     * @return the minutes component, in the range 0 to 59.
     */
    public int getMinute(Date d) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(d);
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Extracts the hours component from the date.
     * @param d The date
     * @return the hours component, in the range 0 to 23.
     */
    public int getHour(Date d) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(d);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Extracts the day component from the date.
     * @param d The date
     * @return the day component, in the range 1 to 31.
     */
    public int getDay(Date d) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(d);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Extracts the month component from the date.
     * @param d The date
     * @return the month component, in the range 1 to 12.
     */
    public int getMonth(Date d) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(d);
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Extracts the year component from the date.
     * @param d The date
     * @return the year component
     */
    public int getYear(Date d) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(d);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Extracts the day of year component from the date.
     * @param d The date
     * @return the day of year component.
     */
    public int getDayOfYear(Date d) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(d);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    public String toString() {
        return "(JTime LT offset " + ltOffset + ", MST offset " + mstOffset + " ms)";
    }

    /**
     * Calculate the days of a month by given a time
     * @param d time
     * @return the days of a month
     */
    public int getDaysOfMonth(Date d)
    {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(d);
        // Number of days in that UTC month, for example 29 for February 2024.
        return calendar.getActualMaximum(Calendar.DATE);
    }

    /**
     * Calculate the days of a month by given a time
     * <p>The parameters date is epoch times.
     * @param date time
     * @return the days of a month
     */
    public int getDaysOfMonth(long date) {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(date));
        return calendar.getActualMaximum(Calendar.DATE);
    }

    /**
     * Calculate the days of the specific previously month by given a time
     * <p>The parameters date is epoch times.
     * @param date time
     * @param monthOffset the previous month offset. 0:current, -1:last month, ...
     * @return the days of the previously month
     */
    public int getDaysOfPreviouslyMonth(long date, int monthOffset)
    {
        Calendar calendar = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
        calendar.clear();
        calendar.setTime(new Date(date));
        // add() clamps the day to the target month, so 31 March minus one month lands on 29
        // February or 28 February.
        calendar.add(Calendar.MONTH, monthOffset);
        return calendar.getActualMaximum(Calendar.DATE);
    }

    /**
     * Retrieves the offset of given time type.
     * @param timeType Time type:"UTC", "LT" or "MST".
     * @return The offset in milliseconds for the given time type.
     * @throws XException with message "Invalid time type null." if timeType is null
     *  and with message "Unknown time type ...." if timeType is unknown.
     */
    public static long getOffset(String timeType) throws XException {

        if(timeType==null) throw new XException("Invalid time type null.");

        long offset = 0;

        JTime jtime = JTime.getDefault();
        if("UTC".equals(timeType))
        {
            offset = 0;
        }
        else if("LT".equals(timeType))
        {
            offset = jtime.ltOffset;
        }
        else if("MST".equals(timeType))
        {
            offset = jtime.mstOffset;
        }
        else throw new XException("Unknown time type "+timeType+".");

        return offset;
    }

    /**
     * Retrieves the offset of given time type difference (time type2
     * compared to time type 1).
     * @param timeType1 Time type:"UTC", "LT" or "MST".
     * @param timeType2 Time type:"UTC", "LT" or "MST".
     * @return The difference of the offsets from getOffset for the
     * given time types (time type2 compared to time type 1).
     * Time type2 = old time type1 plus return value.
     *@throws XException with message "Invalid time type null." if any timetype
     *  is null and with message "Unknown time type x." if any timetype is unknown.
     * */
    public static long getRelativeOffset(String timeType1,String timeType2) throws XException
    {
        long offset1 = getOffset(timeType1);
        long offset2 = getOffset(timeType2);

        return offset2-offset1;
    }

    /**
     * Converts a date to its value in Matlab date num
     * @param date to convert
     * @return numeric Matlab date
     */
    public static double getMatlabDateNum(Date date) {
        if (date == null) return Double.NaN;
        return getMatlabDateNum(date.getTime());
    }

    /**
     * Converts a date encoded in milliseconds
     * since the epoch to the numeric value of the date as interpreted
     * by Matlab, i.e. days after January 1, year 0
     * @param time
     * @return numeric value of date as interpreted by Matlab
     */
    public static double getMatlabDateNum(long time) {
        // There are 8.64e7 ms per day, and 719529 is the Matlab day number of the epoch. For
        // example, time 0 gives 719529.0 and 12:00 UTC that day gives 719529.5.
        return time / 8.64e7d + 719529.0d;
    }

    /**
     * Converts numeric Matlab date to milliseconds since epoch
     * @param d Matlab-interpreted date
     * @return milliseconds since epoch
     */
    public static long getTimeFromMatlabDateNum(double d) {
        // Inverse of getMatlabDateNum. The cast truncates toward zero, so sub-millisecond
        // fractions are dropped.
        return (long) ((d - 719529) * 86400000L);
    }

    /**
     * Converts numeric Matlab date to a Date object
     * @param d
     * @return Date object converted from the numeric Matlab date
     */
    public static Date getDateFromMatlabDateNum(double d) {
        long time =  getTimeFromMatlabDateNum(d);
        return new Date(time);
    }

}
