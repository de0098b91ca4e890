/*
 * Reads users and roles from an Active Directory over LDAP and serves them through
 * IUserManagement, while user IDs and API tokens come from a database-backed UserManagementDB.
 * Each read builds an attribute list and a filter from the private config copy, then hands a
 * SearchResultProcessor to makeSearch, which passes it to ADConnection.search and leaves the
 * results in the processor. User lookups fetch role names first so that memberOf group DNs can be
 * mapped to roles. In PUBLIC usage the HTTP context limits non-admin callers to their own record,
 * and every user and role write method, password change included, does nothing and returns 0.
 */
package com.caltenia.util.login;

import com.caltenia.database.DBPoolConnection;
import com.caltenia.log.Log;
import com.caltenia.schd.ha.HAStatus;
import com.caltenia.util.login.realm.IRealmLockoutValidator;
import com.caltenia.util.login.realm.RealmValidatorException;
import com.caltenia.xplatform.rpc.HttpContextBridge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;

public class UserManagementAD implements IUserManagement {
	private final UserManagementADConfig cfg;
	private final ADConnection conn;
	private final Log log;
	private UserManagementDB userManDB;
	
	private static final String USERIDS = "user_ids";
	private static final String USER_API_TOKENS = "user_api_tokens";
	private final static String STANDBY_SERVER_ERROR = "User management can be performed on the MAIN server only.";

	/**
	 * Copies the given config, so later edits by the caller do not reach this instance; the
	 * connection is built from the copy, and the L1 line prints it through toString, which leaves
	 * out the credentials.
	 */
	public UserManagementAD(UserManagementADConfig cfg) {
		super();
		this.cfg = new UserManagementADConfig(cfg);
		this.log = new Log("UserManagement." + cfg.cfgName);
		this.log.setLogLevel(cfg.logLevel);
		this.conn = new ADConnection(this.cfg, log);
		this.userManDB = new UserManagementDB(this.cfg.adminRoleName);
		this.log.noteCtrl(Log.Ctrl.L0, "Initialized Active Directory User Management");
		this.log.noteCtrl(Log.Ctrl.L1, "Config: %s", this.cfg);
	}

	@Override
	public String[] getRoles() throws Exception {
		return getRolesByAttr(cfg.nameAttr);
	}

	@Override
	public String[] getRolesOld() throws Exception {	
		return getRoles();
	}

	
	/**
	 * Searches rolesContextName with rolesQuery and asks the server for roleAttr only;
	 * GetRolesProcessor keeps the value of the returned attribute whose ID matches cfg.nameAttr.
	 */
	private String[] getRolesByAttr(String roleAttr) throws Exception {
		String filter = cfg.rolesQuery;
		Collection<String> attrs = new ArrayList<String>(1);
		attrs.add(roleAttr);
		GetRolesProcessor p = new GetRolesProcessor();
		makeSearch(filter, attrs, p, cfg.rolesContextName);
		return p.getRoles();
	}
	
	/**
	 * Collects at most one role name per search entry, taken from the attribute whose ID equals
	 * cfg.nameAttr (case ignored); entries without it add nothing.
	 */
	private class GetRolesProcessor implements SearchResultProcessor {

		private final List<String> roles = new ArrayList<String>();
		
		@Override
		public void process(SearchResult sr) throws NamingException {
			String role = null;
			Attributes attrs = sr.getAttributes();
			log.noteCtrl(Log.Ctrl.L4, "AD: \tfound `%s' (%s)", sr.getName(), sr);
			if(attrs != null) {
				try {
					NamingEnumeration<? extends Attribute> ae = attrs.getAll();
					while(ae.hasMore()) {
						Attribute attr = ae.next();
						String attrID = attr.getID();
						log.noteCtrl(Log.Ctrl.L5, "AD: \t\tattr `%s' (%s)", attrID, attr);
						
						if(cfg.nameAttr.equalsIgnoreCase(attrID)) {
							role = readString(attr);
							if( role != null) {
								log.noteCtrl(Log.Ctrl.L5, "AD: \t\tfound role `%s'", role);
							}
						}
					}
				} catch (NamingException e) {
					log.errorCtrl(Log.Ctrl.L0, "NamingException while" +
							"iterating attibutes of `%s': %s - %s",
							sr.getName(),
							e.getClass().getName(),
							e.getMessage());
					log.exceptionCtrl(Log.Ctrl.L1, e);
				}
			}			
			if(role != null) {
				roles.add(role);
			}
		}
		
