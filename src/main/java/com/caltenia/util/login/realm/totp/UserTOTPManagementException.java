/*
 * Checked exception thrown by the TOTP key management calls, carrying a message and optionally the
 * underlying cause.
 */
package com.caltenia.util.login.realm.totp;

public class UserTOTPManagementException extends Exception {
  private static final long serialVersionUID = 1L;
  public UserTOTPManagementException (String msg) {
    super (msg);
  }
  public UserTOTPManagementException (String msg, java.lang.Throwable cause) {
    super (msg, cause);
  }

}
