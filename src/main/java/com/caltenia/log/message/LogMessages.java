/*
 * Constant codes for user-management events. Each value equals its own name, so a code seen in a
 * log reads the same as the constant that was passed.
 */
package com.caltenia.log.message;

/**
 * Codes of the user-management messages, added to a message with Log.addCode.
 */
public final class LogMessages {
	/**
	 * Private, so the class serves only as a holder of constants.
	 */
	private LogMessages() {
	}

	public static final String USER_MANAGE_LOGGED_IN = "USER_MANAGE_LOGGED_IN";
	public static final String USER_MANAGE_PASSWD_CHANGED = "USER_MANAGE_PASSWD_CHANGED";
	public static final String USER_MANAGE_ROLE_ADDED = "USER_MANAGE_ROLE_ADDED";
	public static final String USER_MANAGE_ROLE_DELETED = "USER_MANAGE_ROLE_DELETED";
	/**
	 * A separate code from USER_MANAGE_ROLE_DELETED that differs only by the S, so a filter must
	 * name the one it means.
	 */
	public static final String USER_MANAGE_ROLES_DELETED = "USER_MANAGE_ROLES_DELETED";
	public static final String USER_MANAGE_ROLE_ASSIGNMENT_UPDATED = "USER_MANAGE_ROLE_ASSIGNMENT_UPDATED";
	public static final String USER_MANAGE_USER_WITH_ROLES_ADDED = "USER_MANAGE_USER_WITH_ROLES_ADDED";
	public static final String USER_MANAGE_USER_DATAFIELDS_UPDATED = "USER_MANAGE_USER_DATAFIELDS_UPDATED";
	public static final String USER_MANAGE_USER_DELETED = "USER_MANAGE_USER_DELETED";
	public static final String USER_MANAGE_USER_ACTIVATED = "USER_MANAGE_USER_ACTIVATED";
	public static final String USER_MANAGE_USER_DEACTIVATED = "USER_MANAGE_USER_DEACTIVATED";
}