		public String[] getRoles() {
			return roles.toArray(new String[roles.size()]);
		}
	}
	
	/**
	 * Lists the users under usersContextName that match usersQuery; role names are fetched first
	 * so GetUsersProcessor can turn memberOf group DNs into role names.
	 */
	@Override
	public User[] getUsers() throws Exception {
		String[] roles = getRolesByAttr("distinguishedName");
		String filter = cfg.usersQuery;
		Collection<String> attrs =
				new ArrayList<String>(5);
		attrs.add(cfg.loginAttr);
		attrs.add(cfg.memberOfAttr);
		attrs.add(cfg.realNameAttr);
		attrs.add(cfg.emailAttr);
		attrs.add(cfg.smsNumberAttr);
		attrs.add(cfg.accountStatusAttr);
		GetUsersProcessor p = new GetUsersProcessor(roles); 
		makeSearch(filter, attrs, p, cfg.usersContextName);
		return p.getUsers();
	}

	/**
	 * Builds one User per entry that has attributes, filling fields by case-insensitive match of
	 * each attribute ID against the configured names; other attributes are ignored.
	 */
	private class GetUsersProcessor implements SearchResultProcessor {

		private final String[] roles;
		private final List<User> users = new ArrayList<User>();
		
		public GetUsersProcessor(String[] roles) {
			// Copied so that later changes to the caller's array do not alter the matching.
			this.roles = Arrays.copyOf(roles, roles.length);
		}

		@Override
		public void process(SearchResult sr) throws NamingException {
			User user = null;
			Attributes attrs = sr.getAttributes();
			log.noteCtrl(Log.Ctrl.L4, "AD: \tfound `%s' (%s)", sr.getName(), sr);
			if(attrs != null) {
				user = new User();
				try {
					NamingEnumeration<? extends Attribute> ae = attrs.getAll();
					while(ae.hasMore()) {
						Attribute attr = ae.next();
						String attrID = attr.getID();
						log.noteCtrl(Log.Ctrl.L5, "AD: \t\tattr `%s' (%s)", attrID, attr);
						
						if(cfg.loginAttr.equalsIgnoreCase(attrID)) {
							user.login = readString(attr);
						} else if(cfg.realNameAttr.equalsIgnoreCase(attrID)) {
							user.realName = readString(attr);
						} else if(cfg.emailAttr.equalsIgnoreCase(attrID)) {
							user.email = readString(attr);
						} else if(cfg.smsNumberAttr.equalsIgnoreCase(attrID)) {
							user.smsNumber = readString(attr);
						} else if (cfg.accountStatusAttr.equalsIgnoreCase(attrID)) {
							String valueStr = readString(attr);
							user.isActivated = true;
							if(StringUtils.isNotEmpty(valueStr)) {
								BigInteger value = BigInteger.valueOf(Integer.valueOf(valueStr));
								if (value.testBit(1)) {
									user.isActivated = false;
								}
							}
						} else if("memberOf".equalsIgnoreCase(attrID)) {
							NamingEnumeration<?> values = attr.getAll();
							List<String> userRoles = new ArrayList<String>();
							while(values.hasMore()) {
								String value = (String)values.next();
								for (String role : roles) {
									if(value.startsWith("CN=" + role + ",")) {
										userRoles.add(role);
									}
								}
							}
							user.roles = userRoles.toArray(new String[userRoles.size()]);
						}
					}
				} catch (NamingException e) {
					log.errorCtrl(Log.Ctrl.L0, "NamingException while" +
							"iterating attibutes of `%s': %s - %s",
							sr.getName(),
							e.getClass().getName(),
							e.getMessage());
					log.exceptionCtrl(Log.Ctrl.L1, e);
				}
			}			
			if(user != null) {
				users.add(user);
			}
		}
		
