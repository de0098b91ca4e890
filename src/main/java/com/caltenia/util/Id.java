package com.caltenia.util;

import java.util.regex.Pattern;

/**
 * Validation of ids.
 */
public final class Id {

	/**
	 * Only ASCII letters, digits, underscore and hyphen are allowed. The * also accepts an empty
	 * string.
	 */
	public static final String REGEX = "[a-zA-Z0-9_\\-]*";
	
	private Id(){}

	/**
	 * Valid id pattern.
	 */
	private static Pattern idPattern = Pattern.compile(REGEX);

	
	/**
	 * An exception that signals an invalid character in an Id.
	 */
	public static class InvalidIdException extends RuntimeException {

		static final long serialVersionUID = 2274234025L;

		/**
		 * Constructs an InvalidIdException for the given id.
		 */
		InvalidIdException(String id) {
			super("Invalid character in id " + id);
		}

		/**
		 * Constructs an InvalidIdException for the given id and cause.
		 */
		InvalidIdException(String id, Throwable cause) {
			super("Invalid character in id " + id, cause);
		}
	}

	/**
	 * Method to verify that id is valid; null is accepted.
	 */
	public static boolean isValidId(String id) {
		// Null counts as valid, so assertValidId never throws for null.
		return (null == id) || idPattern.matcher(id).matches();
	}
	
	/**
	 * Verifies that the id is valid, otherwise
	 * throws an exception.
	 *
	 * @throws InvalidIdException if the id contains invalid characters.
	 */
	public static void assertValidId(String id) throws InvalidIdException {
		if (!isValidId(id)) {
			throw new InvalidIdException(id);
		}
	}
}
