/*
 * Static facade over one IUserManagement delegate that is built lazily from an XML config file,
 * with a database-backed default when that file cannot be read. Nearly every public method
 * forwards to instance(). The role, password and user-changing wrappers call notifyListeners()
 * only after the delegate returns normally. The user-list calls may enrich results through the
 * realm lockout validator. The export path builds a translated spreadsheet from a template and
 * writes it under the web root. A per-login map of action logs and a list of listeners are the
 * only shared static state.
 */
package com.caltenia.util.login;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.agentspace.Space;
import com.caltenia.agentspace.SpaceFactory;
import com.caltenia.envidb.reports.XlsExportEngine;
import com.caltenia.htmlgui.HttpContext;
import com.caltenia.htmlgui.LoginFilter.LoginInfo;
import com.caltenia.htmlgui.LoginFilter.LoginInfoDetails;
import com.caltenia.i18n.I18n;
import com.caltenia.log.Log;
import com.caltenia.log.Log.Ctrl;
import com.caltenia.schd.ProcessManager;
import com.caltenia.util.JTime;
import com.caltenia.util.login.realm.IRealmLockoutValidator;
import com.caltenia.util.login.realm.LockoutRealmValidatorDB.LockoutValidatorData;
import com.caltenia.util.login.realm.RealmValidatorException;
import com.caltenia.util.login.realm.TimingLockoutRealmValidator.TimingLockoutValidatorData;
import com.caltenia.util.login.realm.ValidatorData;
import com.caltenia.xplatform.ToXMLStringDecorator;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;
import com.caltenia.xplatform.rpc.HttpContextBridge;
import com.caltenia.xplatform.rpc.HttpContextBridge.Context;
import com.caltenia.xplatform.rpc.PermissionConfig;
import com.caltenia.xplatform.rpc.RPC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Static facade for user management.
 * It provides the following functionality:
 * <ul>
 * <li>User management</li>
 * <li>Password encoding</li>
 * <li>Replacement of user management implementation via factory</li>
 * </ul>
 */
public final class UserManagement {
	
	/**
	 * Lock-status labels used in export cells and in the account-status log message; the export
	 * pairs them with "active" or "deactivated".
	 */
	private static final String UNLOCKED = "unlocked";
	private static final String LOCKED = "locked";
	static final String DIGEST_ALGO = "MD5";
	public static final String APPLICATION_NAME = "UserManagement";
	/**
	 * Package-visible default admin role name; the export code separately checks the literal
	 * "admin".
	 */
	static final String DEFAUL_ADMIN_ROLE = "admin";

	private UserManagement() {
		// nothing
	}
	
	private static final Log LOG = new Log(APPLICATION_NAME);
	/**
	 * Relative to the working directory; the holder reads this file and, when no factory loads
	 * from it, writes a default config back to the same path.
	 */
	private static final String CONFIG = "../cfg/station/userManagement.xml";
	
	/**
	 * One Log per login, created on demand by createUserActionsLog and never removed.
	 */
	private static ConcurrentMap<String, Log> userActionsLogByNameMap = new ConcurrentHashMap<String, Log>();
	/**
	 * add and delete synchronize on this list; notifyListeners iterates it directly.
	 */
	private static List<UserManagementListener> listenersList = new ArrayList<UserManagementListener>();
	
	public static void start() {
		// The first call to instance() triggers holder initialization, which loads the config
		// before the delegate is started.
		instance().start();
	}
	
	public static void createUserActionsLog(String login) {
		// A plain get first avoids building a Log in the common case; putIfAbsent then settles
		// races so only one Log per login is kept.
		Log result = userActionsLogByNameMap.get(login);
		if(null == result) {
			Log userLog = new Log("user." + login, I18n.tr("User actions log for") + " " + login);
			result = userActionsLogByNameMap.putIfAbsent(login, userLog);
			// A null return means this thread's Log won, so the creation is noted exactly once; a
			// losing thread's Log is simply dropped.
			if(null == result) {
				LOG.note(null, "Created user action log '%s'", userLog.getName());				
			}
		}
	}

	/**
	 * Returns null for a login whose log was never created.
	 */
	public static Log getUserActionsLog(String login) {
		return userActionsLogByNameMap.get(login);
	}
	
	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static Integer getUsersCount() throws Exception {
		return instance().getUsersCount();
	}