		public User[] getUsers() {
			return users.toArray(new User[users.size()]);
		}
	}

	/**
	 * Logs any NamingException from ADConnection.search and rethrows it, so the caller fails
	 * instead of returning what the processor had gathered.
	 */
	private void makeSearch(String filter,
			Collection<String> attrs, SearchResultProcessor p, String searchContext)
			throws NamingException {
		try {
			conn.search(attrs, filter, p, searchContext);
		} catch (NamingException e) {
			log.errorCtrl(Log.Ctrl.L0, "NamingException while " +
					"initiating context, querying the directory or " +
					"processing a response: %s - %s",
					e.getClass().getName(),
					e.getMessage());
			log.exceptionCtrl(Log.Ctrl.L1, e);
			throw e;
		}
	}

	@Override
	public User[] getAllUsersWithData() throws Exception {
		return getUsers();
	}
	
	@Override
	public Integer getUsersCount() throws Exception {
		return getUsers().length;
	}

	/**
	 * Falls back to admin when the configured name is null; the log line shows the raw configured
	 * value.
	 */
	@Override
	public String adminRoleName() {
		log.note("l(5)", "Requested Admin Role fo UserManagementAD, returned %s", cfg.adminRoleName);
		return cfg.adminRoleName == null ? "admin" : cfg.adminRoleName;
	}

	@Override
	public boolean acceptsEmptyPassword() {
		return true;
	}

	/**
	 * Returns only the first value of a multi-valued attribute, or null when reading fails; a
	 * non-string value raises ClassCastException, which is not caught.
	 */
	private String readString(Attribute attr) {
		String str;
		try {
			str = (String) attr.get();
		} catch (NamingException e) {
			log.errorCtrl(Log.Ctrl.L0, "NamingException while" +
					"reading value of attr `%s' of item `%s': %s - %s",
					attr.getID(),
					e.getClass().getName(),
					e.getMessage());
			log.exceptionCtrl(Log.Ctrl.L1, e);
			str = null;
		}
		return str;
	}

	// escapes characters with special meaning in an LDAP search filter value
	static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		// Example: a*(b) becomes a\2a\28b\29, so a login cannot add wildcards or close the filter
		// it is placed in.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	

	/**
	 * Writes >>>name per entry followed by tab-indented attributes and values; the enumeration is
	 * consumed, and on a NamingException the error is logged and the text appended so far is kept.
	 */
	static void printSearch(NamingEnumeration<SearchResult> result, StringBuilder sb) {
		try {
			while(result.hasMore()) {
				SearchResult sr = result.next();
				sb.append(">>>").append(sr.getName()).append("\n");
				printAttrs(sr.getAttributes(), sb);			
			}
		} catch (NamingException e) {
			(new Log("UserManagementAD")).exceptionCtrl(null, e);
		}
	}

	private static void printAttrs(Attributes attrs, StringBuilder sb) {
		if (attrs == null) {
			sb.append("\tNo attributes");
		} else {
			try {
				NamingEnumeration<? extends Attribute> ae = attrs.getAll();
				while (ae.hasMore()) {
					Attribute attr = ae.next();
					sb.append("\tattribute: ").append(attr.getID()).append("\n");
					NamingEnumeration<?> e = attr.getAll();
					while (e.hasMore()) {
						sb.append("\t\tvalue: ").append(e.next()).append("\n");
					}
				}
			} catch (NamingException e) {
				(new Log("UserManagementAD")).exceptionCtrl(null, e);
			}
		}
	}

	@Override
	public void start() {}

	/**
	 * User IDs are kept in the database, not the directory, so they are looked up through
	 * userManDB.
	 */
	@Override
	public Integer getUserID(String user_name)
			throws Exception {
		return userManDB.getUserID(user_name);
	}

	@Override
	public HashMap<Integer, String> getAllUsersIDs() throws Exception {
		return getAllUsersByIDs();
	}

	private HashMap<Integer, String> getAllUsersByIDs() throws Exception {
		return userManDB.getAllUsersIDs();
	}

