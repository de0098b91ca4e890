package com.caltenia.ims.data;

import java.io.Serializable;

/**
 * A visibility (distance that can be seen).
 */
public class Visibility extends DoubleElement implements Serializable {
	private static final long serialVersionUID = 1L;

	public Visibility() {
		super();
	}

	/**
	 * The value is in the given unit, which need not be the standard "m".
	 */
	public Visibility(Double value, String unit) {
		super(value, unit);
	}

	/*
	 * The standard unit, looked up by DoubleElement through reflection.
	 */
	public static final String standardUnit = "m";
}
