package com.caltenia.util.login;

import com.caltenia.util.login.realm.ValidatorData;

import java.util.Arrays;

/**
 * A user of a user store: login, password (digest), roles and contact data.
 */
public class User {
	public String login;
	public String password;
	public String[] roles;
	public String realName;
	public String email;
	public String smsNumber;
	public String lineId;
	/**
	 * Users are activated unless set otherwise; both constructors keep this default.
	 */
	public boolean isActivated = true;
	/**
	 * The state that the lockout validator keeps for the user.
	 */
	public ValidatorData validatorData;
	/**
	 * When the password expires, ms since 1970; null where it does not.
	 */
	public Long accountPassExpirationTime;

	/**
	 * Every field but isActivated starts at its default, to be filled in field by field.
	 */
	public User() {
	}

	public User(String login, String password, String[] roles, String realName, String email, String smsNumber) {
		this.login = login;
		this.password = password;
		this.roles = roles;
		this.realName = realName;
		this.email = email;
		this.smsNumber = smsNumber;
	}

	/**
	 * The login and data fields, without the password.
	 */
	@Override
	public String toString() {
		// Leaves out password, validatorData and accountPassExpirationTime; Arrays.toString gives
		// "null" for null roles.
		return login + " [realName=" + realName + ", email=" + email + ", smsNumber=" + smsNumber + ", lineId=" + lineId
				+ ", roles=" + Arrays.toString(roles) + ", activated=" + isActivated + "]";
	}
}
