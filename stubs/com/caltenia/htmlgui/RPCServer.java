/*
 * Stand-in for the IMS web server (a host this tree does not hold): the part of it that serves
 * RPC over HTTP, on loopback, with the JDK's HTTP server. It hands out CSRF tokens within a
 * session, reads the posted RPCRequest with X2O, puts the request's caller into HttpContextBridge,
 * runs RPCRequest.exec() and writes the RPCResponse back. Sign-in is not rebuilt: the caller is
 * the user named in a Basic Authorization header, with the roles the server is given for it; its
 * last login is recorded in the block system/LastLogins, as the web server's login filter does.
 */
package com.caltenia.htmlgui;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.communication2.CommunicationAgent;
import com.caltenia.communication2.Root;
import com.caltenia.ims.cfg.Station;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.rpc.HttpContextBridge;
import com.caltenia.xplatform.rpc.PermissionConfig;
import com.caltenia.xplatform.rpc.RPCRequest;
import com.caltenia.xplatform.rpc.RPCResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RPCServer {

    private static final ThreadLocal<HttpContextBridge.Context> CURRENT = new ThreadLocal<HttpContextBridge.Context>();
    private static final TomcatSettings SETTINGS = TomcatSettings.getInstance();
    private static final String LAST_LOGINS = "system/LastLogins";

    private final HttpServer server;
    private final Map<String, String[]> roles;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private static class Session {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final Set<String> granted = ConcurrentHashMap.newKeySet();
    }

    /**
     * A server on loopback at the port (0: any free one); roles maps a user to its roles.
     */
    public RPCServer(int port, Map<String, String[]> roles) throws IOException {
        this.roles = roles;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(SETTINGS.getCSRFServletPath(), this::csrf);
        server.createContext("/rpc", this::rpc);
        HttpContextBridge.set(CURRENT::get);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getURLBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SETTINGS.getSessionCookieName()) && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    private void csrf(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        Session s = session(ex);
        if (s == null) {
            s = new Session();
            sessions.put(s.id, s);
            ex.getResponseHeaders().add("Set-Cookie", SETTINGS.getSessionCookieName() + "=" + s.id + "; Path=/");
        }
        send(ex, 200, "text/plain", SETTINGS.getCSRFTokenName() + ":" + s.token);
    }

    private void rpc(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null || !s.token.equals(ex.getRequestHeaders().getFirst(SETTINGS.getCSRFTokenName()))) {
            ex.getRequestBody().readAllBytes();
            send(ex, 403, "text/plain", "CSRF token missing or wrong");
            return;
        }
        RPCResponse response;
        try {
            RPCRequest request = (RPCRequest) X2O.mapFromXML(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            Context context = new Context(ex, s);
            if (context.user != null) {
                LoginFilter.LoginInfo logins = (LoginFilter.LoginInfo) LocalSpace.getInstance().read(LAST_LOGINS);
                logins = logins == null ? new LoginFilter.LoginInfo() : logins;
                LoginFilter.LoginInfoDetails login = new LoginFilter.LoginInfoDetails();
                login.loggedTime = System.currentTimeMillis();
                logins.lastLogins.put(context.user, login);
                LocalSpace.getInstance().write(LAST_LOGINS, logins);
            }
            CURRENT.set(context);
            try {
                response = request.exec();
            } catch (SecurityException e) {
                response = new RPCResponse();
                response.errClass = e.getClass().getName();
                response.errMessage = e.toString();
            } finally {
                CURRENT.remove();
            }
            response.timestamp = System.currentTimeMillis();
            send(ex, 200, "text/xml;charset=UTF-8", X2O.mapToXML(response));
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * The caller of the request being served.
     */
    private class Context implements HttpContextBridge.Context {
        private final String addr;
        private final String user;
        private final String userAgent;
        private final String referer;
        private final Session session;
        private String language;

        Context(HttpExchange ex, Session session) {
            this.session = session;
            addr = ex.getRemoteAddress().getAddress().getHostAddress();
            userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            referer = ex.getRequestHeaders().getFirst("Referer");
            String lang = ex.getRequestHeaders().getFirst("Accept-Language");
            language = lang == null ? "en" : lang.split("[,;-]")[0].trim();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String name = null;
            if (auth != null && auth.startsWith("Basic ")) {
                name = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
            }
            user = name;
        }

        public String getRemoteAddr() { return addr; }
        public String getRemoteUser() { return user; }
        public String getLanguage() { return language; }
        public void setLanguage(String lang) { language = lang; }
        public String getSessionId() { return session.id; }
        public String getSessionUniqueId() { return session.id; }
        public String getUserAgent() { return userAgent; }
        public String getReferer() { return referer; }

        public boolean isUserInRole(String role) {
            String[] r = user == null ? null : roles.get(user);
            return r != null && Arrays.asList(r).contains(role);
        }

        public void grantPermission(String name, String action) { session.granted.add(name + "\n" + action); }
        public void denyPermission(String name, String action) { session.granted.remove(name + "\n" + action); }
        public boolean checkPermission(String name, String action) { return session.granted.contains(name + "\n" + action); }

        public Principal getUserPrincipal() { return user == null ? null : () -> user; }
    }

    /**
     * Starts the server at the port given (8080 by default), with the station and security
     * settings loaded into their blocks as the web server loads them. Arguments after the port,
     * USER=ROLE[,ROLE...], give the users' roles.
     */
    public static void main(String[] args) throws Exception {
        LoaderAgent.register(new LoaderAgent.Item("c/Station", "../cfg/station/station.xml", Station.class, true), null);
        LoaderAgent.register(new LoaderAgent.Item(PermissionConfig.BLOCK_NAME, PermissionConfig.CONFIG_FILE_NAME, PermissionConfig.class, true), null);
        CommunicationAgent.BriefStatuses none = new CommunicationAgent.BriefStatuses();
        none.briefs = new Root.BriefStatus[0];
        LocalSpace.getInstance().write("com2/briefStatuses", none);
        LocalSpace.getInstance().write(LAST_LOGINS, new LoginFilter.LoginInfo());
        Map<String, String[]> roles = new HashMap<String, String[]>();
        for (int i = 1; i < args.length; i++) {
            String[] userRoles = args[i].split("=", 2);
            roles.put(userRoles[0], userRoles.length > 1 ? userRoles[1].split(",") : new String[0]);
        }
        RPCServer server = new RPCServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, roles);
        server.start();
        System.out.println("RPC server at " + server.getURLBase());
    }
}
