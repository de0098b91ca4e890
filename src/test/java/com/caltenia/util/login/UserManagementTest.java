/*
 * Integration tests of user management against the "test" PostgreSQL pool. The methods run in name
 * order, a_ to g_, because each relies on rows left by the ones before. a_ creates and seeds the
 * tables, b_ exports, deletes and re-imports them, and later methods add and remove users, roles,
 * lockout counts, TOTP keys and API tokens. freshTables drops all six tables once before the
 * class, asAdmin installs an admin caller before each test, and noCaller clears it after. f_ and
 * g_ also read the log files written through Log.
 */
package com.caltenia.util.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.database.DBConnection;
import com.caltenia.database.DBConnectionConfig;
import com.caltenia.database.DBPoolConnection;
import com.caltenia.log.Log;
import com.caltenia.util.login.realm.IRealmLockoutValidator;
import com.caltenia.util.login.realm.LockoutRealmValidatorDB;
import com.caltenia.util.login.realm.TimingLockoutRealmValidator;
import com.caltenia.util.login.realm.totp.Totp;
import com.caltenia.util.login.realm.totp.TotpLockoutRealmValidatorDB;
import com.caltenia.xplatform.rpc.Caller;
import com.caltenia.xplatform.rpc.HttpContextBridge;
import com.caltenia.xplatform.rpc.PermissionConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.catalina.realm.MessageDigestCredentialHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Against the PostgreSQL of cfg/database/DB.xml, with the settings of cfg/station/userManagement.xml.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserManagementTest {

	/**
	 * Reads the first column of the first row, which suits a single count(*) query.
	 */
	static int count(String sql) throws Exception {
		DBConnection conn = DBPoolConnection.get("test");
		try (java.sql.ResultSet rs = conn.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		} finally {
			DBPoolConnection.release(conn, "test");
		}
	}

	@BeforeClass
	public static void freshTables() throws Exception {
		DBConnection conn = DBPoolConnection.get("test");
		// All six tables go in one statement; CASCADE also removes objects that depend on them.
		conn.executeUpdate("DROP TABLE IF EXISTS totp_users, totp_keys, user_api_tokens, user_roles, roles, users CASCADE");
		conn.commit();
		DBPoolConnection.release(conn, "test");
	}

	@Before
	public void asAdmin() {
		HttpContextBridge.Context admin = new Caller("admin", "127.0.0.1", "admin");
		HttpContextBridge.set(() -> admin);
	}

	@After
	public void noCaller() {
		HttpContextBridge.set(null);
	}

	@Test
	public void a_mainCreatesTablesAndSeedsOnce() throws Exception {
		UserManagement.main(new String[0]);
		assertEquals(1, count("SELECT count(*) FROM users WHERE user_name = 'admin'"));
		assertEquals(3, count("SELECT count(*) FROM roles"));
		assertEquals(1, count("SELECT count(*) FROM user_roles WHERE user_name = 'admin' AND role_name = 'admin'"));
		// A second run must add no user or role, so the seeding is expected to skip existing rows.
		UserManagement.main(new String[0]);
		assertEquals(1, count("SELECT count(*) FROM users"));
		assertEquals(3, count("SELECT count(*) FROM roles"));
	}

	@Test
	public void b_realmUsersExportDeleteImport() throws Exception {
		// Needs the PROJECTDIR environment variable; the export files use this path as their
		// prefix.
		String prefix = new File(System.getenv("PROJECTDIR"), "realm").getPath();
		new File(prefix).getParentFile().mkdirs();
		RealmUsers.main(new String[] { "-dbconfig", "../cfg/database/DB.xml", "-export", prefix });
		RealmUsers.main(new String[] { "-dbconfig", "../cfg/database/DB.xml", "-delete" });
		assertEquals(0, count("SELECT count(*) FROM users"));
		assertEquals(0, count("SELECT count(*) FROM roles"));
		RealmUsers.main(new String[] { "-dbconfig", "../cfg/database/DB.xml", "-import", prefix });
		// The import restores admin with the MD5 digest of "admin", the password that f_ later
		// authenticates with.
		assertEquals(1, count("SELECT count(*) FROM users WHERE user_name = 'admin' AND user_pass = '" + RealmUsers.digest("admin", "MD5") + "'"));
		assertEquals(3, count("SELECT count(*) FROM roles WHERE role_type = 'default'"));
		assertEquals(1, count("SELECT count(*) FROM user_roles"));

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Without -dbconfig only usage text is printed, so System.out is swapped to capture it and
		// restored in finally even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			RealmUsers.main(new String[] { "-export" });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString("UTF-8").contains("-dbconfig <path to DB.xml>"));
	}

	@Test
	public void c_usersAndRolesThroughUserManagement() throws Exception {
		assertEquals(1, UserManagement.addRole("reporter"));
		assertEquals(1, UserManagement.addRole("temporary"));
		User u = new User("jana", "secret123", new String[] { "operator", "reporter" }, "Jana N", "jana@example.org", "+420123");
		assertEquals(1, UserManagement.addUser2(u));
		User back = UserManagement.getUser("jana");
		assertEquals("Jana N", back.realName);
		assertEquals(Arrays.asList("operator", "reporter"), Arrays.asList(back.roles));
		// The stored password is the MD5 digest, not the plain text.
		assertEquals(RealmUsers.digest("secret123", "MD5"), back.password);
		User[] page = UserManagement.getUsers2(null, 0);
		assertTrue(page.length >= 2);

		u.roles = new String[] { "operator" };
		assertEquals(1, UserManagement.updateRoles2(u));
		u.email = "jn@example.org";
		assertEquals(1, UserManagement.updateUserFields(u));
		back = UserManagement.getUser("jana");
		assertArrayEquals(new String[] { "operator" }, back.roles);
		assertEquals("jn@example.org", back.email);

		UserManagement.deactiveUsers(new String[] { "jana" });
		assertFalse(UserManagement.getUser("jana").isActivated);
		UserManagement.activeUsers(new String[] { "jana" });
		assertTrue(UserManagement.getUser("jana").isActivated);

		try {
			// A 5-character password is refused with IllegalStateException; the 10-character one
			// below is accepted.
			UserManagement.changePassword("jana", "short");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Password too short", e.getMessage());
		}
		assertEquals(1, UserManagement.changePassword("jana", "longer1234"));
		assertEquals(RealmUsers.digest("longer1234", "MD5"), UserManagement.getUser("jana").password);

		PermissionConfig security = new PermissionConfig();
		PermissionConfig.Item item = new PermissionConfig.Item();
		item.name = "Reports";
		item.roles = new String[] { "reporter" };
		security.items = new PermissionConfig.Item[] { item };
		// Writes a permission config naming "reporter" into LocalSpace under c/security. Deleting
		// that role is then expected to delete nothing, while the unreferenced "temporary" role
		// goes.
		LocalSpace.getInstance().write("c/security", security);
		assertEquals(0, UserManagement.deleteRoles(new String[] { "reporter" }));
		assertEquals(1, UserManagement.deleteRoles(new String[] { "temporary" }));
		assertFalse(Arrays.asList(UserManagement.getRoles()).contains("temporary"));

		// A caller without the admin argument gets 0 from addRole, and an anonymous caller gets 0
		// from updateUserFields. Admin is restored afterwards because deleteUser must succeed.
		HttpContextBridge.Context nobody = new Caller("eve", "127.0.0.1");
		HttpContextBridge.set(() -> nobody);
		assertEquals(0, UserManagement.addRole("forbidden"));
		HttpContextBridge.Context anonymous = new Caller(null, "127.0.0.1");
		HttpContextBridge.set(() -> anonymous);
		u.email = "eve@example.org";
		assertEquals(0, UserManagement.updateUserFields(u));
		HttpContextBridge.Context admin = new Caller("admin", "127.0.0.1", "admin");
		HttpContextBridge.set(() -> admin);

		assertEquals(1, UserManagement.deleteUser("jana"));
		// A deleted login still yields a User object, but its login field is null.
		assertNull(UserManagement.getUser("jana").login);
	}

	@Test
	public void d_passwordExpiryAndLockouts() throws Exception {
		User u = new User("petr", "petr12345", new String[] { "operator" }, null, null, null);
		UserManagement.addUser2(u);
		assertFalse(UserManagement.isUserPasswordExpired("petr"));
		DBConnection conn = DBPoolConnection.get("test");
		// Pushing the password creation time back 91 days makes the password count as expired.
		conn.executeUpdate("UPDATE users SET user_pass_creationtime = CURRENT_TIMESTAMP - INTERVAL '91 days' WHERE user_name = 'petr'");
		conn.commit();
		DBPoolConnection.release(conn, "test");
		assertTrue(UserManagement.isUserPasswordExpired("petr"));

		IUserManagement store = UserManagement.instance();
		TimingLockoutRealmValidator.TimingLockoutRealmValidatorCfg timingCfg = new TimingLockoutRealmValidator.TimingLockoutRealmValidatorCfg();
		timingCfg.maxFailedAttempts = 3;
		LockoutRealmValidatorDB.LockoutRealmValidatorDBCfg dbCfg = new LockoutRealmValidatorDB.LockoutRealmValidatorDBCfg();
		dbCfg.maxFailedAttempts = 3;
		TotpLockoutRealmValidatorDB.TotpLockoutRealmValidatorDBCfg totpCfg = new TotpLockoutRealmValidatorDB.TotpLockoutRealmValidatorDBCfg();
		totpCfg.maxFailedAttempts = 3;
		// Each of the three validators, given a limit of 3, must stay unlocked before each of
		// three failures, lock after the third, and unlock on reset. The first reset clears counts
		// left from earlier runs.
		for (IRealmLockoutValidator v : new IRealmLockoutValidator[] { timingCfg.getRealmValidator(store),
				dbCfg.getRealmValidator(store), totpCfg.getRealmValidator(store) }) {
			v.resetAccountFailedAttempts("petr");
			for (int i = 0; i < 3; i++) {
				assertFalse(v.getRealmValidatorName(), v.isAccountLocked("petr"));
				v.addAccountFailedAttempt("petr");
			}
			assertTrue(v.getRealmValidatorName(), v.isAccountLocked("petr"));
			v.resetAccountFailedAttempts("petr");
			assertFalse(v.getRealmValidatorName(), v.isAccountLocked("petr"));
		}
		// a login with no row in users has no known lock state
		User ghost = new User("ghost", "ghost12345", new String[] { "operator" }, null, null, null);
		// Fills validatorData for each user passed in; with no users row, the lock state stays
		// null instead of false.
		dbCfg.getRealmValidator(store).getRealmValidatorData(new User[] { ghost });
		assertNull(((LockoutRealmValidatorDB.LockoutValidatorData) ghost.validatorData).isAccountLocked);

		Totp key = TotpLockoutRealmValidatorDB.addTOTPKey("phone", TotpLockoutRealmValidatorDB.generateRawTOTPKey(), "Petr's phone");
		assertNotNull(key.id);
		assertTrue(TotpLockoutRealmValidatorDB.setUserTOTPKeys("petr", Collections.singletonList(key.id)));
		assertEquals(Collections.singletonList(key.id), TotpLockoutRealmValidatorDB.getUserTOTPKeys().get("petr"));
		List<Totp> keys = TotpLockoutRealmValidatorDB.getTOTPKeys();
		// get(0) is the only key, since the tables were dropped before the class ran.
		assertEquals("phone", keys.get(0).identifier);
		assertTrue(TotpLockoutRealmValidatorDB.deleteTOTPKey(Collections.singletonList(key.id)));
		assertTrue(TotpLockoutRealmValidatorDB.getTOTPKeys().isEmpty());
		// Deleting the key also removes its link to the user.
		assertNull(TotpLockoutRealmValidatorDB.getUserTOTPKeys().get("petr"));
	}

	@Test
	public void e_apiTokens() throws Exception {
		// The raw token maps back to its user; once deleted by name, the same token finds nobody.
		String token = UserManagement.generateUserApiToken("admin", "script");
		assertNotNull(token);
		assertEquals("admin", UserManagement.getUserNameByUserApiToken(token));
		assertEquals("script", UserManagement.getUserApiTokens("admin")[0].name);
		UserManagement.deleteUserApiTokens("admin", new String[] { "script" });
		assertEquals(0, UserManagement.getUserApiTokens("admin").length);
		assertNull(UserManagement.getUserNameByUserApiToken(token));
	}

	@Test
	public void f_jdbcRealmAuthenticatesTheAdmin() throws Exception {
		// Builds the realm's JDBC URL from the connection settings of the "test" pool.
		DBConnectionConfig db = DBPoolConnection.getDBCfg("test");
		JDBCRealm realm = new JDBCRealm();
		realm.setDriverName("org.postgresql.Driver");
		realm.setConnectionURL("jdbc:postgresql://" + db.serverName + ":" + db.port + "/" + db.dbName);
		realm.setConnectionName(db.user);
		realm.setConnectionPassword(db.password);
		realm.setUserTable("users");
		realm.setUserNameCol("user_name");
		realm.setUserCredCol("user_pass");
		realm.setUserRoleTable("user_roles");
		realm.setRoleNameCol("role_name");
		// MD5 matches the digest that UserManagement and RealmUsers store in user_pass.
		MessageDigestCredentialHandler md5 = new MessageDigestCredentialHandler();
		md5.setAlgorithm("MD5");
		realm.setCredentialHandler(md5);
		org.apache.catalina.startup.Tomcat tomcat = new org.apache.catalina.startup.Tomcat();
		tomcat.setBaseDir(new File(System.getenv("PROJECTDIR"), "tomcat").getPath());
		tomcat.getEngine().setRealm(realm);
		tomcat.start();
		try {
			Principal admin = realm.authenticate("admin", "admin");
			assertNotNull(admin);
			assertTrue(((org.apache.catalina.realm.GenericPrincipal) admin).hasRole("admin"));
			// A wrong password yields a null principal, not an exception.
			assertNull(realm.authenticate("admin", "wrong"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
		// Today's users log, named by Log.getFileName for the current time.
		String users = new String(Files.readAllBytes(new File(Log.getFileName("users", System.currentTimeMillis())).toPath()), StandardCharsets.UTF_8);
		assertTrue(users, users.contains("User admin at TODO : User admin successfully logged in."));
	}

	@Test
	public void g_userActionsReachUsersLogAndTheCallersLog() throws Exception {
		// through UsersHandler, which cfg/logging.properties registers; a new name each run
		String login = "karel" + System.currentTimeMillis();
		// Opens the per-caller log "user.admin"; the loop then expects the same line in it and in
		// the shared users log.
		UserManagement.createUserActionsLog("admin");
		assertEquals(1, UserManagement.addUser2(new User(login, "karel12345", new String[] { "operator" }, null, null, null)));
		for (String name : new String[] { "users", "user.admin" }) {
			String text = new String(Files.readAllBytes(new File(Log.getFileName(name, System.currentTimeMillis())).toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("User admin at 127.0.0.1 : New user " + login + " with roles [operator] is added."));
		}
		assertEquals(1, UserManagement.deleteUser(login));
	}
}
