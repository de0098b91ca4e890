package com.caltenia.util.login.realm;

import com.caltenia.util.login.IUserManagement;

/**
 * Interface configuration of RealmValidator.
 */
public interface IRealmValidatorCfg {

	/**
	 * With method is initialized realm validator.
	 * After creating real validator is returned its inheritor.
	 * @param userManagement users manager calling the validator
	 * @return validator, implementing the interface IRealmLockoutValidator
	 * @throws RealmValidatorException thrown on initialization error
	 */
	public IRealmLockoutValidator getRealmValidator(IUserManagement userManagement) throws RealmValidatorException;
}
