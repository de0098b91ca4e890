package com.caltenia.xplatform.rpc;

import com.caltenia.i18n.I18n;
import com.caltenia.log.Log;
import com.caltenia.xplatform.ToXMLStringDecorator;
import com.caltenia.xplatform.X2O;

import java.io.File;
import java.util.HashMap;

/**
 * Security manager for remote procedure calls.
 *
 */
public class SecurityManager {
	
	public static final String SECURITY_BLOCK = "c/security";
	
	protected static final Log log = new Log("security",I18n.tr("Security log"));
	/**
	 * Created eagerly at class load, so the permission file is read once before any static method
	 * can run; every static wrapper goes through this instance.
	 */
	private static final SecurityManager singleton = new SecurityManager();
	
	protected SecurityManager() {
		log.note(null,"---------------------------------------------");
		config = null;
		try {
			// On failure config stays null and falls back to the default below, so the manager
			// always has a non-null configuration.
			config = (PermissionConfig)X2O.mapFromXML(new File(PERMISSION_FILE_NAME));
			log.note(null, "Security settings loaded from file %s", PERMISSION_FILE_NAME);
		} catch (Exception e) {
			log.error(null, "Cannot load permission configuration, default values used.");
			log.exception(null, e);
		}
		if (config == null) config = PermissionConfig.DEFAULT_CONFIG;
	}
	
	//---- Static stubs ------------------------------------------------------------------------------------------------
	
	public static final String PERMISSION_FILE_NAME = "../cfg/station/security.xml";
	
	//---- Shared data and its manipulations ---------------------------------------------------------------------------
	
	private PermissionConfig config;
	
	@RPC(permissions={
		@RPC.Permission(name="SecurityManagement")
	})
	public static void reload() {
		// Checked against the current configuration before reloading, so only callers holding
		// SecurityManagement may swap it.
		checkPermission("SecurityManagement");
		singleton.reloadImpl();
	}

	private synchronized void reloadImpl() {
		try {
			// A failed load keeps the previous config rather than resetting it; only a null result
			// falls back to the defaults.
			config = (PermissionConfig)X2O.mapFromXML(new File(PERMISSION_FILE_NAME));
			log.note(null, "Security settings reloaded from file %s", PERMISSION_FILE_NAME);
		} catch (Exception e) {
			log.error(null, "Cannot load permission configuration, default values used.");
			log.exception(null,e);
		}
		if (config == null) config = PermissionConfig.DEFAULT_CONFIG;
	}
	
	@RPC(permissions={
		@RPC.Permission(name="SecurityManagement")
	})
	public static void setConfig(PermissionConfig config) {
		checkPermission("SecurityManagement");
		singleton.setConfigImpl(config);
	}

	private synchronized void setConfigImpl(PermissionConfig config) {
		// A null argument resets to the default configuration instead of clearing it, keeping
		// config non-null for every check.
		if (config != null) this.config = config;
		else this.config = PermissionConfig.DEFAULT_CONFIG;
		log.note(null, "Security settings changed, new settings:");
		log.note(null, "%s", new ToXMLStringDecorator(this.config));
	}

	//---- Public static wrappers for accessing global data ------------------------------------------------------------

	public static void grantPermission(String name) {
		grantPermission(name,"default action");
	}

	public static void grantPermission(String name, String action) {
		HttpContextBridge.grantPermission(name, action);
	}
	
	public static void denyPermission(String name) {
		denyPermission(name,"default action");
	}
	
	public static void denyPermission(String name, String action) {
		HttpContextBridge.denyPermission(name, action);
	}
	
	@RPC(permissions={
		@RPC.Permission(name="FreePermission")
	})
	public static void checkPermission(String name) throws SecurityException {
		checkPermission(name,"default action");
	}

	@RPC(permissions={
		@RPC.Permission(name="FreePermission")
	})
	public static void checkPermission(String name, String action) throws SecurityException {
		// Reads config without synchronization, so a check running during reload sees either the
		// old or the new configuration.
		singleton.config.checkPermission(name, action);
	}

	public static void checkPermission(String name, String action, HttpContextBridge.Context ctx) throws SecurityException {
		singleton.config.checkPermission(name, action, ctx);
	}

	//---- Target method permission checking algorithms ----------------------------------------------------------------
	
	public static void checkPermission(String className, String methodName, RPC annotation) throws SecurityException {
		singleton.checkPermissionImpl(className,methodName,annotation);
	}
	
