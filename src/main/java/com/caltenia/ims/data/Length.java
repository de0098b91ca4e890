package com.caltenia.ims.data;

import com.caltenia.i18n.I18n;

import java.io.Serializable;

/**
 * A length (distance).
 */
public class Length extends DoubleElement implements Serializable {
	private static final long serialVersionUID = 1L;

	/*
	 * Standard constructor => use the super.
	 */
	public Length() {
		super();
	}

	/*
	 * Instantiate and also fill in a value and a unit (equivalent with
	 * set()).
	 */
	public Length(Double value, String unit) {
		// The super constructor reads standardUnit by reflection, so that field must stay public
		// and keep its name.
		super(value, unit);
	}

	/*
	 * The standard unit, looked up by DoubleElement through reflection.
	 */
	public static final String standardUnit = "m";

	/*
	 * Cache the translated labels.
	 */
	private static void tr() {
		lengthStr = I18n.tr("Length");
		standardUnitStr = I18n.tr("m");
	}
	private static String lengthStr = null;
	private static String standardUnitStr = null;
	public String toString() {
		// The labels are translated once and cached. A later change of language is not reflected.
		if (lengthStr == null)
			tr();
		StringBuffer buf = new StringBuffer();
		buf.append("(").append(lengthStr).append(" ");
		buf.append(value);
		buf.append(" ");
		// An unset value prints as "null". A null unit prints the cached standard label.
		buf.append(unit == null ? standardUnitStr : I18n.tr(unit));
		buf.append(")");
		return buf.toString();
	}
}
