package com.caltenia.htmlgui;

/**
 * The names by which the web server keeps sessions and guards requests against cross-site
 * forgery: an RPC client fetches a token at the CSRF path, within its session, and sends it back
 * in a header of that name.
 */
public final class TomcatSettings {

    /**
     * Built eagerly; the getters return constants, so the instance holds no state.
     */
    private static final TomcatSettings INSTANCE = new TomcatSettings();

    private TomcatSettings() {
    }

    public static TomcatSettings getInstance() {
        return INSTANCE;
    }

    public String getCSRFTokenName() {
        return "X-CSRF-Token";
    }

    public String getSessionCookieName() {
        return "JSESSIONID";
    }

    public String getCSRFServletPath() {
        return "/ims/csrf";
    }
}
