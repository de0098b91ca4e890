/*
 * Holds the security permission settings (a strictness level and a list of permission items) and
 * decides, for each request context, whether it may use a named permission and action. After
 * xInitialize indexes the items by name and then action, checkPermission runs the check: skip
 * rules, the strictness level, the item's free flag, then user/role and IP matching by the item's
 * mode, with an implicit grant for the admin role. It also lists known permission names for the
 * configuration editor (from a list file, an optional database call made by reflection, and the
 * security file) and renders a CSV report. The static RPC methods read the security file, edit its
 * items array and pass the result to LoaderAgent under BLOCK_NAME.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.htmlgui.ProfileParser;
import com.caltenia.i18n.I18n;
import com.caltenia.ims.cfg.Station;
import com.caltenia.log.Log;
import com.caltenia.util.JTime;
import com.caltenia.util.TcpipRule;
import com.caltenia.xplatform.Conf.EnumItem;
import com.caltenia.xplatform.JS;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XCfg;
import com.caltenia.xplatform.XCfg.Variant;
import com.caltenia.xplatform.XException;
import com.caltenia.xplatform.XInitializable;
import com.caltenia.xplatform.rpc.RPC.Permission;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JS(files = @JS.File(name="../tomcat/webapps/ims/js/PermissionConfig.js"))
@XCfg(label="Security permissions")
public class PermissionConfig implements XInitializable {

	/**
	 * Relative path of the security configuration; readConfigFromFile, writeToBlock and
	 * enumEnviDBStationPerms all read or write this file directly, not the in-memory instance.
	 */
	public static final String CONFIG_FILE_NAME = "../cfg/station/security.xml"; 
	public static final String PERMISSION_LIST_FILE_NAME = "../cfg/htmlgui/permissions.xml"; 

	protected static final Log log = new Log("security");
	/**
	 * Action key used when an item has no action or a caller passes a null action, so both sides
	 * of the lookup agree.
	 */
	public static final String DEFAULT_ACTION = "default action";

	/**
	 * In checkPermission only STRICTNESS_NONE and STRICTNESS_LOW take their own paths; MEDIUM,
	 * HIGH and any other value follow the same path.
	 */
	public static final int STRICTNESS_NONE = 0;
	public static final int STRICTNESS_LOW = 1;
	public static final int STRICTNESS_MEDIUM = 10;
	public static final int STRICTNESS_HIGH = 100;
	
	@XCfg(
			order=1,
			label="Security level",
			restriction = @XCfg.Restriction(enumeration = {
					@XCfg.Enum(key = "0", value = "No special security (allowed is everything)"),
					@XCfg.Enum(key = "1", value = "Low level of security (allowed is what is not forbidden)"),
					@XCfg.Enum(key = "10", value = "Medium level of security (only annotated actions are allowed)"),
					@XCfg.Enum(key = "100", value = "High level of security (forbidden is what is not explicitly annotated as allowed)")
			}),
			nullAllowed=true
	)
	public int strictness=STRICTNESS_NONE;

	@XCfg(
			order=10,
			label="Security permissions"
	)
	public Item items[];

	/**
	 * Built in the static block with no items and strictness NONE, so its checkPermission returns
	 * at once for every call.
	 */
	protected static final PermissionConfig DEFAULT_CONFIG;
	/**
	 * Permission name to action to Item, filled only by xInitialize and never cleared, so a second
	 * xInitialize on the same instance finds its own entries and throws the duplicate error.
	 */
	private Map<String, HashMap<String, Item>> permissionMap = new HashMap<String, HashMap<String, Item>>();

	/**
	 * Required by the RPC editing methods, and the one name that isImplicitAdminRole grants to the
	 * admin role.
	 */
	protected static final String DEFAULT_PERMISSION_NAME = "SecurityManagement";
	protected static final String FREE_PERMISSION_NAME = "FreePermission";

	static {
		DEFAULT_CONFIG = new PermissionConfig();
		DEFAULT_CONFIG.strictness = STRICTNESS_NONE;
		DEFAULT_CONFIG.items = new Item[0];
		try {
			DEFAULT_CONFIG.xInitialize();
		} catch (Exception e) {
			log.exception(null, e);
		}
		
		// Read once at class load; enumEnviDBStationPermsFromDB skips the database call when this
		// is false.
		isDBConn = ProfileParser.isEnabled("IMS_ENVIDB");
		// Resolved once here; if the reflective lookup fails the list is empty and
		// isEnviDBPermission returns false for every name.
		enviDBStationPermPrefixes = getStationPermPrefixes();
	}

	/**
	 * Prepares each item for checking and indexes it; items with a null name are skipped, so they
	 * can never grant anything. A null action becomes DEFAULT_ACTION, and each null Ip slot or
	 * null rule is filled and then compiled. Example: if the third rule of item "P" fails to
	 * compile, the message reports ip address 3 because the index is shown one-based. The same
	 * name with two different actions is allowed; the same name and action twice throws an
	 * XException and stops initialization.
	 */
	public void xInitialize() throws XException {
		if (items != null)
			for (Item entry : items) {
				if (entry.name != null) {
					if (entry.action == null)
						entry.action = DEFAULT_ACTION;
					if (entry.ips != null)
						for (int i = 0; i < entry.ips.length; i++) {
							if (entry.ips[i] == null)
								entry.ips[i] = new Ip();
							if (entry.ips[i].ipRule == null)
								entry.ips[i].ipRule = new TcpipRule.IpRuleAny();
							try {
								entry.ips[i].ipRule.compile();
							} catch (Exception e) {
								throw new XException(String.format(I18n.tr("Permission %s: faulty ip address %d."), entry.name, i + 1),	e);
							}
						}
					// The action map is created on first use of a name and stored back at the end,
					// which is why the put on the outer map is needed even when the map already
					// existed.
					HashMap<String, Item> actionMap = permissionMap.get(entry.name);
					if (actionMap == null)
						actionMap = new HashMap<String, PermissionConfig.Item>();
					if (actionMap.get(entry.action) != null)
						throw new XException(String.format(I18n.tr("Duplicit permission settings for permission \"%s\", action \"%s\"."), entry.name, entry.action));
					actionMap.put(entry.action, entry);
					permissionMap.put(entry.name, actionMap);
				}
			}
	}

	/**
	 * Returns before fetching the HTTP context when security is off; otherwise checks against the
	 * context from HttpContextBridge.
	 */
	protected void checkPermission(String name, String pAction)	throws SecurityException {
		if (strictness == STRICTNESS_NONE) 
			return;
		
		HttpContextBridge.Context ctx = HttpContextBridge.getContext();
		checkPermission(name, pAction, ctx);
	}

	/**
	 * Returns normally to grant and throws SecurityException to deny. A null context or null name
	 * is granted without any check. The grant checks run in order: the context's own
	 * checkPermission, the FreePermission name, the unconfigured-name rule, the item's free flag,
	 * the mode-based user/IP match, then the admin fallback.
	 */
	public void checkPermission(String name, String pAaction, HttpContextBridge.Context ctx)	throws SecurityException {
		
		// Copied to a local so the envidb downgrade below lowers the level for this call only,
		// without changing the field.
		int currStrictness = strictness;
		
		if (currStrictness == STRICTNESS_NONE)
			return;

		if (ctx == null)
			return;

		if (name == null)
			return;

		String action = DEFAULT_ACTION;
		if (pAaction != null)
			action = pAaction;

		// permission granted by the context itself
		if (ctx.checkPermission(name, action)) 
			return;

		// built-in permission that allows everything
		if (name.equals(FREE_PERMISSION_NAME))
			return;

		// envidb station permissions are checked with low strictness at most
		if (isEnviDBPermission(name) && currStrictness > STRICTNESS_LOW) 
			currStrictness = STRICTNESS_LOW;

		
		String user = ctx.getRemoteUser(); // user name (will be used below)
		
		// get by name 
		HashMap<String, Item> actionMap = permissionMap.get(name);
		// if the action list is null
		if (actionMap == null) {
			// check the strictness status
			if (currStrictness == STRICTNESS_LOW) {
				return; // and low is, then pass everything, else fail
			}
			if (isImplicitAdminRole(name, ctx))
				return;
			
			log.warning(null, "Access denied: unconfigured security permission %s.", name);
			throw new SecurityException("Access denied: unconfigured security permission " + name + ".");
		}
		
		// A known name with an unknown action is denied at every level above NONE, LOW included,
		// and the admin fallback is not consulted here.
		Item item = actionMap.get(action);
		if (item == null) {
			log.warning(null, "Access denied: unconfigured action %s for security permission %s.", action, name);
			throw new SecurityException("Access denied: unconfigured action " + action + " for security permission " + name + ".");
		}

		if (item.free) // free of any user/IP access restrictions?
			return;

		boolean isUser = false, isIP = false;

		// mode is an Integer that is unboxed here, so a null mode raises NullPointerException
		// rather than a SecurityException.
		if (item.mode != Item.IP_AUTHORIZED) {
			if (item.roles != null)
				for (String role : item.roles)
					if (ctx.isUserInRole(role)) {
						isUser = true;
						break;
					}
			if (user != null && item.users != null)
				for (String u : item.users)
					if (user.equals(u)) {
						isUser = true;
						break;
					}
		}

		InetAddress address = null;
		// Rules are checked in list order; a matching allow rule sets isIP, and any matching deny
		// rule clears it and stops the loop, so a deny wins whatever its position. Example: with
		// rules allow A then deny B and an address matching both, isIP ends false; matching only
		// A, it ends true. An address that cannot be resolved matches nothing.
		if (item.mode != Item.USER_AUTHORIZED) {
			try {
				address = InetAddress.getByName(ctx.getRemoteAddr());
			} catch (UnknownHostException e) {
				address = null;
			}
			if (item.ips != null && address != null)
				for (Ip p : item.ips) {
					if (p != null && p.ipRule != null && p.ipRule.matches(address)) {
						if (!p.allow) {
							isIP = false;
							break;
						}
						isIP = true;
					}
				}
		}
		
		// Mode 0 needs a user or role match, 1 an IP match, 2 either, 3 both; any other mode value
		// matches no branch and falls through to the admin fallback.
		if ((item.mode == Item.USER_AUTHORIZED && isUser) || (item.mode == Item.IP_AUTHORIZED && isIP)	|| 
				(item.mode == Item.IP_OR_USER_AUTHORIZED && (isIP || isUser)) || 
				(item.mode == Item.IP_AND_USER_AUTHORIZED && isIP && isUser))
			return;

		
		if (isImplicitAdminRole(name, ctx))
			return;

		// Logs the untranslated message and throws the translated one; the action part is left out
		// when the action is null or the default, and the user and address parts when they are
		// null.
		log.note(null, "User access is denied. This operation requires%s%s%s to have permission '%s'.",
				pAaction == null || pAaction.equals(DEFAULT_ACTION) ? "" : " for action '" + pAaction + "'",
				user == null ? "" : " for user '" + user + "'", 
				address == null ? "" : " for address '" + address + "'", 
				name);
		throw new SecurityException(String.format(I18n.tr("User access is denied. This operation requires%s%s%s to have permission '%s'."),
				pAaction == null || pAaction.equals(DEFAULT_ACTION) ? "" : " for action '" + pAaction + "'",
				user == null ? "" : " for user '" + user + "'", 
				address == null ? "" : " for address '" + address + "'", 
				name));
	}

	private boolean isImplicitAdminRole(String name, HttpContextBridge.Context ctx) {
		// the "admin" role always holds the default permission, even when it is missing from the config
		if (name.equals(DEFAULT_PERMISSION_NAME) && ctx.isUserInRole("admin"))
			return true;
		else return false;
	}
	
	/**
	 * True when the name starts with any prefix found by getStationPermPrefixes; such names are
	 * capped at low strictness in checkPermission.
	 */
	private static boolean isEnviDBPermission(String permissionName) {
		log.note("l(2)", "Testing if permission '%s' is envidb station permission", permissionName);
		for (String prefix: enviDBStationPermPrefixes) {
			if (permissionName.startsWith(prefix)) {
				log.note("l(3)", "Permission is envidb station permission");
				return true;
			}
		}
		log.note("l(3)", "Permission is not envidb station permission");
		return false;
	}
	
	/**
	 * Loads the envidb class by name at run time, so this class works without it. A missing class
	 * leaves the list empty, and if only the second field is missing the first prefix is kept.
	 * OutOfMemoryError is rethrown; every other Throwable is logged and swallowed.
	 */
	private static ArrayList<String> getStationPermPrefixes() {
		ArrayList<String> stationPermPrefixes = new ArrayList<String>();
		log.note("l(3)", "Finding prefixes for envidb station permissions");
		try {
			Class cls =  Class.forName("com.caltenia.envidb.util.DBData");
			stationPermPrefixes.add((String)cls.getField("STATION_PERMISSIN_PREFIX").get(null));
			stationPermPrefixes.add((String)cls.getField("WRITE_PERMISSIN_PREFIX").get(null));
		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) throw (OutOfMemoryError)e;
			log.exception("l(3)", e);
		}
		return stationPermPrefixes;
	}
	
	/**
	 * Supplies the choices for Item.name: entries from the permission list file, then database
	 * station permissions not in that list, then envidb permissions from the security file not
	 * already in either. A load failure or null result yields an empty starting list rather than
	 * an exception.
	 */
	public static ArrayList<EnumItem> enumPermissions() {
		ArrayList<EnumItem> result = null;
		try {
			result = (ArrayList<EnumItem>) X2O.mapFromXML(new File(PERMISSION_LIST_FILE_NAME));
			
			log.note("l(2)", "enumerated permissions:\n%s\n", X2O.mapToXML(result));
			if (result == null)
				result = new ArrayList<EnumItem>();
		} catch (Exception e) {
			log.error(null, "Cannot load list of permissions: %s", e.getMessage());
			result = new ArrayList<EnumItem>();
		}
		
		result.addAll(enumEnviDBStationPermsFromDB(result));
		// Passed the list that already holds the database entries, so names present there are not
		// added twice.
		result.addAll(enumEnviDBStationPerms(result));
		
		return result;
	}
	
	/**
	 * Ask DataBase for all permissions for all stations.
	 */
	@Deprecated
	private static ArrayList<EnumItem> enumEnviDBStationPermsFromDB(ArrayList<EnumItem> configPermissions) {
		// get permissions for envidb
		ArrayList<EnumItem> envidbResult = null, result = new ArrayList<EnumItem>();
		// Keys from the file list, used to drop database entries with the same key.
		Set<String> permissionSet = new HashSet<String>();
		for (EnumItem pItem: configPermissions) {
			if (pItem != null && pItem.key != null) {
				permissionSet.add(pItem.key);
			}
		}
		
		try {
			// Invoked by reflection, so no compile-time dependency on the envidb module exists;
			// when the flag is off envidbResult stays null and an empty list is returned.
			if (isDBConn) {
				Class cls =  Class.forName("com.caltenia.envidb.util.DBDataRPC"); 
				Method method = cls.getMethod("getStationsPermissions");
				envidbResult = (ArrayList<EnumItem>)method.invoke(null);
			} else {
				log.note("l(2)", "Skipping permission retrieval from DB");
			}
		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) throw (OutOfMemoryError)e;
			envidbResult = new ArrayList<EnumItem>();
			log.exception("l(1)", e);
		}
		
		// filter out permissions that already exist - in config permissions
		log.note("l(1)", "Envidb permissions: %d permissions", envidbResult == null ? 0 : envidbResult.size());
		if (envidbResult != null) {
			for (EnumItem item: envidbResult) {
				// Entries with a null key or value are dropped without logging.
				if (item != null && item.key != null && item.value != null) {
					if (permissionSet.contains(item.key)) {
						log.warning("l(1)", "Duplicit permission '%s', ignored", item.key);
					} else {
						
						// Rewrites the label of the returned object in place; the whole phrase
						// including the station value is passed to I18n.tr. Example: key "K" and
						// value "V" give "K: " followed by the translation of "permission to
						// modify the data at station V".
						item.value = item.key + ": " + I18n.tr("permission to modify the data at station " + item.value);
						result.add(item);
						log.note("l(1)", "Adding permission '%s'", item.value);
					}										 
				}
			}	
		}
		return result;
	}
	
	/**
	 * From IMS permission configuration ask for all permissions that are envidb station permissions
	 * and are not already among the given permissions.
	 */
	private static ArrayList<EnumItem> enumEnviDBStationPerms(ArrayList<EnumItem> configPermissions) {
		// Names each envidb permission from the security file as an EnumItem whose key and label
		// are both the name.
		ArrayList<EnumItem> result = new ArrayList<EnumItem>();
		Set<String> permissionSet = new HashSet<String>();
		for (EnumItem pItem: configPermissions) {
			if (pItem != null && pItem.key != null) {
				permissionSet.add(pItem.key);
			}
		}
		
		try {
			// Reads the file afresh; a null items array throws inside the loop and is caught,
			// giving an empty result.
			PermissionConfig securityCfg = (PermissionConfig)X2O.mapFromXML(new File(CONFIG_FILE_NAME));
			for (Item item: securityCfg.items) {
				String newName = item.name;
				if (newName != null && isEnviDBPermission(newName) && !permissionSet.contains(newName)) {
					// add it to the result as it is not already there
 					result.add(new EnumItem(newName, newName));								
				}
			}
		} catch (Exception e)  {
			log.error(null, "Cannot load list of DB station permissions: %s", e.getMessage());
			result = new ArrayList<EnumItem>();
		}	
		log.note("l(1)", "Envidb station permissions: %d permissions", result.size());
		return result;
	}
	
	/**
	 * Builds the security report: one header block, then one row per item with its zero-based
	 * index, name, status, users, roles, IP rules and the label from enumPermissions, or "???"
	 * when the name has no label. Because it calls enumPermissions it reads files and may call the
	 * database.
	 */
	public String toCSV() {
		StringBuilder result = new StringBuilder();
		ArrayList<EnumItem> ep = enumPermissions ();
		Map<String,String> nameMap = new HashMap<String,String>();
		for (EnumItem ei : ep)
			nameMap.put(ei.key, ei.value);
		pushCSVHeader(result);
		
		if (items != null){
			for (int i = 0; i < items.length; i++) {
				Item item = items[i];
				result.append(i).append(",");
				result.append(item.name).append(",");
				
				result.append("\"");				
				// The free flag takes precedence over mode; a mode outside 0 to 3 leaves an empty
				// quoted status.
				if (item.free)
					result.append(I18n.tr("anybody"));
				else	
				switch ( item.mode ) {
					case Item.USER_AUTHORIZED:
						result.append(I18n.tr("usernames/roles"));
						break;
					case Item.IP_AUTHORIZED:
						result.append(I18n.tr("IP addresses"));
						break;
					case Item.IP_OR_USER_AUTHORIZED:
						result.append(I18n.tr("usernames/roles or IP"));
						break;
					case Item.IP_AND_USER_AUTHORIZED:
						result.append(I18n.tr("usernames/roles and IP"));
						break;
				}
				result.append("\"").append(",");
				pushArray(item.users, result);
				result.append(",");
				pushArray(item.roles, result);
				result.append(",");
				pushArray(item.ips, result);
				result.append(",");
				String comment = nameMap.get(item.name); 
				if (comment != null ) {
					result.append("\"").append (I18n.tr(comment)).append("\"");
				} else result.append ("???");
				result.append( "\n");
			}
		}
		return result.toString();
	}
	
	/**
	 * Writes a UTF-8 byte order mark, a title line (station name, strictness text, current time,
	 * report title) and the seven column headings matching the rows written by toCSV.
	 */
	private void pushCSVHeader(StringBuilder result) {
		try {
			result.append(new String (X2O.BOM_UTF_8_BYTES, "UTF-8"));
		}   catch(java.io.UnsupportedEncodingException e){
			log.error(null,"Error printing BOM header, unsupported encoding UTF-8");
		}
		
		// Takes the first Station found under "c/Station" in the local data space.
		Station sConf = (Station)LocalSpace.readMatching("DATA", "c/Station")[0];
		String sname = sConf.stationName;		
		JTime jtime = JTime.getDefault();
		
		result.append("\"").append(I18n.tr(sname)).append("\"").append(",");
		result.append("\"");
		switch (strictness) {
			case STRICTNESS_NONE:
				result.append(I18n.tr("No special security (allowed is everything)"));
				break;
			case STRICTNESS_LOW:
				result.append(I18n.tr("Low level of security (allowed is what is not forbidden)"));
				break;
			case STRICTNESS_MEDIUM:
				result.append(I18n.tr("Medium level of security (only annotated actions are allowed)"));
				break;
			case STRICTNESS_HIGH:
				result.append(I18n.tr("High level of security (forbidden is what is not explicitly annotated as allowed)"));
				break;
		}
		result.append("\"").append(",");
		// The time is formatted by the default JTime and followed by a translated "UTC" label.
		result.append("\"").append(jtime.format(System.currentTimeMillis())).
		append(" ").append(I18n.tr("UTC")).
		append("\",\"").
		append(I18n.tr("Security Configuration Report")).
		append("\"\n");
		result.
			append("\"").append(I18n.tr("No.")).append("\"").append(",").
			append("\"").append(I18n.tr("Permission name")).append(":").append("\"").append(",").
			append("\"").append(I18n.tr("Status")).append(":").append("\"").append(",").
			append("\"").append(I18n.tr("Users")).append(":").append("\"").append(",").
			append("\"").append(I18n.tr("Roles")).append(":").append("\"").append(",").
			append("\"").append(I18n.tr("IP addresses/hostnames")).append(":").append("\"").append(",").
			append("\"").append(I18n.tr("Comment")).append(":").append("\"").
			append("\n");
	}

	private static final String COMMA = ",";
	private static final String SPACE = " ";
	private static final String QUOT = "\"";
	/**
	 * Static fields without initializers: the static block above sets them, and Java runs static
	 * initializers in textual order, so adding an initializer here would overwrite those values.
	 */
	private static boolean isDBConn;
	private static ArrayList<String> enviDBStationPermPrefixes;
	
	/**
	 * Writes a null or empty array as nothing, leaving an empty cell between commas; otherwise the
	 * elements, space-separated by their toString, inside quotes. Example: users "a" and "b" give
	 * "a b" in quotes.
	 */
	private void pushArray(Object[] array, StringBuilder result) {
		if (array != null && array.length > 0 ) {
			result.append(QUOT);
			result.append(array[0]);
			for (int i= 1; i < array.length ; i++ ) {
				result.append(SPACE).append(array[i]);
			}
			result.append(QUOT);
		}
	}

	
	
	/**
	 * Returns the full CSV report, so it carries the same file and database reads as toCSV.
	 */
	public String toString()  {
		return toCSV();
	}
	
	/**
	 * Write to configuration block a new value.
	 * @param value
	 * @return true if the action was successful, false if the action is failed
	 */
	@RPC(permissions = @Permission(name = DEFAULT_PERMISSION_NAME))
	public static boolean writeToBlock(Object value) {
		// Serializes the given value straight into the security file; I/O and XException failures
		// are logged and reported as false.
		boolean res = true;
		File f = new File(CONFIG_FILE_NAME);
		try {
			X2O.mapToXML(f, value);
		} catch (IOException e) {
			res = false;
			log.exception(null, e);
		} catch (XException e) {
			res = false;
			log.exception(null, e);
		}
		return res;
	}
	
	public static final String BLOCK_NAME = "c/security";
	
	
	/**
	 * Add setting of permissions by writing a new block.
	 * @param itemsToAdd
	 * @return true if the action was successful, false if the action is failed
	 */
	@RPC(permissions = @Permission(name = DEFAULT_PERMISSION_NAME))
	public static boolean addPermissions(List<Item> itemsToAdd) {
		// Existence is checked by name only against the items read from the file, so an existing
		// name with a different action is rejected too. Rejected items are skipped and the rest
		// are still saved, with false signalling the partial result; any exception, including a
		// null entry, returns false before anything is saved.
		log.note(null, "addPermissions: number of items: '%s'", itemsToAdd == null ? "null": itemsToAdd.size());
		try {
			if (itemsToAdd == null) throw new IllegalArgumentException("Argument itemsToAdd cannot be null");
			PermissionConfig permConfig = readConfigFromFile();
			List<Item> newItemsList = permConfig.items != null ? new ArrayList<Item>(Arrays.asList(permConfig.items)) : new ArrayList<Item>();
			boolean result = true;
			for (Item itemToAdd: itemsToAdd) {
				if (itemExist(itemToAdd, permConfig.items)) {
					log.error(null, "addPermissions: Item named '%s' already exists", itemToAdd.name);
					result = false;
				} else {
					log.note(null, "addPermissions: Adding item '%s' to list", itemToAdd.name);
					newItemsList.add(itemToAdd);
				}
			}
			permConfig.items = newItemsList.toArray(new Item[newItemsList.size()]);
			updateLoader(permConfig);
			return result;
		} catch (Exception e) {
			log.exception(null, e);
			return false;
		}
	}
	
	/**
	 * Modify already existing permissions by writing a new block.
	 * @param itemsToMod
	 * @return true if the action was successful, false if the action is failed
	 */
	@RPC(permissions = @Permission(name = DEFAULT_PERMISSION_NAME))
	public static boolean modifyPermissions(List<Item> itemsToMod) {
		// Each item replaces the first stored item with the same name, in place in the array read
		// from the file; unmatched names set the result to false but the matched replacements are
		// still saved.
		log.note(null, "modifyPermissions: number of items: '%s'", itemsToMod == null ? "null": itemsToMod.size());
		try {
			if (itemsToMod == null) throw new IllegalArgumentException("Argument itemsToMod cannot be null");
			PermissionConfig permConfig = readConfigFromFile();
			boolean result = true;
			for (Item itemToMod: itemsToMod) {
				Integer index = getItemPosition(itemToMod, permConfig.items);
				if (index == null) {
					log.error(null, "modifyPermissions: Item named '%s' was not found", itemToMod.name);
					result = false;
				} else {
					log.note(null, "modifyPermissions: Replacing item '%s' with new item", itemToMod.name);
					permConfig.items[index] = itemToMod;
				}
			}
			updateLoader(permConfig);
			return result;
		} catch (Exception e) {
			log.exception(null, e);
			return false;
		}
	}
	
	/**
	 * Delete permissions by writing a new block.
	 * @param itemNamesToDel
	 * @return true if the action was successful, false if the action is failed
	 */
	@RPC(permissions = @Permission(name = DEFAULT_PERMISSION_NAME))
	public static boolean deletePermissions(List<String> itemNamesToDel) {
		// Each name removes the first matching item from the shrinking list, so repeating a name
		// removes the next item with that name. A null list throws inside the loop and returns
		// false without saving.
		log.note(null, "deletePermissions: itemsToDel: '%s'", itemNamesToDel);
		try {
			PermissionConfig permConfig = readConfigFromFile();
			List<Item> newItemsList = permConfig.items != null ? new ArrayList<Item>(Arrays.asList(permConfig.items)) : new ArrayList<Item>();
			boolean result = true;
			for (String itemNameToDel: itemNamesToDel) {
				Integer index = getItemPosition(itemNameToDel, newItemsList);
				if (index == null) {
					log.error(null, "deletePermissions: Item named '%s' was not found", itemNameToDel);
					result = false;
				} else {
					log.note(null, "deletePermissions: Deleting item '%s'", itemNameToDel);
					// intValue selects List.remove(int); passing the Integer would pick
					// remove(Object) and remove nothing.
					newItemsList.remove(index.intValue());
				}
			}
			permConfig.items = newItemsList.toArray(new Item[newItemsList.size()]);
			updateLoader(permConfig);
			return result;
		} catch (Exception e) {
			log.exception(null, e);
			return false;
		}
	}
	
	/**
	 * Any file content other than a PermissionConfig, null included, is logged and raised as
	 * IllegalStateException.
	 */
	private static PermissionConfig readConfigFromFile () 
		throws IOException, XException {
		
		File f = new File(PermissionConfig.CONFIG_FILE_NAME);
		Object o = X2O.mapFromXML(f);
		if (o instanceof PermissionConfig) {
			return (PermissionConfig) o;
		} else {
			log.error(null, "Content of file '%s' is not instance of PermissionConfig", PermissionConfig.CONFIG_FILE_NAME);
			throw new IllegalStateException("Content of file '" + PermissionConfig.CONFIG_FILE_NAME + "' is not instance of PermissionConfig"); 
		}
	}
	
	private static boolean itemExist(Item item, Item[] items) {
		if (getItemPosition(item, items) != null) return true;
		else return false;
	}
	
	/**
	 * Rejects a null item or name with IllegalArgumentException, which the RPC methods catch and
	 * turn into false.
	 */
	private static Integer getItemPosition(Item item, Item[] items) {
		if (item == null || item.name == null) throw new IllegalArgumentException("Item and item.name cannot be null");
		return getItemPosition(item.name, items);
	}

	private static Integer getItemPosition(String itemName, List<Item> items) {
		if (itemName == null) throw new IllegalArgumentException("ItemName cannot be null");
		if (items == null) return null;
		return getItemPosition(itemName, items.toArray(new Item[items.size()]));
	}
	/**
	 * Returns the index of the first item whose name equals itemName, or null when none matches or
	 * the array is null.
	 */
	private static Integer getItemPosition(String itemName, Item[] items) {
		if (itemName == null) throw new IllegalArgumentException("ItemName cannot be null");
		if (items == null) return null;
		else {
			for (int i = 0; i < items.length; i++) {
				if (itemName.equals(items[i].name)) return i;
			}
		}
		return null;
	}
	
	/**
	 * Serializes the whole configuration to a document and hands it to LoaderAgent under
	 * BLOCK_NAME.
	 */
	private static void updateLoader(PermissionConfig permConfig) 
		throws Exception {
		
		LoaderAgent.Xml xmlFragment = new LoaderAgent.Xml(X2O.mapToDocument(permConfig));
		LoaderAgent.setXml(BLOCK_NAME, xmlFragment, "", false);
	}


	/**
	 * One IP rule of an item; allow defaults to true, and toString prefixes "!" to deny rules,
	 * which is how the CSV report marks them.
	 */
	@XCfg(labelFunc = "'IP rule ' + get('allow')")
	public static class Ip {
		@XCfg(
				order=1,
				label="Rule type",
				restriction=@XCfg.Restriction(enumeration=
					{@XCfg.Enum(key="true", value="allow/grant"),
					 @XCfg.Enum(key="false", value="deny/drop")}
				)
		)
		public Boolean allow = true;

		@XCfg(
				order=2,
				label="IP match",
				refId="com.caltenia.util.TcpipRule$IpRule$Conf")
		public TcpipRule.IpRule ipRule;

		public String toString() {
			if (!allow) {
				return "!" + ipRule.toString();
			}

			return ipRule.toString();
		}

	}

	/**
	 * Security settings for a named permission and an optional action 
	 * (some permissions do not use actions).
	 */
	@XCfg(
		label="Permission ",
		labelFunc="'\"' + get('name') + '\" ' + get('free')", 
		variants = {@Variant(id="status"),
				@Variant(id="statusNonFree", isActiveFunc="selectContent('free')=='false'",parentId="status"),
				@Variant(id="IP", isActiveFunc="selectContent('mode')!='0'",parentId="statusNonFree"),
				@Variant(id="user",isActiveFunc="selectContent('mode')=='0' || selectContent('mode')=='2' || selectContent('mode')=='3'",parentId="statusNonFree")
				}
	) 
	public static class Item {
		// Choices come from PermissionConfig.enumPermissions via the restriction; checkPermission
		// and the RPC methods match items by this name.
		@XCfg(
				order=1,
				label="Permission name",
				nullAllowed=false,
	            restriction = @XCfg.Restriction(
	            	enumMethod="enumPermissions",
	            	enumClassName="com.caltenia.xplatform.rpc.PermissionConfig"
	            )
		)
		public String name;
		
		@XCfg(
				order=1.1,
				label="Permission label",
				nullAllowed=true,
				hidden = true
		)
		public String label;

		// Together with name this forms the unique key checked by xInitialize.
		@XCfg(
				order=2,
				label="Action",
				nullAllowed=true,
				hidden=true
		)
		public String action = PermissionConfig.DEFAULT_ACTION;
		
		@XCfg(
				order = 3,
				label="Status ",
				restriction = @XCfg.Restriction(enumeration = {
						@XCfg.Enum(key = "false", value = "granted only to user/roles/IP address"),
						@XCfg.Enum(key = "true", value = "granted to anybody"),
				}),
				nullAllowed = false,
				variantId="status"
		)
		public boolean free = false;
		
		// Values of mode, read by the decision in checkPermission and the status column of toCSV.
		public static final int USER_AUTHORIZED = 0;
		public static final int IP_AUTHORIZED = 1;
		public static final int IP_OR_USER_AUTHORIZED = 2;
		public static final int IP_AND_USER_AUTHORIZED = 3;
		
		@XCfg(
				order=3.5,
				label="Authorization",
				restriction=@XCfg.Restriction(enumeration=
					{@XCfg.Enum(key="0", value="granted only to user/roles"),
					 @XCfg.Enum(key="1", value="only to IP address/hostname"),
					 @XCfg.Enum(key="2", value="granted to user/roles or IP address/hostname"),
					 @XCfg.Enum(key="3", value="granted only to user/roles and IP address/hostname")
					 }
				),
				nullAllowed=false,
				variantId ="statusNonFree"
		)
		public Integer mode = USER_AUTHORIZED;


		@XCfg(
				order=4,
				label="Permitted roles",
				variantId ="user"
		)
		@XCfg.Item(
				xcfg=@XCfg(
						label="Role",
						nullAllowed=false))
		public String roles[];

		@XCfg(
				order=5,
				label="Permitted users",
				variantId ="user"
		)
		@XCfg.Item(
				xcfg=@XCfg(
						label="Users",
						nullAllowed=false))
		public String users[];

		// Rules are read in list order; a null slot is filled in xInitialize.
		@XCfg(
				variantId="IP",
				label="IP addresses/hostnames"
		)
		public Ip ips[];
	}
}
