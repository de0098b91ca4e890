/*
 * Base type for the per-user data that validators attach to User.
 */
package com.caltenia.util.login.realm;

public abstract class ValidatorData {

}
