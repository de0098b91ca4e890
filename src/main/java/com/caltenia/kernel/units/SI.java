package com.caltenia.kernel.units;

/**
 * International System of Units (Système International d'Unités) units.
 * <p> This SI physics units class holds the SI base {@linkplain Unit units}
 *     and the units derived from them.</p>
 */
public final class SI {

    /**
     * This class can be neither instantiated nor extended.
     */
    private SI() {
    }

    ////////////////////
    // --- BASES --- //
    ////////////////////
    /**
     * The dimensionless unit.
     */
    public static final Unit ONE = new Unit("",
            new Dimension(), new Identity());

    /**
     * The SI base unit for electric current.
     */
    public static final Unit AMPERE = new Unit("A",
            new Dimension(1, 0), new Identity());

    /**
     * The SI base unit for luminous intensity.
     */
    public static final Unit CANDELA = new Unit("cd",
            new Dimension(1, 1), new Identity());

    /**
     * The SI base unit for temperature.
     */
    public static final Unit KELVIN = new Unit("K",
            new Dimension(1, 2), new Identity());

    /**
     * The SI base unit for mass(not "gram").
     */
    public static final Unit KILOGRAM = new Unit("kg",
            new Dimension(1, 3), new Identity());

    /**
     * The SI base unit for length.
     */
    public static final Unit METER = new Unit("m",
            new Dimension(1, 4), new Identity());

    /**
     * The SI base unit for amount of substance.
     */
    public static final Unit MOLE = new Unit("mol",
            new Dimension(1, 5), new Identity());

    /**
     * The SI base unit for time.
     */
    public static final Unit SECOND = new Unit("s",
            new Dimension(1, 6), new Identity());

    /////////////////////////////
    // --- SI OTHER UNITS --- //
    /////////////////////////////
    /**
     * The gram  =  Kilogram *  0.001 (alternate).
     */
    public static final Unit GRAM = KILOGRAM.multiply(0.001).
            alternate("g");

    /**
     * The radian  =  ONE (alternate).
     */
    public static final Unit RADIAN = ONE.alternate("rad");

    /**
     * The steradian  =  ONE (alternate).
     */
    public static final Unit STERADIAN = ONE.alternate("sr");

    /**
     * The bit  =  ONE (alternate).
     */
    public static final Unit BIT = ONE.alternate("bit");

    /**
     * The Hertz  =  ONE / SECOND (alternate)
     */
    public static final Unit HERTZ = ONE.divide(SECOND).
            alternate("Hz");

    /**
     * The Newton  =  (METER * KILOGRAM) / (SECOND^2) (alternate)
     */
    public static final Unit NEWTON = METER.multiply(KILOGRAM).
            divide(SECOND.pow(2)).alternate("N");

    /**
     * The Pascal  =  NEWTON / (METER^2) (alternate)
     */
    public static final Unit PASCAL = NEWTON.divide(METER.pow(2)).
            alternate("Pa");

    /**
     * The Joule  =  NEWTON * METER (alternate)
     */
    public static final Unit JOULE = NEWTON.multiply(METER).
            alternate("J");

    /**
     * The Watt  =  JOULE / SECOND (alternate)
     */
    public static final Unit WATT = JOULE.divide(SECOND).
            alternate("W");

    /**
     * The Coulomb  =  SECOND * AMPERE (alternate)
     */
    public static final Unit COULOMB = SECOND.multiply(AMPERE).
            alternate("C");

    /**
     * The Volt  =  WATT / AMPERE (alternate)
     */
    public static final Unit VOLT = WATT.divide(AMPERE).
            alternate("V");

    /**
     * The Farad  =  COULOMB / VOLT (alternate)
     */
    public static final Unit FARAD = COULOMB.divide(VOLT).
            alternate("F");

    /**
     * The Ohm  =  VOLT / AMPERE (alternate)
     */
    public static final Unit OHM = VOLT.divide(AMPERE).
            alternate("\u03A9"); // Greek capital letter omega.

    /**
     * The Siemens  =  AMPERE / VOLT (alternate)
     */
    public static final Unit SIEMENS = AMPERE.divide(VOLT).
            alternate("S");

    /**
     * The Weber  =  VOLT * SECOND (alternate)
     */
    public static final Unit WEBER = VOLT.multiply(SECOND).
            alternate("Wb");

    /**
     * The Tesla  =  WEBER / (METER^2) (alternate)
     */
    public static final Unit TESLA = WEBER.divide(METER.pow(2)).
            alternate("T");

    /**
     * The Henry  =  WEBER / AMPERE (alternate)
     */
    public static final Unit HENRY = WEBER.divide(AMPERE).
            alternate("H");

    /**
     * The degree Celsius  =  KELVIN (alternate) (offset 273.15).
     */
    public static final Unit CELSIUS = KELVIN.add(273.15).
            alternate("°C");

    /**
     * The degree Celsius  =  KELVIN (alternate) (offset 273.15).
     */
    public static final Unit CELSIUS_ = KELVIN.add(273.15).
            alternate("Cel");

    /**
     * The degree Celsius  =  KELVIN (alternate) (offset 273.15).
     */
    public static final Unit CELSIUS__ = KELVIN.add(273.15).
            alternate("degC");

    /**
     * The Lumen  =  CANDELA * STERADIAN (alternate)
     */
    public static final Unit LUMEN = CANDELA.multiply(STERADIAN).
            alternate("lm");

    /**
     * The Lux  =  LUMEN / (METER^2) (alternate)
     */
    public static final Unit LUX = LUMEN.divide(METER.pow(2)).
            alternate("lx");

    /**
     * The Becquerel  =  ONE / SECOND (alternate)
     */
    public static final Unit BECQUEREL = ONE.divide(SECOND).
            alternate("Bq");

    /**
     * The Gray  =  JOULE / KILOGRAM (alternate)
     */
    public static final Unit GRAY = JOULE.divide(KILOGRAM).
            alternate("Gy");

    /**
     * The Sievert  =  JOULE / KILOGRAM (alternate)
     */
    public static final Unit SIEVERT = JOULE.divide(KILOGRAM).
            alternate("Sv");

    /**
     * The Katal  =  MOLE / SECOND (alternate)
     */
    public static final Unit KATAL = MOLE.divide(SECOND).
            alternate("kat");

    /**
     * Calling this forces the class, and so all units above, to be initialized.
     */
    public static synchronized void initializeClass() {
    }
}
