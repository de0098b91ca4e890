package com.caltenia.htmlgui;

import com.caltenia.xplatform.rpc.HttpContextBridge;

/**
 * The HTTP request being served, as the web server hands it in through HttpContextBridge.
 */
public class HttpContext {

    private final HttpContextBridge.Context context;

    /**
     * Instances come only from getContext, which never wraps a null context.
     */
    private HttpContext(HttpContextBridge.Context context) {
        this.context = context;
    }

    /**
     * The context of the request being served, or null outside a request.
     */
    public static HttpContext getContext() {
        // Each call makes a new wrapper. Callers outside a request get null and must check for it.
        HttpContextBridge.Context context = HttpContextBridge.getContext();
        return context == null ? null : new HttpContext(context);
    }

    public String getRemoteUser() {
        return context.getRemoteUser();
    }

    public String getRemoteAddr() {
        return context.getRemoteAddr();
    }

    public String getLanguage() {
        return context.getLanguage();
    }
}
