/*
 * Checks unit parsing and conversion: compound unit strings, prefixes and powers, offset
 * temperature scales, non-SI units, failures for incompatible or unknown units, and measured
 * values that carry their unit.
 */
package com.caltenia.kernel.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltenia.ims.data.Length;
import com.caltenia.ims.data.Visibility;

import java.text.ParseException;

import org.junit.BeforeClass;
import org.junit.Test;

public class UnitTest {

    @BeforeClass
    public static void units() {
        // Both unit tables are set up once before any test, so Unit.getUnit can resolve their
        // symbols.
        SI.initializeClass();
        NonSI.initializeClass();
    }

    @Test
    public void parseAndConvert() throws Exception {
        Unit speed = Unit.getUnit("m s-1");
        // Space-separated factors parse into a product printed with '*'.
        assertEquals("m*s-1", speed.toString());
        assertTrue(speed.isCompatible(Unit.getUnit("km h-1")));
        // 10 km/h = 10000 m / 3600 s = 10 / 3.6 m/s.
        assertEquals(10.0 / 3.6, Unit.convert(10.0, "km h-1", "m s-1"), 1e-12);
        assertEquals(1013.25, Unit.convert(101325.0, "Pa", "hPa"), 1e-9);
        assertEquals(1.0, Unit.convert(1000.0, "g", "kg"), 1e-12);
        // The prefix applies before the power: 1 m2 = (10 dm)^2 = 100 dm2.
        assertEquals(100.0, Unit.convert(1.0, "m2", "dm2"), 1e-9);
        // Each element is converted; index 1 is 120 min, which is 2 h.
        assertEquals(2.0, Unit.convertList(new double[] { 60.0, 120.0 }, "min", "h")[1], 1e-9);
    }

    @Test
    public void nonSIUnits() throws Exception {
        // Both spellings of the Celsius unit parse alike: 293.15 K - 273.15 = 20.
        assertEquals(20.0, Unit.convert(293.15, "K", "deg C"), 1e-9);
        assertEquals(20.0, Unit.convert(293.15, "K", "deg. C"), 1e-9);
        // Offset scales: 100 × 9/5 + 32 = 212.
        assertEquals(212.0, Unit.convert(100.0, "degC", "degF"), 1e-9);
        assertEquals(1.852, Unit.convert(1.0, "kt", "km h-1"), 1e-12);
        // One foot is 0.3048 m, so 304.8 m is 1000 ft.
        assertEquals(1000.0, Unit.convert(304.8, "m", "ft"), 1e-9);
        assertEquals(1.609344, Unit.convert(1.0, "mi", "km"), 1e-12);
        assertEquals(7200.0, Unit.convert(2.0, "h", "s"), 1e-9);
    }

    @Test
    public void incompatibleAndUnknownUnitsFail() throws Exception {
        try {
            Unit.convert(1.0, "m", "s");
            fail();
        } catch (ConversionException e) {
            assertTrue(e.getMessage().contains("not compatible"));
        }
        // convertWithNaN returns NaN where convert would throw.
        assertTrue(Double.isNaN(Unit.convertWithNaN(1.0, "kg", "m")));
        try {
            Unit.getUnit("furlong");
            fail();
        } catch (ParseException e) {
            // no such unit
        }
        try {
            Unit.convert(Double.NaN, "m", "km");
            fail();
        } catch (ConversionException e) {
            // NaN is refused
        }
    }

    @Test
    public void measuredValuesInOtherUnits() {
        // getValueInUnit converts without changing the stored value: 1500 m is 1.5 km.
        Length length = new Length(1500.0, "m");
        assertEquals(1.5, length.getValueInUnit("km"), 1e-12);
        assertEquals("m", length.getStandardUnit());
        Visibility visibility = new Visibility(2.0, "mi");
        // toStandardUnit rewrites both the value and the unit: 2 mi × 1609.344 = 3218.688 m.
        visibility.toStandardUnit();
        assertEquals(3218.688, visibility.value, 1e-9);
        assertEquals("m", visibility.getUnit());
        try {
            new Length(1.0, "s").getValueInUnit(null);
            fail();
        } catch (ConversionException e) {
            // seconds are no length
        }
        try {
            new Length(1.0, "lightyear").getValueInUnit("m");
            fail();
        } catch (ConversionException e) {
            // An unparsable source unit comes back as a ConversionException that carries the
            // underlying cause.
            assertFalse(e.getCause() == null);
        }
    }
}
