package com.caltenia.util.login.realm;

import com.caltenia.util.login.User;
import com.caltenia.util.login.UserManagementListener;

/**
 * Contract for per-realm account lockout after failed logins. Every method here except the
 * listener and name methods may throw RealmValidatorException on backend errors. Implementations
 * decide how a lock is counted and when it expires, so callers should only ask isAccountLocked
 * rather than reading counts themselves.
 */
public interface IRealmLockoutValidator {

	/**
	 * Method adds one failed login attempt for account with name userName. 
	 * @param userName login (name) of account
	 * @throws RealmValidatorException thrown on error
	 */
	public void addAccountFailedAttempt(String userName) throws RealmValidatorException;

	/**
	 * Metoda overuje či je zadaný účet zamknutý. 
	 * @param userName prihlasovacie meno uctu
	 * @return ak je ucet zamknuty, vracia true
	 * @throws RealmValidatorException thrown on error
	 */
	public boolean isAccountLocked(String userName) throws RealmValidatorException;

	/**
	 * Method resets count of failed login attempts for account userName. 
	 * @param userName login (name) of account
	 * @throws RealmValidatorException thrown on error
	 */
	public void resetAccountFailedAttempts(String userName) throws RealmValidatorException;

	/**
	 * Method gets and returns security data, stored by the realm validator, for input array of users. 
	 * Method will fill field User.validatorData for every user.
	 * @param users array of users
	 * @return copy of input array filled with security data
	 * @throws RealmValidatorException thrown on error
	 */
	public User[] getRealmValidatorData(User[] users) throws RealmValidatorException;

	/**
	 * Updates security data of the given user.
	 * @param user user
	 * @return true if update successful
	 * @throws RealmValidatorException thrown on error
	 */
	public boolean updateRealmValidatorData(User user) throws RealmValidatorException;

	/**
	 * Method will set (lock/unlock) specified users. 
	 * @param users users to lock/unlock
	 * @param isLocked parameter of locking/unlocking  (false unlock, true lock)
	 * @throws RealmValidatorException thrown on error
	 * @return true if set locking/unlocking successful
	 */
	public boolean setRealmAccountStatus(String[] users, Boolean isLocked) throws RealmValidatorException;

	/**
	 * Vrati nazov realm validatora.
	 * @return nazov realm validatora
	 */
	public String getRealmValidatorName();

	/**
	 * Adds an Listener for observing changes in treated user list. 
	 * @param uml The Listener which will be added to the list
	 */
	public void addUserManagementListener(UserManagementListener uml);

	/**
	 * Removes an Listener of observing changes in treated user List.
	 * @param uml Listener for removal
	 * @return True if the listener was successfully removed, and false otherwise 
	 */
	public boolean delUserManagementListener(UserManagementListener uml);
}
