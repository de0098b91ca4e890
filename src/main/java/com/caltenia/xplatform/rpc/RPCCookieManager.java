/*
 * Wraps one process-wide java.net.CookieManager in a singleton so that HTTP calls share a single
 * cookie store, which loading the class installs as the JVM default CookieHandler.
 */
package com.caltenia.xplatform.rpc;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RPCCookieManager {

    private static final CookieManager COOKIE_MANAGER = new CookieManager();

    private static final RPCCookieManager INST = new RPCCookieManager();

    static {

        // HttpURLConnection consults the default handler, so from here on its connections store
        // and send cookies through this manager.
        CookieHandler.setDefault(COOKIE_MANAGER);

    } // static{}

    private RPCCookieManager() {  }

    public static RPCCookieManager getInstance() { return INST; }

    public Map<String, List<String>> getCookies(URI uri, HashMap<String, List<String>> headers) {

        try {
            return COOKIE_MANAGER.get(uri, headers);
        } catch (IOException e) {
            // A failed read is reported as null, not as an empty map.
            return null;
        }

    } // getCookies()

    public List<HttpCookie> getCookiesFromStore(URI uri) {

        return COOKIE_MANAGER.getCookieStore().get(uri);

    } // getCookiesFromStore()

}
