package com.caltenia.htmlgui;

import java.util.HashMap;
import java.util.Map;

/**
 * What the web server's login filter records of the logins: block system/LastLogins.
 */
public final class LoginFilter {

    private LoginFilter() {
    }

    /**
     * The last login of each user, by login.
     */
    public static class LoginInfo {
        /**
         * Keyed by login, with one entry per user.
         */
        public Map<String, LoginInfoDetails> lastLogins = new HashMap<String, LoginInfoDetails>();
    }

    /**
     * loggedTime is a boxed Long and may be null.
     */
    public static class LoginInfoDetails {
        /**
         * ms since 1970.
         */
        public Long loggedTime;
    }
}
