/*
 * Provides a user management that holds no users and stores nothing. Lookups return null, an empty
 * array, zero or a fixed boolean, and write operations change nothing and report 0. The factory
 * keeps only the activated flag, which it hands back unchanged. getUserManagement creates a new
 * UserManagementEmpty whatever that flag says. getUsers and getRoles return empty arrays while the
 * other list-style lookups return null, so callers must null-check those.
 */
package com.caltenia.util.login;

import com.caltenia.util.login.realm.IRealmLockoutValidator;
import com.caltenia.util.login.realm.RealmValidatorException;

import java.util.HashMap;

public class UserManagementEmptyConfig implements UserManagementFactory {
    /**
     * Public and mutable, so it can be read or set directly as well as through getIfActive and
     * setIfActive; it starts as false.
     */
    public boolean activated = false;
    
    @Override
    public IUserManagement getUserManagement() {
        // A fresh instance on every call, even while activated is false; instances carry no
        // fields, so whether callers share one makes no difference.
        return new UserManagementEmpty();
    }

    @Override
    public boolean getIfActive() {
        return activated;
    }

    @Override
    public void setIfActive(boolean active) {
        this.activated = active;
    }

    
    /**
     * Static nested class with no state: every method ignores its arguments, so even null
     * arguments cannot change the result.
     */
    public static class UserManagementEmpty implements IUserManagement{

        public UserManagementEmpty() {
        }

        @Override
        public void start() {
            // Nothing to do
        }

        @Override
        public Integer getUsersCount() throws Exception {
            // Null rather than 0, so a caller that unboxes the result to int without a null check
            // gets a NullPointerException.
            return null;
        }

        @Override
        public Integer getUserID(String user_name) throws Exception {
            return null;
        }

        @Override
        public HashMap<Integer, String> getAllUsersIDs() throws Exception {
            return null;
        }
        
        @Override
        public User getUser(String userLogin) throws Exception{
            return null;
        }

        @Override
        public User[] getUsers2(String indexUser, int next) throws Exception{
            return null;
        }

        @Override
        public User[] getUsers3() throws Exception{
            return null;
        }

        @Override
        public User[] getUsers() throws Exception {
            // An empty array, unlike getUsers2, getUsers3 and getAllUsersWithData, which return
            // null; a loop over this result simply runs zero times.
            return new User[0];
        }

        @Override
        public User[] getAllUsersWithData() throws Exception {
            return null;
        }

        @Override
        public int deleteRoles(String[] roles_name) throws Exception {
            // Every mutator here returns 0 without reading its arguments, so a null or empty roles
            // array gives the same result as a full one.
            return 0;
        }

        @Override
        public int deleteRoles(String[] roles_name, boolean checkPreconditions) throws Exception {
            return 0;
        }

        @Override
        public int addRole(String role_name) throws Exception {
            return 0;
        }

        @Override
        public int addRole(String role_name, boolean checkPreconditions) throws Exception {
            return 0;
        }

        @Override
        public String[] getRoles() throws Exception {
            // Empty array, matching getUsers; getRolesOld below returns null instead.
            return new String[0];
        }

        @Override
        public String[] getRolesOld() throws Exception {
            return null;
        }


        @Override
        public int changePassword(String login, String passwd) throws Exception {
            return 0;
        }

        @Override
        public int addUser2(User user) throws Exception {
            return 0;
        }

        @Override
        public int addUser2(User user, boolean checkPreconditions) throws Exception {
            return 0;
        }

        @Override
        public int addUser(User user)  throws Exception{
            return 0;
        }

        @Override
        public int updateRoles2(User user) throws Exception {
            return 0;
        }

        @Override
        public int updateRoles(User user) throws Exception {
            return 0;
        }

        @Override
        public int updateUserFields(User user) throws Exception {
            return 0;
        }

        @Override
        public int deleteUser2(String[] logins) throws Exception {
            return 0;
        }

        @Override
        public int deleteUser2(String[] logins, boolean checkPreconditions) throws Exception {
            return 0;
        }

        @Override
        public int deleteUser(String login) throws Exception {
            return 0;
        }

        @Override
        public int deactiveUsers(String[] logins, boolean checkPreconditions) throws Exception {
            return 0;
        }

        @Override
        public int activeUsers(String[] logins, boolean checkPreconditions) throws Exception {
            return 0;
        }

        @Override
        public String adminRoleName() {
            // not implemented
            return null;
        }

        @Override
        public boolean acceptsEmptyPassword() {
            // not implemented
            return false;
        }
        
        @Override
        public IRealmLockoutValidator getRealmValidator() {
            // not implemented
            return null;
        }

        @Override
        public boolean isUserPasswordExpired(String userName) {
            // not implemented
            return false;
        }
        
        /**
         * True for any login, including unknown or null ones, so nothing is ever reported as
         * inactive.
         */
        @Override
        public boolean isUserActive(String login) {
            // not implemented
            return true;
        }
        
        /**
         * Fixed true: the same login may be used in several sessions at once.
         */
        @Override
        public boolean acceptsMultipleUserLogin(){
            // not implemented
            return true;
        }
        
        @Override
        public boolean isAdminAccount(String userName) throws RealmValidatorException {
            // not implemented
            return false;
        }
        
        /**
         * Null, not an empty array, for every user name.
         */
        @Override
        public UserApiToken[] getUserApiTokens(String userName) throws Exception {
            return null;
        }

        @Override
        public String generateUserApiToken(String userName, String tokenName) throws Exception {
            // No token is created, and null is returned for any user and token name.
            return null;
        }

        @Override
        public void deleteUserApiTokens(String userName, String[] tokenNames) throws Exception {
            // nothing to do
        }

        /**
         * No token resolves to a user: the answer is null for every input.
         */
        @Override
        public String getUserNameByUserApiToken(String userApiToken) {
            return null;
        }

        @Override
        public void setUsageType(Object usageType) {
            // nothing to do
        }
        
        @Override
        public User[] getUsersForSynchronization() throws Exception {
            // The synchronization lookups both return null, not empty arrays.
            return null;
        }

        @Override
        public String[] getRolesForSynchronization() throws Exception {
            return null;
        }
    }
    
}
