/*
 * A test-only HTTP context with a fixed user, address and role set; the language is always "en",
 * and the session, user agent, referer and principal are null. Permissions are kept as a set of
 * names, and the action argument is ignored by grant, deny and check alike.
 */
package com.caltenia.xplatform.rpc;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The HTTP caller of a test: user, address and roles; it keeps the permissions granted to it.
 */
public class Caller implements HttpContextBridge.Context {
	final String user, addr;
	final Set<String> roles;
	/**
	 * Starts empty and is changed only by `grantPermission` and `denyPermission`.
	 */
	final Set<String> granted = new HashSet<String>();

	public Caller(String user, String addr, String... roles) {
		this.user = user;
		this.addr = addr;
		// With no roles given, the set is empty and `isUserInRole` is always false.
		this.roles = new HashSet<String>(Arrays.asList(roles));
	}

	public String getRemoteAddr() { return addr; }
	public String getRemoteUser() { return user; }
	public String getLanguage() { return "en"; }
	public void setLanguage(String lang) { }
	public String getSessionId() { return null; }
	public String getSessionUniqueId() { return null; }
	public String getUserAgent() { return null; }
	public String getReferer() { return null; }
	public boolean isUserInRole(String role) { return roles.contains(role); }
	public void grantPermission(String name, String action) { granted.add(name); }
	public void denyPermission(String name, String action) { granted.remove(name); }
	public boolean checkPermission(String name, String action) { return granted.contains(name); }
	public Principal getUserPrincipal() { return null; }
}
