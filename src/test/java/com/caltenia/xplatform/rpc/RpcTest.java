/*
 * Runs RPC calls through a live `RPCServer` started once for the class, and checks results, remote
 * exceptions, refused and unknown methods. Named objects are registered with `RPCNamingService`
 * and called by uuid until their expiry disposes them. `PermissionConfig` is checked by user, role
 * and address rules at each strictness level, and `SecurityManager` by method annotations. The
 * `Caller` contexts stand in for HTTP requests.
 */
package com.caltenia.xplatform.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltenia.htmlgui.RPCServer;
import com.caltenia.util.Disposable;
import com.caltenia.util.TcpipRule;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RpcTest {

	/**
	 * `disposed` is static, so the test can observe disposal after the naming service has dropped
	 * the instance.
	 */
	public static class Target implements Disposable {
		static final AtomicBoolean disposed = new AtomicBoolean();
		public int base = 10;

		@RPC(permissions = @RPC.Permission(name = "FreePermission"))
		public static int add(Integer a, Integer b) {
			return a + b;
		}

		@RPC(permissions = @RPC.Permission(name = "FreePermission"))
		public static boolean not(boolean b) {
			return !b;
		}

		@RPC(permissions = @RPC.Permission(name = "FreePermission"))
		public static String fail(String why) {
			throw new IllegalArgumentException(why);
		}

		@RPC(permissions = @RPC.Permission(name = "SecurityManagement"))
		public static String secret() {
			return "secret";
		}

		@RPC(permissions = @RPC.Permission(name = "FreePermission"))
		public int plus(Integer a) {
			return base + a;
		}

		public void dispose() {
			disposed.set(true);
		}
	}

	private static RPCServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Listens on port 0 with an empty map; `getURLBase` supplies the address that the requests
		// use.
		server = new RPCServer(0, Collections.<String, String[]>emptyMap());
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void roundTripThroughTheServer() throws Exception {
		RPCResponse ok = new RPCRequest(Target.class.getName(), "add", new Object[] { 2, 3 }).exec(server.getURLBase());
		// The error message is printed if an error class came back.
		assertNull(ok.errMessage, ok.errClass);
		assertEquals(5, ok.result);
		assertEquals(false, new RPCRequest(Target.class.getName(), "not", new Object[] { true }).exec(server.getURLBase()).result);

		RPCResponse failed = new RPCRequest(Target.class.getName(), "fail", new Object[] { "bad input" }).exec(server.getURLBase());
		// An exception thrown by the target is not rethrown locally; it comes back as a class name
		// and a message.
		assertEquals(IllegalArgumentException.class.getName(), failed.errClass);
		assertTrue(failed.errMessage.contains("bad input"));

		// security.xml grants SecurityManagement to the admin role only; the caller is anonymous
		RPCResponse refused = new RPCRequest(Target.class.getName(), "secret", new Object[0]).exec(server.getURLBase());
		// A refused call carries `SecurityException` and no result.
		assertEquals(SecurityException.class.getName(), refused.errClass);
		assertNull(refused.result);

		RPCResponse missing = new RPCRequest(Target.class.getName(), "nothing", new Object[0]).exec(server.getURLBase());
		// Calling a method that does not exist reports `IllegalStateException`.
		assertEquals(IllegalStateException.class.getName(), missing.errClass);
	}

	@Test
	public void namedObjectsLiveUntilTheyExpire() throws Exception {
		RPCNamingService naming = RPCNamingService.getInstance();
		Target target = new Target();
		target.base = 100;
		// Registered with a lifetime argument of 500 and marked for disposal, so its `dispose`
		// runs when it expires.
		String uuid = naming.put(target, 500);
		naming.setToDispose(uuid, true);
		// Passing the uuid invokes the instance method on the registered object: 100 + 5 = 105.
		RPCResponse r = new RPCRequest(Target.class.getName(), "plus", uuid, new Object[] { 5 }).exec(server.getURLBase());
		assertEquals(105, r.result);
		assertEquals(target, naming.get(uuid));
		long end = System.currentTimeMillis() + 70000;   // the cleanup runs every minute; get() would touch it
		// Polls every 200 ms for up to 70 s.
		while (!Target.disposed.get() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(Target.disposed.get());
		// Once disposed, the uuid no longer resolves.
		assertNull(naming.get(uuid));
	}

	/**
	 * Turns a `SecurityException` into false, so each case reads as one assertion.
	 */
	private static boolean allowed(PermissionConfig cfg, String name, HttpContextBridge.Context ctx) {
		try {
			cfg.checkPermission(name, null, ctx);
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	@Test
	public void permissionsByUserRoleAndAddressAtEachStrictness() throws Exception {
		PermissionConfig cfg = new PermissionConfig();
		// Reports is allowed for the role operator or for the user anna.
		PermissionConfig.Item byRole = new PermissionConfig.Item();
		byRole.name = "Reports";
		byRole.roles = new String[] { "operator" };
		byRole.users = new String[] { "anna" };
		PermissionConfig.Item byIp = new PermissionConfig.Item();
		byIp.name = "Logging";
		byIp.mode = PermissionConfig.Item.IP_AND_USER_AUTHORIZED;
		byIp.users = new String[] { "anna" };
		PermissionConfig.Ip subnet = new PermissionConfig.Ip();
		TcpipRule.IpRuleSubnet rule = new TcpipRule.IpRuleSubnet();
		rule.address = "10.1.0.0";
		rule.subnetMask = "255.255.0.0";
		subnet.ipRule = rule;
		PermissionConfig.Ip deny = new PermissionConfig.Ip();
		TcpipRule.IpRuleAddress one = new TcpipRule.IpRuleAddress();
		one.address = "10.1.2.3";
		deny.ipRule = one;
		deny.allow = false;
		byIp.ips = new PermissionConfig.Ip[] { subnet, deny };
		cfg.items = new PermissionConfig.Item[] { byRole, byIp };
		// Must run after the items are set and before any check.
		cfg.xInitialize();

		Caller operator = new Caller("bob", "10.1.0.5", "operator");
		Caller anna = new Caller("anna", "10.1.0.5");
		Caller annaDenied = new Caller("anna", "10.1.2.3");
		Caller stranger = new Caller("eve", "192.168.0.1");

		cfg.strictness = PermissionConfig.STRICTNESS_NONE;
		// At STRICTNESS_NONE even an unlisted caller from another network passes.
		assertTrue(allowed(cfg, "Reports", stranger));

		cfg.strictness = PermissionConfig.STRICTNESS_LOW;
		assertTrue(allowed(cfg, "Reports", operator));
		assertTrue(allowed(cfg, "Reports", anna));
		assertTrue(!allowed(cfg, "Reports", stranger));
		// At low strictness, a name with no item is allowed.
		assertTrue(allowed(cfg, "Unconfigured", stranger));
		assertTrue(allowed(cfg, "Logging", anna));
		assertTrue(!allowed(cfg, "Logging", annaDenied));
		assertTrue(!allowed(cfg, "Logging", operator));

		cfg.strictness = PermissionConfig.STRICTNESS_HIGH;
		// At high strictness, a name with no item is refused unless the caller itself grants it.
		assertTrue(!allowed(cfg, "Unconfigured", stranger));
		assertTrue(allowed(cfg, "FreePermission", stranger));
		// Grants the name on the caller, whose own `checkPermission` then reports it as held.
		stranger.grantPermission("Unconfigured", null);
		assertTrue(allowed(cfg, "Unconfigured", stranger));
		// SecurityManagement has no item here, yet it passes for a caller in the admin role.
		assertTrue(allowed(cfg, "SecurityManagement", new Caller("root", "1.2.3.4", "admin")));

		PermissionConfig twice = new PermissionConfig();
		// Listing the same item name twice makes `xInitialize` fail with a message naming it.
		twice.items = new PermissionConfig.Item[] { byRole, byRole };
		try {
			twice.xInitialize();
			fail();
		} catch (com.caltenia.xplatform.XException e) {
			assertTrue(e.getMessage().contains("Reports"));
		}
	}

	@Test
	public void securityManagerByAnnotationAndStrictness() throws Exception {
		RPC free = Target.class.getMethod("add", Integer.class, Integer.class).getAnnotation(RPC.class);
		RPC admin = Target.class.getMethod("secret").getAnnotation(RPC.class);
		// A caller without a user name, standing in for an anonymous request.
		final Caller nobody = new Caller(null, "127.0.0.1");
		HttpContextBridge.set(() -> nobody);
		try {
			SecurityManager.checkPermission(Target.class.getName(), "add", free);
			SecurityManager.checkPermission(Target.class.getName(), "noAnnotation", (RPC) null);   // strictness 1
			try {
				SecurityManager.checkPermission(Target.class.getName(), "secret", admin);
				fail();
			} catch (SecurityException e) {
				// admin only
			}
			// `getPermissions` reports, per name, whether the current caller holds it; the
			// anonymous caller lacks SecurityManagement.
			assertEquals(Boolean.FALSE, SecurityManager.getPermissions(new String[] { "SecurityManagement" }).get("SecurityManagement"));
		} finally {
			HttpContextBridge.set(null);
		}
	}
}
