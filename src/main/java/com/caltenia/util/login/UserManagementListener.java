/*
 * Callback interface with one no-argument notification, userManagementUpdated.
 */
package com.caltenia.util.login;

public interface UserManagementListener {
    public void userManagementUpdated();
}
