/*
 * Checked exception for password validation, built from a message or a cause.
 */
package com.caltenia.util.login;

public class PasswordValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordValidatorException(String msg) {
        super(msg);
    }

    public PasswordValidatorException(Throwable e) {
        super(e);
    }
}
