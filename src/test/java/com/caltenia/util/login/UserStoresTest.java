/*
 * Exercises the user stores against a local LDAP directory and the "test" database, with tests run
 * in name order because each one builds on state left by the earlier ones. `startDirectory` serves
 * the example LDIF on the port named in adClient.xml, drops the user tables and then runs
 * `UserManagement.main`, so every run starts from an empty schema. The tests then check the AD
 * client log, the AD store, the tomcat-users and empty stores, a sync from the directory into the
 * database, the timed sync agent and the Excel user export. The static directory, the database and
 * `LocalSpace` are shared across all tests.
 */
package com.caltenia.util.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltenia.agentspace.Agent;
import com.caltenia.agentspace.LocalSpace;
import com.caltenia.database.DBConnection;
import com.caltenia.database.DBPoolConnection;
import com.caltenia.htmlgui.LoginFilter;
import com.caltenia.log.Log;
import com.caltenia.mgmt.BITEBlock;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.rpc.Caller;
import com.caltenia.xplatform.rpc.HttpContextBridge;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The example directory of cfg/ad on UnboundID's in-memory server, and the database store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserStoresTest {

	/**
	 * Started once in `startDirectory` and shut down in `stopDirectory`, so every test talks to
	 * the same listener.
	 */
	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		UserManagementADConfig cfg = X2O.mapFromXML(new File("../cfg/ad/adClient.xml"));
		int port = Integer.parseInt(cfg.providerURL.replaceAll(".*:", ""));
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=org");
		// A null schema turns off schema checking in the in-memory server, so entries with
		// directory-specific attributes import as they are.
		config.setSchema(null);
		// Binds to the loopback address only, on the port the client config expects, without a
		// custom socket factory.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		directory = new InMemoryDirectoryServer(config);
		// The true flag clears any existing entries before the LDIF is loaded.
		directory.importFromLDIF(true, "../cfg/ad/directory.ldif");
		directory.startListening();
		DBConnection conn = DBPoolConnection.get("test");
		// CASCADE also removes dependent objects, so the tables can be dropped in any order and
		// `UserManagement.main` then runs against a database without them.
		conn.executeUpdate("DROP TABLE IF EXISTS totp_users, totp_keys, user_api_tokens, user_roles, roles, users CASCADE");
		conn.commit();
		DBPoolConnection.release(conn, "test");
		UserManagement.main(new String[0]);
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	/**
	 * Reads the config file afresh on each call and returns a new store; the cast holds only while
	 * that config yields an AD store.
	 */
	private static UserManagementAD ad() throws Exception {
		UserManagementADConfig cfg = X2O.mapFromXML(new File("../cfg/ad/adClient.xml"));
		cfg.usage = UserManagementDBConfig.Usage.INTERNAL;
		return (UserManagementAD) cfg.getUserManagement();
	}

	@Test
	public void a_adClientLogsTheGroupMembers() throws Exception {
		ADClient.main(new String[] { "../cfg/ad/adClient.xml" });
		// The log name is computed from the current time, so this must resolve to the same file
		// `ADClient.main` has just written.
		String log = new String(Files.readAllBytes(new File(Log.getFileName("ADClient", System.currentTimeMillis())).toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("AD: CN=Olga Operator"));
		assertTrue(log, log.contains("AD: CN=Dan Disabled"));
		// The admin entry exists in the directory, but it must not be logged as a member of the
		// configured group.
		assertFalse(log, log.contains("AD: CN=Admin User"));
	}

	@Test
	public void b_activeDirectoryStore() throws Exception {
		UserManagementAD store = ad();
		assertEquals(Arrays.asList("admin", "operator"), Arrays.asList(store.getRoles()));
		Map<String, User> users = new HashMap<String, User>();
		// Keyed by login, so two users with the same login would count as one.
		for (User u : store.getUsers()) {
			users.put(u.login, u);
		}
		assertEquals(3, users.size());
		assertArrayEquals(new String[] { "operator" }, users.get("olga").roles);
		assertEquals("olga@example.org", users.get("olga").email);
		assertTrue(users.get("olga").isActivated);
		// dan exists in the directory but is disabled there, so he must come back not activated.
		assertFalse(users.get("dan").isActivated);
		assertEquals("Olga", store.getUser("olga").realName);
		// An unknown login yields null rather than an exception.
		assertNull(store.getUser("nobody"));
	}

	@Test
	public void c_tomcatUsersAndEmptyStores() throws Exception {
		// If PROJECTDIR is not set, the parent is null and `File` resolves the name against the
		// working directory.
		File file = new File(System.getenv("PROJECTDIR"), "tomcat-users.xml");
		Files.write(file.toPath(), ("<tomcat-users><role rolename=\"manager\"/><role rolename=\"admin\"/>"
				+ "<user username=\"tom\" password=\"cat\" roles=\"manager, admin\" fullname=\"Tom Cat\"/></tomcat-users>")
				.getBytes(StandardCharsets.UTF_8));
		UserManagementTUConfig cfg = new UserManagementTUConfig();
		cfg.usersCfg = file.getPath();
		IUserManagement tu = cfg.getUserManagement();
		User tom = tu.getUsers()[0];
		assertEquals("tom", tom.login);
		assertEquals("cat", tom.password);
		assertEquals("Tom Cat", tom.realName);
		// The roles attribute "manager, admin" must be split and trimmed into two names.
		assertArrayEquals(new String[] { "manager", "admin" }, tom.roles);
		assertArrayEquals(new String[] { "manager", "admin" }, tu.getRoles());
		// Adding a role to this store reports 0 changed rows.
		assertEquals(0, tu.addRole("x"));

		IUserManagement empty = new UserManagementEmptyConfig().getUserManagement();
		assertEquals(0, empty.getUsers().length);
		assertNull(empty.getUser("tom"));
	}

	@Test
	public void d_syncFromTheDirectoryIntoTheDatabase() throws Exception {
		UserManagementDBConfig dbCfg = new UserManagementDBConfig();
		dbCfg.usage = UserManagementDBConfig.Usage.INTERNAL;
		IUserManagement db = dbCfg.getUserManagement();
		db.addRole("obsolete");
		// Seeds a user that the directory does not have, plus a role used only by that user.
		db.addUser2(new User("gone", "gone12345", new String[] { "obsolete" }, null, null, null));
		// olga is seeded with stale data (wrong role, name and email) so that the sync must
		// overwrite her.
		db.addUser2(new User("olga", "olga12345", new String[] { "admin" }, "Old name", "old@example.org", null));

		new BasicUserSync(ad(), db, new Log("sync")).syncChanges();

		Map<String, User> users = new HashMap<String, User>();
		for (User u : db.getUsers()) {
			users.put(u.login, u);
		}
		// The key set is passed as the message, so a failure shows which logins were left.
		assertEquals(users.keySet().toString(), 3, users.size());
		assertNull(users.get("gone"));
		assertArrayEquals(new String[] { "operator" }, users.get("olga").roles);
		assertEquals("olga@example.org", users.get("olga").email);
		assertNotNull(users.get("dan"));
		assertFalse(Arrays.asList(db.getRoles()).contains("obsolete"));
		// A result of 1 shows that dan, who exists only in the directory, was inserted as a
		// database row.
		assertEquals(1, db.changePassword("dan", "dan1234567"));
	}

	@Test
	public void e_userSyncAgentSyncsOnItsTimer() throws Exception {
		// Starts the agent by class name, then polls its BITE entry in `LocalSpace` every 500 ms
		// for up to 40 s; the key is spelled exactly as the agent publishes it.
		Agent.main(new String[] { UserSyncAgent.class.getName() });
		long end = System.currentTimeMillis() + 40000;
		BITEBlock bite = null;
		while (System.currentTimeMillis() < end) {
			bite = (BITEBlock) LocalSpace.getInstance().read("BITE/UserManagement/SynchronizationAget");
			if (bite != null && bite.statusStringEN.startsWith("Users synced OK")) {
				break;
			}
			Thread.sleep(500);
		}
		// Reports "no BITE" when the agent never published an entry within the time limit.
		assertTrue(bite == null ? "no BITE" : bite.statusStringEN, bite != null && bite.statusStringEN.startsWith("Users synced OK"));
		assertEquals(0, bite.code);
	}

	@Test
	public void f_exportUsersWritesOneRowPerUser() throws Exception {
		LoginFilter.LoginInfo logins = new LoginFilter.LoginInfo();
		LoginFilter.LoginInfoDetails details = new LoginFilter.LoginInfoDetails();
		// A last login at time 0 is expected in the export as "01.01.1970 00:00:00".
		details.loggedTime = 0L;
		logins.lastLogins.put("admin", details);
		LocalSpace.getInstance().write("system/LastLogins", logins);
		HttpContextBridge.Context admin = new Caller("admin", "127.0.0.1", "admin");
		// The export runs as the admin caller; the bridge is reset in `finally` so that later code
		// does not inherit this context.
		HttpContextBridge.set(() -> admin);
		try {
			String file = UserManagement.exportUsers();
			User[] users = UserManagement.getUsers3();
			// `exportUsers` returns a path relative to the webapps folder.
			try (Workbook wb = WorkbookFactory.create(new FileInputStream(new File("../tomcat/webapps" + file)))) {
				Sheet sheet = wb.getSheetAt(0);
				assertEquals("Users", sheet.getRow(0).getCell(0).getStringCellValue());
				assertEquals("Login", sheet.getRow(3).getCell(0).getStringCellValue());
				// `getLastRowNum` is zero-based: rows 0 to 3 hold the title and header, and users
				// start at row 4, so 3 users end at row 6 = 4 + 3 - 1.
				assertEquals(4 + users.length - 1, sheet.getLastRowNum());
				assertEquals("admin", sheet.getRow(4).getCell(0).getStringCellValue());
				assertEquals("01.01.1970 00:00:00", sheet.getRow(4).getCell(7).getStringCellValue());
			}
		} finally {
			HttpContextBridge.set(null);
		}
	}
}
