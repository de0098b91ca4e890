/*
 * Contract for creating a user management and toggling its active flag.
 */
package com.caltenia.util.login;

public interface UserManagementFactory {
    public IUserManagement getUserManagement();
    public boolean getIfActive();
    public void setIfActive(boolean active);
}