	@Override
	public User getUser(String userLogin) throws Exception {
		// Throws IllegalStateException on a read-only standby and returns null when the database
		// is disabled.
		if (!preconditions("getUser " + userLogin, false)) {
			return null;
		}
		String login = userLogin;
		// In PUBLIC usage a caller without the admin role can only look up themselves: the
		// requested login is replaced by the remote user, and with no remote user null is
		// returned. Admins and INTERNAL usage keep the given login.
		if (cfg.usage.needsHTTPContextCheck()) {
			HttpContextBridge.Context context = HttpContextBridge.getContext();
			String remoteUser = context.getRemoteUser();
			if (!userIsAdmin(context)) {
				if (remoteUser == null) {
					return null;
				}
				login = remoteUser;
			}
		}
		String[] roles = getRolesByAttr("distinguishedName");
		// userQuery must contain the literal token sAMAccountName_placeholder; each occurrence is
		// replaced by the escaped login.
		String filter = cfg.userQuery.replace("sAMAccountName_placeholder", escapeFilterValue(login));
		Collection<String> attrs =
				new ArrayList<String>(5);
		attrs.add(cfg.loginAttr);
		attrs.add(cfg.memberOfAttr);
		attrs.add(cfg.realNameAttr);
		attrs.add(cfg.emailAttr);
		attrs.add(cfg.smsNumberAttr);
		attrs.add(cfg.accountStatusAttr);
		GetUsersProcessor p = new GetUsersProcessor(roles); 
		makeSearch(filter, attrs, p, cfg.usersContextName);
		
		// An empty result returns null, and with several entries only the first is returned.
		User[] found = p.getUsers();
		return found.length == 0 ? null : found[0];
	}

	@Override
	public User[] getUsers2(String indexUser, int next) throws Exception {
		return null;
	}

	@Override
	public User[] getUsers3() throws Exception {
		// Same access rule as getUser: a non-admin PUBLIC caller gets a one-element array holding
		// their own record (possibly null) with the password cleared, or null when there is no
		// remote user; otherwise the full directory list is returned.
		if (!preconditions("Users", false)) {
			return new User[0];
		}
		HttpContextBridge.Context context = HttpContextBridge.getContext();
		if (cfg.usage.needsHTTPContextCheck() && !userIsAdmin(context)) {
			String remoteUser = context.getRemoteUser();
			User[] users = null;
			if (remoteUser != null) {
				users = new User[1];
				users[0] = getUser(remoteUser);
				if (users[0] != null) {
					users[0].password = null;
				}
			}
			return users;
		} else {
			return getUsers();
		}
	}

	
	/**
	 * This and the following user and role write methods, down to activeUsers, change nothing and
	 * return 0.
	 */
	@Override
	public int deleteRoles(final String[] roles_name)
			throws Exception {
		return 0;
	}

	@Override
	public int deleteRoles(String[] roles_name, boolean checkPreconditions)
			throws Exception {
		return 0;
	}

	@Override
	public int addRole(String role_name)
			throws Exception {
		return 0;
	}

	@Override
	public int addRole(String role_name, boolean checkPreconditions)
			throws Exception {
		return 0;
	}

	@Override
	public int changePassword(String login, String passwd) throws Exception {
		return 0;
	}

	@Override
	public int addUser2(final User user1) throws Exception {
		return 0;
	}

	@Override
	public int addUser2(User user1, boolean checkPreconditions)
			throws Exception {
		return 0;
	}

	@Override
	public int addUser(User user) throws Exception {
		return 0;
	}

	@Override
	public int updateRoles2(final User userWithNewRoles) throws Exception {
		return 0;
	}

	@Override
	public int updateRoles(User userWithNewRoles) throws Exception {
		return 0;
	}

	@Override
	public int updateUserFields(final User userWithNewRoles)
			throws Exception {
		return 0;
	}
	
	@Override
	public int deleteUser2(String[] logins) throws Exception {
		return 0;
	}

	@Override
	public int deleteUser2(String[] logins, boolean checkPreconditions)
			throws Exception {
		return 0;
	}

	@Override
	public int deleteUser(String login) throws Exception {
		return 0;
	}

	@Override
	public int deactiveUsers(String[] logins, boolean checkPreconditions)
			throws Exception {
		return 0;
	}
	
