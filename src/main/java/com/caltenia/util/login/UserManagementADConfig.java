/*
 * Holds the Active Directory connection settings, search filters and attribute names as public
 * mutable fields with defaults, and acts as the factory that builds a UserManagementAD from them.
 * The copy constructor duplicates every field, and UserManagementAD copies its config through it,
 * so a field added here but not copied there is lost in each instance. toString feeds the
 * configuration log line and leaves out credentials and the account-status, admin-role, usage and
 * activation fields.
 */
package com.caltenia.util.login;

public class UserManagementADConfig implements UserManagementFactory {
	public String cfgName = "AD";
	public int logLevel;
	public String providerURL;
	public String principal;
	public String credentials;
	public String contextName;
	public String usersContextName;
	public String rolesContextName;
	public String rolesQuery;
	public String usersQuery;
	/**
	 * Filter for a single user; getUser replaces the token sAMAccountName_placeholder with the
	 * escaped login.
	 */
	public String userQuery;
	public String supergroup = "*";
	public String nameAttr = "cn";
	public String fullNameAttr = "distinguishedName";
	public String memberOfAttr = "memberOf";
	public String loginAttr = "sAMAccountName";
	public String realNameAttr = "givenName";
	public String emailAttr = "mail";
	public String smsNumberAttr = "telephoneNumber";
	/**
	 * Read by UserManagementAD as an integer bitmask whose bit 1 marks a disabled account.
	 */
	public String accountStatusAttr = "userAccountControl";
	public String initialContextFactory =
			"com.sun.jndi.ldap.LdapCtxFactory";
	public String referralBehaviour = "ignore";
	public boolean useLDAPConnectionPooling = true;
	/**
	 * Matched against the HTTP context's roles and each user's role list; a null value makes
	 * UserManagementAD fall back to admin.
	 */
	public String adminRoleName = "admin";
	public boolean activated = false;

	/**
	 * PUBLIC makes UserManagementAD restrict non-admin callers through the HTTP context; INTERNAL
	 * skips those checks.
	 */
	public UserManagementDBConfig.Usage usage = UserManagementDBConfig.Usage.PUBLIC;



	public UserManagementADConfig() {
	}
	
	/**
	 * A shallow copy is enough because every field is a string, a primitive or an enum constant.
	 */
	public UserManagementADConfig(UserManagementADConfig that) {
		cfgName = that.cfgName;
		logLevel = that.logLevel;
		providerURL = that.providerURL;
		principal = that.principal;
		credentials = that.credentials;
		contextName = that.contextName;
		usersContextName = that.usersContextName;
		rolesContextName = that.rolesContextName;
		usersQuery = that.usersQuery;
		userQuery = that.userQuery;
		rolesQuery = that.rolesQuery;
		supergroup = that.supergroup;
		nameAttr = that.nameAttr;
		fullNameAttr = that.fullNameAttr;
		memberOfAttr = that.memberOfAttr;
		loginAttr = that.loginAttr;
		realNameAttr = that.realNameAttr;
		emailAttr = that.emailAttr;
		smsNumberAttr = that.smsNumberAttr;
		accountStatusAttr = that.accountStatusAttr;
		initialContextFactory = that.initialContextFactory;
		referralBehaviour = that.referralBehaviour;
		useLDAPConnectionPooling = that.useLDAPConnectionPooling;
		adminRoleName = that.adminRoleName;
		usage = that.usage;
		activated = that.activated;
	}
	
	@Override
	public IUserManagement getUserManagement() {
		return new UserManagementAD(this);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserManagementADConfig [cfgName=");
		builder.append(cfgName);
		builder.append(", logLevel=");
		builder.append(logLevel);
		builder.append(", providerURL=");
		builder.append(providerURL);
		builder.append(", principal=");
		builder.append(principal);
		builder.append(", contextName(legacy attrbute)=");
		builder.append(contextName);
		builder.append(", rolesContextName=");
		builder.append(rolesContextName);
		builder.append(", usersContextName=");
		builder.append(usersContextName);
		builder.append(", usersQuery=");
		builder.append(usersQuery);
		builder.append(", userQuery=");
		builder.append(userQuery);
		builder.append(", rolesQuery=");
		builder.append(rolesQuery);
		builder.append(", supergroup=");
		builder.append(supergroup);
		builder.append(", nameAttr=");
		builder.append(nameAttr);
		builder.append(", fullNameAttr=");
		builder.append(fullNameAttr);
		builder.append(", memberOfAttr=");
		builder.append(memberOfAttr);
		builder.append(", loginAttr=");
		builder.append(loginAttr);
		builder.append(", realNameAttr=");
		builder.append(realNameAttr);
		builder.append(", emailAttr=");
		builder.append(emailAttr);
		builder.append(", smsNumberAttr=");
		builder.append(smsNumberAttr);
		builder.append(", initialContextFactory=");
		builder.append(initialContextFactory);
		builder.append(", referralBehaviour=");
		builder.append(referralBehaviour);
		builder.append(", useLDAPConnectionPooling=");
		builder.append(useLDAPConnectionPooling);
		builder.append("]");
		return builder.toString();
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
