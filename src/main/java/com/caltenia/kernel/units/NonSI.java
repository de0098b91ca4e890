package com.caltenia.kernel.units;

/**
 * Units outside the International System of Units, built from the {@link SI} units.
 */
public final class NonSI {

    /**
     * This class can be neither instantiated nor extended.
     */
    private NonSI() {
    }

    /**
     * The minute  =  SECOND * 60 (alternate).
     */
    public static final Unit MINUTE = SI.SECOND.multiply(60).alternate("min");

    /**
     * The hour  =  SECOND * 3600 (alternate).
     */
    public static final Unit HOUR = SI.SECOND.multiply(3600).alternate("h");

    /**
     * The day  =  SECOND * 86400 (alternate).
     */
    public static final Unit DAY = SI.SECOND.multiply(86400).alternate("day");

    /**
     * The degree Celsius  =  KELVIN (alternate) (offset 273.15).
     */
    public static final Unit DEG_C = SI.CELSIUS.alternate("deg C");

    /**
     * The degree Celsius  =  KELVIN (alternate) (offset 273.15).
     */
    public static final Unit DEG_C_ = SI.CELSIUS.alternate("deg. C");

    /**
     * The degree Fahrenheit  =  KELVIN * 5/9 (alternate) (offset 459.67).
     */
    public static final Unit FAHRENHEIT = SI.KELVIN.multiply(5.0 / 9.0).add(459.67).alternate("degF");

    /**
     * The foot  =  METER * 0.3048 (alternate).
     */
    public static final Unit FOOT = SI.METER.multiply(0.3048).alternate("ft");

    /**
     * The international mile  =  METER * 1609.344 (alternate).
     */
    public static final Unit MILE = SI.METER.multiply(1609.344).alternate("mi");

    /**
     * The nautical mile  =  METER * 1852 (alternate).
     */
    public static final Unit NAUTICAL_MILE = SI.METER.multiply(1852).alternate("NM");

    /**
     * The knot  =  NAUTICAL_MILE / HOUR (alternate).
     */
    public static final Unit KNOT = SI.METER.divide(SI.SECOND).multiply(1852.0 / 3600.0).alternate("kt");

    /**
     * The knot  =  NAUTICAL_MILE / HOUR (alternate).
     */
    public static final Unit KNOT_ = KNOT.alternate("knots");

    /**
     * The mile per hour  =  MILE / HOUR (alternate).
     */
    public static final Unit MILES_PER_HOUR = SI.METER.divide(SI.SECOND).multiply(1609.344 / 3600.0).alternate("mph");

    /**
     * The bar  =  PASCAL * 100000 (alternate).
     */
    public static final Unit BAR = SI.PASCAL.multiply(1E5).alternate("bar");

    /**
     * The percent  =  ONE * 0.01 (alternate).
     */
    public static final Unit PERCENT = SI.ONE.multiply(0.01).alternate("%");

    /**
     * The degree of angle  =  RADIAN * PI/180 (alternate).
     */
    public static final Unit DEGREE_ANGLE = SI.RADIAN.multiply(Math.PI / 180).alternate("deg");

    /**
     * Calling this forces the class, and so all units above, to be initialized.
     */
    public static synchronized void initializeClass() {
    }
}
