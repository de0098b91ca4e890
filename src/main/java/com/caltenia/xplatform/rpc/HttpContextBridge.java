/*
 * Gives RPC code static access to the HTTP context of the current call through a pluggable Impl
 * installed with set. Each static accessor asks the installed Impl for a Context on every call, so
 * the Impl decides which call counts as current. With no Impl, or when the Impl returns null, the
 * getters return null, the setters and grant/deny do nothing, and checkPermission answers true.
 */
package com.caltenia.xplatform.rpc;

import java.security.Principal;

/**
 * Bridge to the HTTP context of the current call.
 */
public class HttpContextBridge {

    /**
     * Supplies the HTTP context of the current call.
     */
	public static interface Impl {

		public Context getContext();

	} // Impl

    /**
     * HTTP context of the current call.
     */
	public static interface Context {

		public static final String SESSION_UNIQUE_ID = "uniqueId";

		public String getRemoteAddr();

		public String getRemoteUser();

		public String getLanguage();

        public void setLanguage(String lang);

		public String getSessionId();

		public String getSessionUniqueId();

		public String getUserAgent();

		public String getReferer();

		public boolean isUserInRole(String role);

		public void grantPermission(String name, String action);

		public void denyPermission(String name, String action);

		public boolean checkPermission(String name, String action);

		Principal getUserPrincipal();

	} // Context

    /**
     * Null until set is called; it is static, so all threads share it.
     */
    private static Impl impl;

	public static Context getContext() { return impl != null ? impl.getContext() : null; }

	public static String getRemoteAddr() {

		Context ctx = getContext();
		return ctx != null ? ctx.getRemoteAddr() : null;

	} // getRemoteAddr()

	public static String getRemoteUser() {

		Context ctx = getContext();
		return ctx != null ? ctx.getRemoteUser() : null;

	} // getRemoteUser()

	public static String getLanguage() {

		Context ctx = getContext();
		return ctx != null ? ctx.getLanguage() : null;

	} // getLanguage()

	public static void setLanguage(String language) {

		Context ctx = getContext();
		if (ctx != null) ctx.setLanguage(language);

	} // setLanguage()

	protected static void grantPermission(String name, String action) {

		Context ctx = getContext();
		if (ctx != null) ctx.grantPermission(name, action);

	} // grantPermission()

    protected static void denyPermission(String name, String action) {

		Context ctx = getContext();
		if (ctx != null) ctx.denyPermission(name, action);

	} // denyPermission()

    protected static boolean checkPermission(String name, String action) {

		Context ctx = getContext();
        // With no context, for example before set is called, every permission check passes.
        if (ctx == null) return true;

        return ctx.checkPermission(name, action);

	} // checkPermission()

    /**
     * Replaces any earlier Impl; passing null puts every accessor back into its no-context
     * behaviour.
     */
    public static void set(Impl implementation) { impl = implementation; }

} // HttpContextBridge
