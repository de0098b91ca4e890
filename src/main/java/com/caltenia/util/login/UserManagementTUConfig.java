package com.caltenia.util.login;

/**
 * Factory for a read-only user management backed by a Tomcat users file.
 */
public class UserManagementTUConfig implements UserManagementFactory {
  /**
   * Default config name, used as the logger name suffix.
   */
  public String cfgName = "GUI";
  /**
   * Relative path, resolved against the process working directory.
   */
  public String usersCfg = "../tomcat/conf/tomcat-users.xml";
  public boolean activated = false;
  
  @Override
  public IUserManagement getUserManagement() {
    // Each call builds a new instance that shares this config object, so later field changes
    // affect it.
    return new UserManagementTU(this);
  }

  @Override
  public boolean getIfActive() {
    return activated;
  }

  @Override
  public void setIfActive(boolean active) {
    this.activated = active;
    
  }



}
