/*
 * Holds password-policy limits and lazily creates one shared PasswordValidatorFactory.
 */
package com.caltenia.util.login;

public class PasswordValidator {
    private static  PasswordValidatorFactory inst;

    /**
     * The factory is static, so later calls from any instance return the first one built.
     */
    public synchronized PasswordValidatorFactory getInstance() throws PasswordValidatorException {
        if(inst == null) {
            inst = new PasswordValidatorFactory(this);
        }
        return inst;
    }

    public Integer minimalLength;
    public Integer minimalUpperCase;
    public Integer minimalLowerCase;
    public Integer minimalNonAlphanumeric;
    public Integer minimalDigitCount;
    public Long passwordExpiration;
}
