/*
 * Configures the database-backed user management and builds UserManagementDB from it; its Usage
 * enum also decides, for the Active Directory variant too, whether calls are checked against the
 * HTTP context. The copy constructor clones both validators through X2O, and xInitialize supplies
 * a timing-lockout realm validator config when none is set.
 */
package com.caltenia.util.login;

import com.caltenia.log.Log;
import com.caltenia.util.login.realm.IRealmValidatorCfg;
import com.caltenia.util.login.realm.TimingLockoutRealmValidator;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;
import com.caltenia.xplatform.XInitializable;

public class UserManagementDBConfig implements UserManagementFactory, XInitializable {

	public static enum Usage {
		PUBLIC(true),
		INTERNAL(false);
		
		private final boolean needsHTTPContextCheck;
		private Usage(boolean needsHTTPContextCheck) {
			this.needsHTTPContextCheck = needsHTTPContextCheck;
		}
		
		public boolean needsHTTPContextCheck() {
			return needsHTTPContextCheck;
		}
	}
	
	private static final Log LOG = new Log("UserManagement");
	
	public String cfgName = "GUI";
	public String adminRoleName = "admin";
	public Usage usage = Usage.PUBLIC;
	public PasswordValidator passwordValidator;
	public IRealmValidatorCfg realmValidator;

	public UserManagementDBConfig() {
	}
	
	public UserManagementDBConfig(UserManagementDBConfig that) {
		cfgName = that.cfgName;
		adminRoleName = that.adminRoleName;
		usage = that.usage;
		activated = that.activated;
		// A failed clone is logged and leaves that validator null; for realmValidator a later
		// xInitialize call would replace null with the default.
		try {
			passwordValidator = X2O.clone(that.passwordValidator);
		} catch (XException e) {
			LOG.exception(null, e);
		}
		try {
			realmValidator = X2O.clone(that.realmValidator);
		} catch (XException e) {
			LOG.exception(null, e);
		}
		acceptsMultipleUserLogin = that.acceptsMultipleUserLogin;
	}
	
	/**
	 * Field initializers run before any constructor body, so the copy constructor's assignments to
	 * this field and to activated, both declared after it, still take effect.
	 */
	public Boolean acceptsMultipleUserLogin = true;
	
	@Override
	public IUserManagement getUserManagement() {
		return new UserManagementDB(this);
	}

	@Override
	public void xInitialize() throws Exception {
		if (realmValidator == null) {
			realmValidator = new TimingLockoutRealmValidator.TimingLockoutRealmValidatorCfg();
		}
	}
	
	public boolean activated = false;
	
	@Override
	public boolean getIfActive() {
		return this.activated;
	}

	@Override
	public void setIfActive(boolean active) {
		LOG.note("l(0)", "Called and going to by set to %b", active);
		this.activated = active;
		
	}


}