	@Override
	public int activeUsers(String[] logins, boolean checkPreconditions)
			throws Exception {
		return 0;
	}

	@Override
	public IRealmLockoutValidator getRealmValidator() {
		return null;
	}

	@Override
	public boolean isUserPasswordExpired(final String userName) {
		return false;
	}

	/**
	 * Directory status is not consulted, so this returns true even for users whose account-status
	 * bit marks them disabled.
	 */
	@Override
	public boolean isUserActive(String login) {
		return true;
	}

	@Override
	public boolean acceptsMultipleUserLogin() {
		return true;
	}

	/**
	 * Goes through getUser, so in PUBLIC usage with a non-admin caller the record tested is the
	 * caller's own, not userName's. Any failure, including the standby IllegalStateException, is
	 * logged and yields false instead of propagating.
	 */
	@Override
	public boolean isAdminAccount(String userName) throws RealmValidatorException {
		User testedUser = null;
		try {
			testedUser = getUser(userName);
		} catch (Exception e) {
			log.error("l(0)", "Could not fetch User %s to check his Admin privileges.", userName);
			log.exception("l(0)", e);
		}

		if (testedUser != null) {
			// Compared with adminRoleName(), so the admin fallback applies; role names must match
			// exactly.
			return Arrays.asList(testedUser.roles).contains(adminRoleName());
		}
		log.error("l(0)", "Could not check admin privileges, returned user for %s username was null.", userName);
		return false;
	}

	/**
	 * API tokens are stored only in the database, through userManDB.
	 */
	@Override
	public UserApiToken[] getUserApiTokens(String userName) throws Exception {
		return userManDB.getUserApiTokens(userName);
	}

	@Override
	public String generateUserApiToken(String userName, String tokenName) throws Exception {
		return userManDB.generateUserApiToken(userName, tokenName);
	}

	@Override
	public void deleteUserApiTokens(String userName, String[] tokenNames) throws Exception {
		userManDB.deleteUserApiTokens(userName, tokenNames);
	}

	@Override
	public String getUserNameByUserApiToken(String userApiToken) {
		return userManDB.getUserNameByUserApiToken(userApiToken);
	}

	/**
	 * A read-only standby aborts with an exception before anything else, while a disabled database
	 * only makes the result false; checkAdmin matters only in PUBLIC usage, and both callers here
	 * pass false.
	 */
	private boolean preconditions(String what, boolean checkAdmin) throws IllegalStateException {
		boolean passed = true;
		if(HAStatus.isReadOnlyStandby()) {
			throw new IllegalStateException(STANDBY_SERVER_ERROR);
		}
		if(!DBPoolConnection.isDBEnabled()) {
			passed = false;
		}
		if (!cfg.usage.needsHTTPContextCheck()) {
			log.note(null, "%s prompted internally from UserManagementAD.", what);
		} else {
			HttpContextBridge.Context context = HttpContextBridge.getContext();
			if (context != null) {
				log.note(null, "%s prompted by %s.", what, context.getRemoteUser());
			}
			if (checkAdmin && !userIsAdmin(context)) {
				passed = false;
			}
		}
		return passed;
	}

	private boolean userIsAdmin(HttpContextBridge.Context context) {
		if(context != null && context.isUserInRole(adminRoleName())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Casts the argument to UserManagementDBConfig.Usage, so any other type raises
	 * ClassCastException; only this instance's private config copy changes.
	 */
	@Override
	public void setUsageType(Object o) {
		UserManagementDBConfig.Usage usage = (UserManagementDBConfig.Usage) o;
		cfg.usage = usage;
	}

	/**
	 * Only the standby check applies here; unlike getUser, a disabled database does not stop the
	 * search.
	 */
	@Override
	public User[] getUsersForSynchronization() throws Exception {
		if(HAStatus.isReadOnlyStandby()) {
			throw new IllegalStateException(STANDBY_SERVER_ERROR);
		}
		return getUsers();
	}

	@Override
	public String[] getRolesForSynchronization() throws Exception {
		return getRolesByAttr(cfg.nameAttr);
	}
}