	public static Integer getUserID(String user_name) throws Exception {
		return instance().getUserID(user_name);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static HashMap<Integer, String> getAllUsersIDs() throws Exception {
		return instance().getAllUsersIDs();
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static User getUser(String userLogin) throws Exception {
		return instance().getUser(userLogin);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static User[] getUsers2(String indexUser, int next) throws Exception {
		// The raw page from the delegate is passed through the realm validator, which returns
		// users carrying lockout data; if the validator fails, the unenriched array is returned
		// instead.
		User[] users = instance().getUsers2(indexUser, next);
		IRealmLockoutValidator validator = getRealmValidator();
		if(null != validator) {
			try {
				return validator.getRealmValidatorData(users);
			} catch (RealmValidatorException e) {
				LOG.exception(null, e);
				return users;
			}
		}
		return users;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static User[] getUsers3() throws Exception {
		// Same enrichment as getUsers2; executeExportUsers relies on it for the lock-status
		// column.
		User[] users = instance().getUsers3();
		IRealmLockoutValidator validator = getRealmValidator();
		if(null != validator) {
			try {
				return validator.getRealmValidatorData(users);
			} catch (RealmValidatorException e) {
				LOG.exception(null, e);
				return users;
			}
		}
		return users;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static User[] getUsers() throws Exception {
		return instance().getUsers();
	}

	@RPC(permissions = @RPC.Permission(name="NotifManager"))
	public static User[] getAllUsersWithData() throws Exception {
		return instance().getAllUsersWithData();
	}

	public static ArrayList<String> getUsedRoles() {
		// Collects the distinct role names referenced by the permission config in the local space,
		// in first-seen order; for example, items with roles [a, b] and [b, c] give [a, b, c].
		// Items with null roles are skipped.
		ArrayList<String> using_roles = new ArrayList<String>();

		try {
			Object x = LocalSpace.readSpace("DATA", "c/security");
			if(x instanceof PermissionConfig) {
				PermissionConfig cfg = (PermissionConfig)x;
				int i = 0;
				int j = 0;
				for(i = 0; i < cfg.items.length; i++) {
					if(cfg.items[i].roles != null) {
						for(j = 0; j < cfg.items[i].roles.length; j++) {
							if(using_roles.indexOf(cfg.items[i].roles[j]) == -1) {
								using_roles.add(cfg.items[i].roles[j]);
							}
						}
					}
				}
				return using_roles;
			}
			// Reached when the space entry is missing or is not a PermissionConfig: an empty list,
			// not null.
			return using_roles;
		} catch(Exception e) {
			LOG.exception(null, e);
			// Any failure, including reading the space, yields null rather than a list.
			return null;
		}
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int deleteRoles(String[] roles_name) throws Exception {
		// Listeners are notified only if the delegate returns; an exception skips notification.
		int result = instance().deleteRoles(roles_name);
		notifyListeners();
		return result;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int deleteRoles(String[] roles_name, boolean checkPreconditions) throws Exception {
		int result = instance().deleteRoles(roles_name, checkPreconditions);
		notifyListeners();
		return result;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int addRole(String role_name) throws Exception {
		int result = instance().addRole(role_name);
		notifyListeners();
		return result;
	}

	public static int addRole(String role_name, boolean checkPreconditions) throws Exception {
		int result = instance().addRole(role_name, checkPreconditions);
		notifyListeners();
		return result;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String[] getRoles() throws Exception {
		return instance().getRoles();
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String[] getRolesOld() throws Exception {
		return instance().getRolesOld();
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int changePassword(String login, String passwd) throws Exception {
		int result = instance().changePassword(login, passwd);
		notifyListeners();
		return result;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int addUser2(User user) throws Exception {
		int result = instance().addUser2(user);
		notifyListeners();
		return result;		
	}

	public static int addUser2(User user, boolean checkPreconditions) throws Exception {
		int result = instance().addUser2(user, checkPreconditions);
		notifyListeners();
		return result;		
	}

	@Deprecated
	public static int addUser(User user) throws Exception {
		int result = instance().addUser(user);
		notifyListeners();
		return result;		
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int updateRoles2(User user) throws Exception {
		int result = instance().updateRoles2(user);
		notifyListeners();
		return result;		
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int updateRoles(User user) throws Exception {
		int result = instance().updateRoles(user);
		notifyListeners();
		return result;		
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int updateUserFields(User user) throws Exception {
		int result = instance().updateUserFields(user);
		notifyListeners();
		return result;		
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int deleteUser2(String[] logins) throws Exception {
		int result = instance().deleteUser2(logins);
		notifyListeners();
		return result;		
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int deleteUser2(String[] logins, boolean checkPreconditions) throws Exception {
		int result = instance().deleteUser2(logins, checkPreconditions);
		notifyListeners();
		return result;		
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int deleteUser(String login) throws Exception {
		int result = instance().deleteUser(login);
		notifyListeners();
		return result;		
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int deactiveUsers(String[] logins) throws Exception {
		// The one-argument form always checks preconditions.
		return deactiveUsers(logins, true);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int deactiveUsers(final String[] logins, boolean checkPreconditions) throws Exception {
		int result = instance().deactiveUsers(logins, checkPreconditions);
		notifyListeners();
		return result;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int activeUsers(final String[] logins) throws Exception {
		return activeUsers(logins, true);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int activeUsers(final String[] logins, boolean checkPreconditions) throws Exception {
		int result = instance().activeUsers(logins, checkPreconditions);
		notifyListeners();
		return result;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String exportUsers() throws UserManagementException{
		// Export of all users: the null list plus the true flag select every login.
		return initExecuteExportUsers(null, true);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String exportUsers(String[] listOfUsers) throws UserManagementException{
		// Export of a chosen subset; a null array here is rejected inside executeExportUsers.
		return initExecuteExportUsers(listOfUsers, false);
	}
	
	/**
	 * Logs the resulting path on success; any failure is logged and rethrown as
	 * UserManagementException built from the exception's toString, without keeping the cause.
	 */
	private static String initExecuteExportUsers(String[] listOfUsers, boolean isExportUsersCalled) throws UserManagementException{
		String resultFileName;
		try {
			resultFileName = executeExportUsers(listOfUsers, isExportUsersCalled);
			LOG.note(null, "Result: 'exportUsers returns: %s'", resultFileName);
			return resultFileName;
		} catch (Exception e){
			LOG.exceptionCtrl(Ctrl.L0, e);
			throw new UserManagementException(e.toString());
		}
	}	

	/**
	 * Builds the user export: it loads enriched users, filters and sorts them, reads the title and
	 * header labels from the template and translates them, fills one nine-column row per user,
	 * then writes everything through XlsExportEngine. It returns the path relative to the web
	 * root.
	 */
	private static String executeExportUsers(String[] requestedLogins, boolean isExportUsersCalled) throws Exception {
		int NUMBER_OF_COLUMNS = 9;
		String OUTPUT_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
		String PATH_TO_IMS = "../tomcat/webapps";
		String PATH_TO_TEMPLATE = "../cfg/userManagement/exportTemplate.xls";
		String PATH_TO_TEMP_DIR = "/ims/data/tmp/";
		String OUTPUT_FILENAME = "userManagementExportData.xls";

		HttpContext context = HttpContext.getContext();
		// Without an HTTP context, such as a call from a background thread, labels are translated
		// to English.
		final String language = context != null ? context.getLanguage() : "en";

		LOG.note(null, "Method executeExportUsers started");

		// Users are loaded before the argument checks below, so a bad call still costs a full user
		// query.
		User [] allUsers = getUsers3();
		int sizeOfArray = allUsers.length;
		String[] arrayOfUsers = null;

		// Flag and list must agree: false with null is an illegal argument, and true with a list
		// is a UserManagementException; true with null exports every login, and false with a list
		// exports that list.
		if (!isExportUsersCalled && requestedLogins == null){
			String errorMsg = "exportUsers was called with null parameter";
			IllegalArgumentException e = new IllegalArgumentException(errorMsg);
			LOG.exceptionCtrl(Ctrl.L0, e);
			throw e;
		}
		else if(isExportUsersCalled && requestedLogins != null){
			String errorMsg = "exportUsers was called with prefilled parameter ";
			UserManagementException e = new UserManagementException(errorMsg + Arrays.toString(requestedLogins));
			LOG.exceptionCtrl(Ctrl.L0, e);
			throw e;
		}
		else if (isExportUsersCalled && requestedLogins == null){
			arrayOfUsers = new String [sizeOfArray];
			for(int i = 0 ; i < allUsers.length ; i++){
				arrayOfUsers[i] = allUsers[i].login;
			}
		}

		// Filter existing users if selected from list

		final List<String> listOfUsers = 
				Arrays.asList(arrayOfUsers == null ? requestedLogins : arrayOfUsers);
		// Keeps each known user whose login appears exactly once in the list; unknown logins are
		// ignored. For example, [bob, bob, ann] keeps only ann, because bob counts 2.
		// Stream.of(list).flatMap just streams the list's elements.
		List<User> filteredUsers = 
				Arrays.asList(allUsers)
				.stream()
				.filter(user -> Stream.of(listOfUsers)
						.flatMap(Collection::stream)
						.filter(selectedLogin -> user.login.equals(selectedLogin)).count() == 1)
				.collect(Collectors.toList());

		// The sort below compares lowercased logins, so [Bob, alice] becomes [alice, Bob].
		User [] users = filteredUsers.toArray(new User[0]);

		// Sort alphabetically ascending
		Arrays.sort(users, (first, second) -> 
		first.login.toLowerCase().compareTo(second.login.toLowerCase()));	

		LOG.note(null, "Number of selected users: %d", users.length);
		LOG.note("l(2)", "Selected users: %s", Arrays.asList(users));


		// The template is opened only to read its labels; the same path is also given to the
		// engine as the layout. The workbook is closed in the final finally block.
		Workbook workbook = 
				WorkbookFactory.create(new FileInputStream( new File(PATH_TO_TEMPLATE)));

		final String NO_CONTEXT = "";
		final int FIRST_POSITION = 0;
		final int FOURTH_ROW = 3;
		// Title is cell A1 of the first sheet; headers are on row index 3, the fourth row, and the
		// first nine cells of that row are read.
		Cell titleOfDocument = workbook.getSheetAt(FIRST_POSITION).getRow(FIRST_POSITION).getCell(FIRST_POSITION);
		Row rowWithHeaders = workbook.getSheetAt(FIRST_POSITION).getRow(FOURTH_ROW);

		String[][] titleData = new String[][]{ 
			{I18n.tr2(titleOfDocument.getStringCellValue(), NO_CONTEXT, language)} 
		};
		String[][] headingRowData = new String[1][];
		String[] headingRow = IntStream.range(0, NUMBER_OF_COLUMNS)
				.mapToObj(columnIndex -> rowWithHeaders.getCell(columnIndex).getStringCellValue())
				.toArray(String[]::new);
		// Each header label is translated on its own with an empty context, into the language
		// chosen above.
		headingRowData[0] = IntStream.range(0, headingRow.length)
				.mapToObj(columnIndex -> I18n.tr2(headingRow[columnIndex], NO_CONTEXT, language))
				.toArray(String[]::new);

		// Columns in order: login, real name, email, SMS number, line id, roles, status, last
		// login, password expiry. A column that is skipped with colIndex++ stays null.
		String[][] data = new String[users.length][NUMBER_OF_COLUMNS];

		int rowIndex = 0;
		final String DELIMITER = ", ";

		for (User u : users) {
			int colIndex = 0;
			data[rowIndex][colIndex++] = u.login;
			data[rowIndex][colIndex++] = u.realName;
			data[rowIndex][colIndex++] = u.email;
			data[rowIndex][colIndex++] = u.smsNumber;
			data[rowIndex][colIndex++] = u.lineId;
			StringBuilder bld = new StringBuilder();
			boolean isAdmin = false;

			// Get roles
			for (String r : u.roles) { bld.append(r).append(DELIMITER); if (r.equals("admin")) isAdmin=true; }
			// For roles [admin, ops] the builder holds "admin, ops, "; trim gives "admin, ops,"
			// and the substring drops the comma, giving "admin, ops". With no roles the cell is
			// left null.
			String roles = bld.toString().trim(); // Trim space after separator
			// Get rid of last separator
			if (roles.length() > 0) {
				data[rowIndex][colIndex++] = roles.substring(0, roles.length() - 1);
			} else {
				colIndex++;
			}
				
			// Get Status of locking
			ValidatorData validatorData = u.validatorData;
			// Status reads "active / locked", "active / unlocked", or "<state> / -". The dash is
			// used for admins and for unknown validator data; without validator data the cell
			// stays null.
			if(null != validatorData) {
				final String delimiter = " / ";
				final String isActive = u.isActivated ? "active" : "deactivated";
				
				if(validatorData instanceof LockoutValidatorData) {
					LockoutValidatorData lockoutValidatorData = (LockoutValidatorData) validatorData;
					
					if (!isAdmin) {
						// Boolean.TRUE.equals treats a null lock flag as unlocked.
						if (Boolean.TRUE.equals(lockoutValidatorData.isAccountLocked)) data[rowIndex][colIndex++] = isActive + delimiter + LOCKED;
						else data[rowIndex][colIndex++] = isActive + delimiter + UNLOCKED;
					} else {
						data[rowIndex][colIndex++] = isActive + delimiter + "-";
					}					
				} else if(validatorData instanceof TimingLockoutValidatorData) {
					TimingLockoutValidatorData timingLockoutValidatorData = (TimingLockoutValidatorData) validatorData;
					
					if (!isAdmin) {
						if (timingLockoutValidatorData.isAccountLocked) data[rowIndex][colIndex++] = isActive + delimiter + LOCKED;
						else data[rowIndex][colIndex++] = isActive + delimiter + UNLOCKED;
					} else {
						data[rowIndex][colIndex++] = isActive + delimiter + "-";
					}
				}
				else {
					data[rowIndex][colIndex++] = isActive + delimiter + "-";
				}
				
				
			} else {
				colIndex++;
			}

			// Get last login
			Space appSpace = SpaceFactory.getInstance();
			LoginInfo lastLoginsInfo = (LoginInfo)appSpace.read("system/LastLogins");
			LoginInfoDetails lastTimeLogged = lastLoginsInfo.lastLogins.get(u.login);
			if (null != lastTimeLogged) {
				data[rowIndex][colIndex++] = JTime.getDefault().format(lastTimeLogged.loggedTime, OUTPUT_DATE_FORMAT);
			} else {
				data[rowIndex][colIndex++] = "-";
			}
			// Check accountPassExpirationTime
			if (null != u.accountPassExpirationTime && null != lastTimeLogged) {
				if (null != lastTimeLogged.loggedTime) {
					data[rowIndex][colIndex++] = JTime.getDefault().format(u.accountPassExpirationTime, OUTPUT_DATE_FORMAT);
				} else {
					data[rowIndex][colIndex++] = "-";
				}
			} else {
				data[rowIndex][colIndex++] = "-";
			}
			rowIndex++;
		}

		Map<String, String> params = new HashMap<String, String>();
		XlsExportEngine engine = new XlsExportEngine();
		params.put("xlstemplate", PATH_TO_TEMPLATE);
		// Writes to ../tomcat/webapps/ims/data/tmp/userManagementExportData.xls but returns only
		// /ims/data/tmp/userManagementExportData.xls. The fixed name means each export overwrites
		// the previous file.
		String resultFileName = PATH_TO_TEMP_DIR + OUTPUT_FILENAME;	
		engine.init(new File(PATH_TO_IMS + resultFileName), params);

		// The inner finally flushes the report even if a write fails. The outer catch turns the
		// failure into UserManagementException carrying only the message, and the workbook is
		// closed in every case.
		try {
			try {
				engine.writeReportHeader();
				engine.writeData(0, titleData, "TitleData", 0);
				engine.writeData(0, headingRowData, "HeaderData", 0);
				engine.writeData(0, data, "MainData", 0);
			} finally {
				engine.flushReport();
			}
		} catch (Exception e) {
			LOG.exceptionCtrl(Ctrl.L0, e);
			throw new UserManagementException(e.getMessage());
		} finally { 
			workbook.close();
		}

		LOG.note(null, "Method exportUsers created file: %s", resultFileName);
		LOG.note(null, "Method exportUsers run successfully");
		return resultFileName;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int isAdmin() {
		// Returns 1 or 0 rather than a boolean, using the delegate's admin role name.
		return isUserInRole(instance().adminRoleName());
	}
	
	public static boolean isInternal() {
		// True only when the delegate is the database implementation.
		if(instance() instanceof UserManagementDB) {
			return true;
		}
		return false;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int isUserInRole(final String role) {
		Context ctx = HttpContextBridge.getContext();
		// With no request context, such as on a non-HTTP thread, the answer is 0.
		return (ctx != null && ctx.isUserInRole(role)) ? 1 : 0;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String getRemoteUser() {
		return HttpContextBridge.getContext().getRemoteUser();
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static int getUID(String login) {
		// The UID is String.hashCode, so distinct logins can share one; for example "Aa" and "BB"
		// both hash to 2112.
		return login.hashCode();
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String getLoginFromUID(int UID) {
		// Inverse of getUID: it refuses to answer when any two logins collide, then scans linearly
		// and returns null when no login matches.
		User[] users;
		try {
			users = getUsers();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to list users!", e);
		}
		if (uidClash(users)) {
			throw new IllegalStateException("User ID name clash!");
		}
		for (User u : users) {
			if (u.login.hashCode() == UID) {
				return u.login;
			}
		}
		return null;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static boolean uidClash(User[] users) {
		// Pairwise O(n²) check; equal logins are skipped, so duplicates of one login do not count
		// as a clash.
		for (User u : users) {
			for (User o : users) {
				if (!u.login.equals(o.login) && u.login.hashCode() == o.login.hashCode()) {
					return true;
				}
			}
		}
		return false;
	}

	
	public static void main(String[] args) {
		// Registers the application log with a translated description, starts the delegate, then
		// reports ready and exit to the process manager.
		new Log(APPLICATION_NAME, I18n.tr("User management log"));
		start();
		ProcessManager.processReady();
		ProcessManager.processExit();
	}
	
	/**
	 * The JVM initializes this holder once, on the first instance() call. INSTANCE is initialized
	 * before CONFG_CLASS_NAME, so a default config written by fromConfig is the file that
	 * getConfigClassName then reads, and the file is parsed twice.
	 */
	private static final class SingletonInstanceHolder {

		private static final IUserManagement INSTANCE = fromConfig();
		private static final String CONFG_CLASS_NAME = getConfigClassName();
		 
		/**
		 * Falls back to UserManagementDBConfig when the file is missing, unparsable or maps to
		 * null, and tries to persist that default; a failed write is only logged.
		 * setIfActive(true) runs before the delegate is returned.
		 */
		private static IUserManagement fromConfig() {
			UserManagementFactory factory = null;
			try {
				factory = (UserManagementFactory)X2O.mapFromXML(new File(CONFIG));
				if (null != factory) {
					LOG.noteCtrl(Ctrl.L0, "User management factory config loaded %s", factory.getUserManagement().getClass().getSimpleName());
				}
			} catch(Exception e) {
				LOG.warningCtrl(Ctrl.L0, "Unable to load UserManagementFactory config file %s: %s - %s. Using default UserManagementFactory instead.", CONFIG, e.getClass().getName(), e.getMessage());
				LOG.exceptionCtrl(Ctrl.L1, e);
			}
			if(null == factory) {				
				LOG.note("l(0)", "Setting default UserManagementDBConfig as factory.");				
				factory = new UserManagementDBConfig();
				try {
					X2O.mapToXML(new File(CONFIG), factory);
				} catch (IOException e) {
					LOG.exception(null, e);
				} catch (XException e) {
					LOG.exception(null, e);
				}
			}
			factory.setIfActive(true);
			return factory.getUserManagement();
		}

		/**
		 * Returns the factory class's simple name, not the delegate's, or "UserManagementDBConfig"
		 * when loading fails.
		 */
		private static String getConfigClassName() {
			String userManagementConfigName = null;
			UserManagementFactory factory = null;
			try {
				factory = (UserManagementFactory)X2O.mapFromXML(new File(CONFIG));
				if (null != factory) {
					userManagementConfigName = factory.getClass().getSimpleName(); 
				}
			} catch(Exception e) {
				LOG.warningCtrl(Ctrl.L0, "Unable to load UserManagementFactory config file %s: %s - %s. Using default UserManagementFactory instead.", CONFIG, e.getClass().getName(), e.getMessage());
				LOG.exceptionCtrl(Ctrl.L1, e);
			}
			if(null == factory) {	
				userManagementConfigName = "UserManagementDBConfig";
			}
			return userManagementConfigName;
		}

	}
	
	/**
	 * May be null when the delegate has no lockout validator; callers here check for that.
	 */
	public static IRealmLockoutValidator getRealmValidator() {
		return instance().getRealmValidator();
	}

	public static boolean isUserActive(String userName) {
		return instance().isUserActive(userName);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static boolean isAdminAccount(String userName) throws RealmValidatorException {
		return instance().isAdminAccount(userName);
	}

	public static boolean acceptsMultipleUserLogin() {
		return instance().acceptsMultipleUserLogin();
	}
	
	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String getRealmValidatorName() {
		// Null when no lockout validator is configured.
		IRealmLockoutValidator validator = getRealmValidator();
		if(null != validator) {
			return validator.getRealmValidatorName();
		}
		return null;
	}
	
	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String getUserManagementInstanceName() {
		// Calling instance() here forces holder initialization if it has not happened yet.
		if(null != instance()) {
			return instance().getClass().getSimpleName();
		}
		return null;
	}
	
	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String getUserManagementInstanceConfigName() {
		if(null != instance()) {
			return SingletonInstanceHolder.CONFG_CLASS_NAME;
		}
		return null;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static Boolean setRealmValidatorAccountStatus(String[] users, Boolean type) throws UserManagementException {
		// Only callers whose HTTP context has the admin role may change lock status.
		if(isAdmin() == 0) {
			throw new UserManagementException("Operation is not permitted, user must have admin privileges!");
		}
		
		IRealmLockoutValidator validator = getRealmValidator();
		if(null != validator) {
			try {
				Boolean valueToSet = validator.setRealmAccountStatus(users, type);
				// A true type is logged as locked; false or null is logged as unlocked. The method
				// returns the validator's result, or false when there is no validator or it
				// throws.
				LOG.note(null, "Updated account status for users: %s, account: %s"
						, new ToXMLStringDecorator(users)
						, ( (null != type) && (type.booleanValue()) ) ? LOCKED : UNLOCKED);
				return valueToSet;
			} catch (RealmValidatorException e) {
				LOG.exception(null, e);
			}
		}
		return false;
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static boolean isUserPasswordExpired(String userName) {
		return instance().isUserPasswordExpired(userName);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static UserApiToken[] getUserApiTokens(String userName) throws Exception {
		return instance().getUserApiTokens(userName);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static String generateUserApiToken(final String userName, final String tokenName) throws Exception {
		return instance().generateUserApiToken(userName, tokenName);
	}

	@RPC(permissions = @RPC.Permission(name="FreePermission"))
	public static void deleteUserApiTokens(final String userName, final String[] tokenNames) throws Exception {
		instance().deleteUserApiTokens(userName, tokenNames);
	}

	public static String getUserNameByUserApiToken(String userApiToken) {
		return instance().getUserNameByUserApiToken(userApiToken);
	}
	
	static IUserManagement instance() {
		// The first call loads the config and builds the delegate; later calls return the same
		// object.
		return SingletonInstanceHolder.INSTANCE;
	}
	
	static String digest(String pass, String algo) {
		return RealmUsers.digest(pass, algo);
	}

	// BEGIN listeners
	public static void addUserManagementListener(UserManagementListener aListener) {
		// Listeners are rejected when null, registered with the realm validator if one exists, and
		// appended to the local list under its lock; adding one twice means it is notified twice.
		LOG.note(null, "Adding listener");
		if(null == aListener) {
			throw new IllegalArgumentException("Listener is null");
		}
		synchronized(listenersList) {
			IRealmLockoutValidator realmLockoutValidator =  getRealmValidator();
			if(null != realmLockoutValidator) {
				LOG.note(null, "realLockoutValidator is not null, Adding listener");
				realmLockoutValidator.addUserManagementListener(aListener);
			}
			listenersList.add(aListener);
			LOG.note(null, "Listener added, length of list: %s", listenersList.size());
		}
	}

	public static void delUserManagementListener(UserManagementListener aListener) {
		// Mirrors the add: the listener is removed from the validator if present, then one
		// occurrence is removed from the local list.
		LOG.note(null, "Deleting listener");
		if(null == aListener) {
			throw new IllegalArgumentException("Listener is null");
		}
		synchronized(listenersList) {
			IRealmLockoutValidator realmLockoutValidator =  getRealmValidator();
			if(null != realmLockoutValidator) {
				LOG.note(null, "realLockoutValidator is not null, Deleting listener");
				realmLockoutValidator.delUserManagementListener(aListener);
			}
			listenersList.remove(aListener);
			LOG.note(null, "Listener removed, length of list: %s", listenersList.size());
		}
	}

	private static void notifyListeners() {
		// Listeners run on the calling thread after the change is made; an exception from one
		// listener stops the rest and reaches the caller.
		LOG.note(null, "Notifing listeners");
		for(UserManagementListener aListener : listenersList) {
			aListener.userManagementUpdated();
		}
	}	
	// END listeners
	
	public static class UserManagementException extends Exception{

		private static final long serialVersionUID = 1L;

		/**
		 * Used for export failures and for the admin check on account-status changes.
		 */
		public UserManagementException(String msg) {
			super(msg);
		}

		public UserManagementException(Throwable e) {
			super(e);
		}

	}
}
