package com.caltenia.ims.data;

import com.caltenia.i18n.I18n;
import com.caltenia.kernel.units.ConversionException;
import com.caltenia.kernel.units.NonSI;
import com.caltenia.kernel.units.SI;
import com.caltenia.kernel.units.Unit;
import com.caltenia.xplatform.Normalizable;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Base class for all data elements consisting of a single double.
 */
public abstract class DoubleElement extends Element
	implements Normalizable, Measureable,
	        Comparable<DoubleElement>, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Initialize SI units.
	 */
	static {
		// Runs once when the class loads, so SI and NonSI are initialized before any instance
		// calls Unit.convert.
		SI.initializeClass();
		NonSI.initializeClass();
	}

	/**
	 * Constructor that leaves the element unset.
	 */
	public DoubleElement() {
		this(null, null);
	}

	/**
	 * Constructor that sets the element to a particular value = unit.
	 */
	public DoubleElement(Double value, String unit) {
		this.value = value;
		this.unit = unit;
		try {
			// getField sees only public fields, inherited ones included. For a static field such
			// as Length.standardUnit, the instance passed to get is ignored.
			Field stdUnitField = this.getClass().getField("standardUnit");
			stdUnit = (String) stdUnitField.get(this);
		} catch (Exception e) {
			// subclass without a standardUnit field: stdUnit stays null
		}
	}

	/**
	 * Return the current units of this Double Element. If the units is not set,
	 * the standard unit for this Element type is returned.
	 */
	public String getUnit() {
		if (unit == null) {
			return stdUnit;
		}
		return unit;
	}

	/**
	 * Get the standard unit for this Double Element.
	 */
	public String getStandardUnit() {
		return stdUnit;
	}

	/**
	 * Translate a Double Element value from current units to the given Unit. It
	 * does NOT set the resulting unit and value in the Element.
	 */
	public Double getValueInUnit(String toUnit) throws ConversionException {
		String u1, u2;
		u1 = toUnit;
		if (value == null) {
			return null;
		}
		if (Double.isNaN(value)) {
			return Double.NaN;
		}
		// A null unit on either side means the standard unit, so toUnit(null) converts to the
		// standard unit.
		u2 = (this.unit == null ? stdUnit : this.unit);
		u1 = (toUnit == null ? stdUnit : toUnit);

		Double result = null;
		// Equal unit strings skip Unit.convert entirely, so no unit is parsed. For example, 5.0
		// "m" asked in "m" returns 5.0 unchanged.
		if (u2.equals(u1)) { // Simple case, no conversion needed
			result = value;
		} else {
			try {
				result = Unit.convert(value, u2, u1);
			} catch (ParseException e) {
				// The ParseException is kept as the cause, so callers need to handle only
				// ConversionException.
				ConversionException ex = new ConversionException("Unit cannot be parsed");
				ex.initCause(e);
				throw ex;
			}
		}
		return result;
	}

	public Double getValueInStandardUnit() throws ConversionException {
		return getValueInUnit(null);
	}

	/**
	 * Set a Double Element to a given Value = Unit.
	 */
	public void set(Double value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	/*
	 * Set the element to the given value. Since no unit is given, it is assumed
	 * to be in the standard unit for this Element type.
	 */
	public void set(Double value) {
		set(value, null);
	}

	@Override
	public Object get() {
		return value;
	}

	@Override
	public boolean set(Object value) {
		try {
			Class cls = this.getClass();
			// Goes through the public "value" field and its type's String constructor. For
			// example, "12.5" becomes Double 12.5. On any exception, such as a non-numeric text,
			// false is returned and value keeps its old content.
			Field f = cls.getField("value");
			Class fieldType = f.getType();
			Constructor fieldCon = fieldType.getConstructor(String.class);
			Object fieldTypeObj;
			if (value != null) {
				fieldTypeObj = fieldCon.newInstance(value.toString());
			} else {
				fieldTypeObj = null;
			}
			f.set(this, fieldTypeObj);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean setParameter(String name, Object value) {
		try {
			Class cls = this.getClass();
			// Only public fields whose type has a String constructor can be set. Writing a static
			// final field fails and returns false.
			Field f = cls.getField(name);
			Class fieldType = f.getType();
			Constructor fieldCon = fieldType.getConstructor(String.class);
			Object fieldTypeObj;
			if (value != null) {
				fieldTypeObj = fieldCon.newInstance(value.toString());
			} else {
				fieldTypeObj = null;
			}
			f.set(this, fieldTypeObj);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Change the value of the Element to the given unit. If an exception
	 * occurs when translating it is just left as-is (old value, old unit).
	 */
	public void toUnit(String unit) throws ConversionException {
		if (unit != null) {
			// The standard unit is stored as null, so the element reads as unset-unit, just as
			// after set(value).
			if (unit.equals(stdUnit)) {
				unit = null;
			}
		}
		// The value is converted using the old unit before the unit is overwritten. If
		// getValueInUnit throws, neither field changes.
		value = getValueInUnit(unit);
		this.unit = unit;
	}

	/**
	 * Convert this element's value to the standard unit of this Element type.
	 * If an exception occurs when translating it is just left as-is (old
	 * value, old unit).
	 */
	public void toStandardUnit() throws ConversionException {
		toUnit(null);
	}

	/**
	 * Convert to the standard unit when the tag is null or is the
	 * DataDBConverter class.
	 */
	public void normalize(Object tag) throws Exception {
		// The tag is matched by class name, so that class needs no import here.
		if (tag == null || (tag instanceof Class && ((Class) tag).getName().equals("com.caltenia.ims.data.util.DataDBConverter"))) {
			toStandardUnit();
		}
	}

	/**
	 * A user-readable representation: the formatted value (or "///" if it is
	 * unset or NaN) followed by the translated unit.
	 */
	public String toUserString() {
		StringBuilder sb = new StringBuilder();
		// The DecimalFormat is shared by all instances and is not thread-safe, so use is
		// serialized. "0.0#####" prints 3 as "3.0" and 1.23456789 as "1.234568".
		synchronized (format) {
			sb.append((value == null || value.isNaN() ? "///" : format.format(value)));
		}
		sb.append(" ").append(unit == null || unit.length() == 0 ? I18n.tr(stdUnit) : I18n.tr(unit));
		return sb.toString();
	}

	/**
	 * Test is the element is equal to another element. The test will be run
	 * raw: - that have different units are NOT equal - elements of different
	 * classes are not equal
	 */
	@Override
	public boolean equals(Object x) {
		// same reference
		if (x == this) {
			return true;
		}
		// test of null
		if (x == null) {
			return false;
		}
		// classes must match
		if (!x.getClass().equals(this.getClass())) {
			return false;
		}
		DoubleElement that = (DoubleElement) x;
		// both values should be equal
		if (this.value == null ? that.value != null : !this.value.equals(that.value)) {
			return false;
		}
		// units also - use standard if not set
		String u1 = this.unit == null ? this.stdUnit : this.unit;
		String u2 = that.unit == null ? that.stdUnit : that.unit;
		// A null unit and an explicit standard unit compare equal.
		if (u1 == null ? u2 != null : !u1.equals(u2)) {
			return false;
		}
		return true;
	}

	/**
	 * Compute a hash code for a DoubleElement, consistent with "equals(...)".
	 */
	public int hashCode() {
		int hash = getClass().hashCode();
		hash = hash * 31 + (value == null ? 0 : value.hashCode());
		// Uses the same effective unit as equals, so elements that are equal hash alike.
		String u = this.unit == null ? this.stdUnit : this.unit;
		hash = hash * 31 + (u == null ? 0 : u.hashCode());
		return hash;
	}

	/*
	 * Order by class name, then value, then unit.
	 */
	public int compareTo(DoubleElement that) {
		// greater than null
		if (that == null) {
			return 1;
		}
		// different types are ordered by class name
		if (!that.getClass().equals(this.getClass())) {
			// Elements of different classes are ordered by class name before value.
			return this.getClass().getName().compareTo(that.getClass().getName());
		}
		// compare values
		Double v1 = this.value;
		Double v2 = that.value;
		// A null value sorts before any set value. Double.compareTo places NaN after every number.
		if (v1 != null || v2 != null) {
			if (v1 == null) {
				return -1;
			}
			if (v2 == null) {
				return 1;
			}
			int cmp=v1.compareTo(v2);
			if (cmp!=0) return cmp;
		}
		// compare Units
		String u1 = this.unit == null ? this.stdUnit : this.unit;
		String u2 = that.unit == null ? that.stdUnit : that.unit;
		if (u1 != null || u2 != null) {
			if (u1 == null) {
				return -1;
			}
			if (u2 == null) {
				return 1;
			}
			int cmp=u1.compareTo(u2);
			if (cmp!=0) return cmp;
		}
		return 0;
	}

	/**
	 * The numeric value. Null means the value was NOT SET.
	 * NaN means missing data.
	 */
	public Double value;

	/* Default value (missing data). */
	public static final Double valueDefault = Double.NaN;

	/**
	 * Used to identify what measuring UNIT was used. Null means the standard unit.
	 */
	public String unit;

	/**
	 * The standard unit, read from the subclass's standardUnit field.
	 */
	private String stdUnit;

	/**
	 * The formatter used to convert value to String.
	 */
	private static DecimalFormat format = new DecimalFormat("0.0#####");

}
