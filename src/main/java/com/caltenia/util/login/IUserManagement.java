package com.caltenia.util.login;

import com.caltenia.util.login.realm.IRealmLockoutValidator;
import com.caltenia.util.login.realm.RealmValidatorException;

import java.util.HashMap;

/**
 * Contract the sync code uses to read and change users and roles in one store.
 */
public interface IUserManagement {
	void start();
	Integer getUsersCount() throws Exception;
	Integer getUserID(String name) throws Exception;
	HashMap<Integer, String> getAllUsersIDs() throws Exception;
	User getUser(String name) throws Exception;
	User[] getUsers2(String mask, int role) throws Exception;
	User[] getUsers3() throws Exception;
	/**
	 * BasicUserSync uses this and getRolesForSynchronization to list entities; it treats a null
	 * result as empty.
	 */
	User[] getUsersForSynchronization() throws Exception;
	/**
	 * Get users with their roles
	 * 
	 * @return non null array of users
	 * @throws Exception
	 *             if sql or other error happened
	 */
	User[] getUsers() throws Exception;
	User[] getAllUsersWithData() throws Exception;
	/** shold clean role from users */
	int deleteRoles(String[] roles) throws Exception;
	/**
	 * delete roles
	 * 
	 * @param roles
	 *            list of roles
	 * @param deleteFromUsers
	 *            whether to delete roles from users or not
	 */
	int deleteRoles(String[] roles, boolean deleteFromUsers) throws Exception;
	int addRole(String role) throws Exception;
	int addRole(String role, boolean addToAdminUsers) throws Exception;
	String[] getRoles() throws Exception;
	String[] getRolesForSynchronization() throws Exception;
	/**
	 * 
	 * @return non null array specifying roles
	 */
	String[] getRolesOld() throws Exception;
	int changePassword(String login, String password) throws Exception;
	/*
	 * Used by BasicUserSync.Syncer to handle with configuration specific information, such as `password expired' property.
	 */
	int addUser2(User user) throws Exception;
	int addUser2(User user, boolean addUserOveradminUsersConfront) throws Exception;
	@Deprecated
	int addUser(User user) throws Exception;
	int updateRoles2(User user) throws Exception;
	int updateRoles(User user) throws Exception;
	/** Updates user fields. */
	int updateUserFields(User user) throws Exception;
	/**
	 * delete users
	 * 
	 * @param users
	 *            логины удаляемых пользователей
	 * @return кол-во удаленных записей
	 */
	int deleteUser2(String[] users) throws Exception;
	int deleteUser2(String[] user, boolean ignoreIfNotFound) throws Exception;
	int deleteUser(String login) throws Exception;
	/**
	 * @param users             массив логинов пользователей, которых необходимо деактивировать.
	 * @param ignoreIfNotFound  кидать ли {@link Exception} если такого пользователя нет.
	 * @return кол-во реально деактивированных пользователей.
	 */
	int deactiveUsers(String[] users, boolean ignoreIfNotFound) throws Exception;
	/**
	 * @param users             массив логинов пользователей, которых необходимо активировать.
	 * @param ignoreIfNotFound  кидать ли {@link Exception} если такого пользователя нет.
	 * @return кол-во реально активированных пользователей.
	 */
	int activeUsers(String[] users, boolean ignoreIfNotFound) throws Exception;
	/**
	 * is user active
	 * @param login - login of a user
	 * @return true if active, false - if not
	 */
	boolean isUserActive(String login);
	String adminRoleName();
	/**
	 * When this is false, the sync gives users without a password a random digest before adding
	 * them.
	 */
	boolean acceptsEmptyPassword();
	boolean acceptsMultipleUserLogin();
	IRealmLockoutValidator getRealmValidator();
	/**
	 * Return if user's password is expired
	 * @param login
	 * @return true if user's password is expired
	 */
	boolean isUserPasswordExpired(String login);
	/**
	 * Return true, if user with a given login has all known administrator user interface
	 * access.
	 *
	 * @param login user login
	 * @return true if user has all interface grants
	 * @throws RealmValidatorException in case of error getting grants
	 */
	boolean isAdminAccount(String login) throws RealmValidatorException;
	UserApiToken[] getUserApiTokens(String login) throws Exception;
	String generateUserApiToken(String login, String name) throws Exception;
	void deleteUserApiTokens(String login, String[] tokens) throws Exception;
	String getUserNameByUserApiToken(String token);
	void setUsageType(Object usageType);
}