	private void checkPermissionEmpty(String className, String methodName) {
		// Strictness 1 and 10 allow annotated methods with no permissions; any other value denies
		// them.
		if ((config.strictness == 1) || (config.strictness == 10)) {
			// Method allowed when no permissions defined
			log.note(null, "Call of method %s.%s(...) without explicit permissions allowed.", className, methodName);
		} else {
			// Method not allowed when no permissions defined
			log.note(null, "Call of annotated method %s.%s(...) without permissions not allowed.", className, methodName);
			throw new SecurityException("Access denied. Consider decreasing the security level.");
		}
	}
	
	/**
	 * Passes on the first permission that succeeds; otherwise rethrows the first failure. An empty
	 * or all-null array throws nothing, so the call is allowed.
	 */
	private void checkPermissionOr(RPC.Permission[] permissions) {
		SecurityException ex = null;
		for (RPC.Permission permission : permissions) {
			if (permission != null) {
				try {
					// in 'or' mode one or more exceptions are possible
					config.checkPermission(permission.name(), permission.action());
					// allow if no exceptions
					return;
				} catch (SecurityException e) {
					if (ex == null) ex = e;
					// in 'or' mode exceptions are possible, but so what?.
				}
			}
		}
		// if there are any exceptions, remember only the first one and throw at the end
		if (ex != null) throw ex;
	}
	
	/**
	 * Every non-null permission must pass; the first failure propagates. An empty array allows the
	 * call.
	 */
	private void checkPermissionAnd(RPC.Permission[] permissions) {
		for (RPC.Permission permission : permissions) {
			if (permission != null) {
				// in 'and' mode no exceptions are allowed
				config.checkPermission(permission.name(), permission.action());
			}
		}
	}
	
	private void checkPermissionImpl(String className, String methodName,	RPC annotation) throws SecurityException {
		// Strictness 0 disables all checks, including for unannotated methods.
		if (config.strictness == 0) return;
		if (annotation == null) {
			// Only strictness 1 lets unannotated methods through; 10 allows annotated methods
			// without permissions but still denies unannotated ones.
			if (config.strictness == 1) {
				// Method allowed if no annotation is present
				log.note(null, "Call of unannotated method %s.%s(...) allowed.", className, methodName);
			} else {
				// Method not allowed when no annotation is present
				log.note(null, "Call of unannotated method %s.%s(...) not allowed.", className, methodName);
				throw new SecurityException("Access denied. Consider decreasing the security level.");
			}
		} else {
			RPC.Permission[] permissions = annotation.permissions();
			if (permissions == null || permissions.length == 0) {
				checkPermissionEmpty(className,methodName);
			} else {
				// Any mode other than OR is treated as AND.
				if (annotation.permissionsMode() == RPC.PermissionsMode.OR) {
					checkPermissionOr(permissions);
				} else {
					checkPermissionAnd(permissions);
				}
			}
		}
	}
	
	/**
	 * Function that allows to check if current user has some permissions 
	 * (kind of examine without exceptions except communication related ones)
	 * @param permissions - array of permssions to be checked
	 * @return hash map where keys are permission names and values are true/false representing have or not
	 */
	@RPC(permissions={
		@RPC.Permission(name="FreePermission")
	})
	public static HashMap<String, Boolean> getPermissions(String[] permissions) {
		
		HashMap<String, Boolean>out=new HashMap<String, Boolean>();
		
		// A null request yields an empty map rather than an exception.
		if (permissions==null) permissions=new String[0];
		
		for (String permission : permissions) {
			Boolean hasPermission=true;
			try {
				// Any exception, not only SecurityException, counts as lacking the permission;
				// duplicate names collapse to one map entry.
				SecurityManager.checkPermission(permission);
			} catch (Exception e) {
				hasPermission=false;
			}
			out.put(permission, hasPermission);
		}
		
		return out;
	}
	
	@RPC(permissions={
		@RPC.Permission(name="SecurityConfigurationReport")
	}, contentType="text/csv;charset=utf-8", contentDisposition="attachment; filename=\"security.csv\"", rawOutput=true)
	public static String toCSV() {
		// Failures are logged and an empty body is returned, so the download never fails outright.
		try {
			return singleton.config.toCSV();
		} catch (Exception e) {
			log.error(null, "Error exporting configuration to CSV!");
			log.note(null, e.toString());
			log.exception(null, e);
			return "";
		}
	}

}
