/*
 * Converts strings into values of a requested class, boxing primitive classes first so that int
 * and Integer are handled alike. Null or empty input gives null, and so does an unsupported target
 * class. The three-argument parse handles date types using a pattern.
 */
package com.caltenia.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class BasicTypeParser {
    
    private BasicTypeParser() {
    }
    
    private static Class<?> objectType(Class<?> type) {
        if (type.isPrimitive()) {
            if (type == int.class)
                return Integer.class;
            if (type == long.class)
                return Long.class;
            if (type == float.class)
                return Float.class;
            if (type == double.class)
                return Double.class;
            if (type == byte.class)
                return Byte.class;
            if (type == short.class)
                return Short.class;
            if (type == boolean.class)
                return Boolean.class;
            if (type == char.class)
                return Character.class;
        }
        return type;
    }
    
    /**
     * Only exact lowercase "true" or "false" are accepted; "TRUE" throws ParseException at offset
     * 0.
     */
    private static Boolean parseBoolean(String value) throws ParseException {
        if ("true".equals(value)) {
            return Boolean.TRUE;
        } else if ("false".equals(value)) {
            return Boolean.FALSE;
        }
        throw new ParseException(value, 0);
    }
    
    public static Object parse(Class<?> type, String value) throws ParseException {
        if (value == null || "".equals(value))
            return null;
        Class<?> typ = objectType(type);
        if (typ == Integer.class) {
            // Numeric parsing throws the unchecked NumberFormatException, not ParseException, for
            // text such as "12a".
            return Integer.valueOf(value);
        } else if (typ == Double.class) {
            return Double.valueOf(value);
        } else if (typ == Byte.class) {
            return Byte.valueOf(value);
        } else if (typ == Float.class) {
            return Float.valueOf(value);
        } else if (typ == Long.class) {
            return Long.valueOf(value);
        } else if (typ == Short.class) {
            return Short.valueOf(value);
        } else if (typ == BigDecimal.class) {
            return new BigDecimal(value);
        } else if (typ == BigInteger.class) {
            return new BigInteger(value);
        } else if (typ == Boolean.class) {
            return parseBoolean(value);
        } else if (typ == Character.class) {
            // Only the first character is kept, so "xyz" gives 'x'.
            return Character.valueOf(value.charAt(0));
        } else if (typ == String.class) {
            return value;
        } else {
            return null;
        }
    }
    
    public static Object parse(Class<?> type, String value, String datePattern) throws ParseException {
        if (value == null || "".equals(value))
            return null;
        Class<?> typ = objectType(type);
        // The English locale fixes month and day names regardless of the platform locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.ENGLISH);
        // Parsing happens before the type check, so bad text throws ParseException even when the
        // target class is unsupported.
        Date date = dateFormat.parse(value);
        if (typ == Date.class) {
            return date;
        } else if (typ == Calendar.class) {
            // The calendar uses the JVM's default time zone and locale.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            return calendar;
        } else if (typ == DateFormat.class) {
            // Returns the formatter built from datePattern itself, not the parsed date.
            return dateFormat;
        } else {
            return null;
        }
    }
    
}
