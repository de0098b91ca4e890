package com.caltenia.ims.data;

/**
 * The attribute constants 1, 2, 4, 8 and 16 are distinct bits, so one attr can hold several, e.g.
 * ELEMENT_INVALID | ELEMENT_MISSING = 24.
 */
public abstract class Element {

	/**
	 * Get the attribute with default if it is null
	 */
	public Integer getAttr() {
		// A null attr reads as 0, the same as ELEMENT_NORMAL.
		if (attr == null) {
			return ELEMENT_DEFAULT;
		}
		return attr;
	}

	/**
	 * Return a text string describing this object. There is no conventional way
	 * for these strings to be recognized, but anyway it's better than to return
	 * class_name + hash_code.
	 */
	public String toUserString() {
		// Subclasses without their own override fall back to toString.
		return toString();
	}

	/**
	 * This constant is the default value (equal with null).
	 */
	public static final Integer ELEMENT_DEFAULT = 0;

	/**
	 * This constant is for normal values.
	 */
	public static final Integer ELEMENT_NORMAL = 0;

	/**
	 * This constant do not allow usage of data and prevent envelope.
	 */
	public static final Integer ELEMENT_MANUAL = 1;

	/**
	 * This constant do not allow usage of data but not prevent envelope.
	 */
	public static final Integer ELEMENT_OLD = 2;

	/**
	 * This constant allow usage of data even it don't refer to the current
	 * period - for continuity.
	 */
	public static final Integer ELEMENT_BACKUP = 4;

	/**
	 * This constant do not allow usage of data (like equivalent with NaN).
	 */
	public static final Integer ELEMENT_INVALID = 8;

	/**
	 * This constant do not allow usage of data (like equivalent with NaN)
	 * because it is missing - means that it was not filled with value.
	 */
	public static final Integer ELEMENT_MISSING = 16;

	/**
	 * Attribute storage.
	 */
	public Integer attr;
}
