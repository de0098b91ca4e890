/*
 * Sends one HTTP or HTTPS exchange through a caller-supplied handler and attaches a CSRF token,
 * which is fetched from a server endpoint and cached per (host, session ID). execRemoteConnection
 * looks the token up in a shared LRU cache. The cache key comes from the URL's host and the
 * session cookie found in the cookie store. On a miss it fetches a fresh token, and when the
 * server answers 403 it retries once with another fresh token. execSimpleConnection performs a
 * single request: it configures the connection, lets the handler add headers and write the body,
 * checks the status and passes the response stream back to the handler. Every access to the cache
 * is synchronized on the cache itself.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.htmlgui.TomcatSettings;
import com.caltenia.log.Log;
import com.caltenia.util.StandardCharsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class RPCRemoteConnection {
	
	private RPCRemoteConnection() {
	}
	
	private static final Log LOG = new Log("csrf");
	private static final TomcatSettings TOMCAT_SETTINGS = TomcatSettings.getInstance();
	/**
	 * Holds at most 1000 entries and evicts the least recently used one; LRUMap has no locking of
	 * its own, so every read and write here locks on it.
	 */
	private static final LRUMap<Key<String,String>,String> CACHE = new LRUMap<Key<String,String>,String>(1000);//(key,value) = ((hostname,sessionID),csrfToken)
	private static final RPCCookieManager COOKIE_MANAGER = RPCCookieManager.getInstance();
	
	/**
	 * Keeps error class, message and optional data as separate fields; the exception message joins
	 * all three with spaces, so a missing part shows up as the text null.
	 */
	public static class RPCRemoteConnectionException extends Exception {
		private static final long serialVersionUID = 1l;
		public final String errClass;
		public final String errMessage;
		public final String errData;
		public RPCRemoteConnectionException(String errClass, String errMessage) {
			this(errClass, errMessage, null);
		}
		public RPCRemoteConnectionException(String errClass, String errMessage, String errData) {
			super(new StringBuilder(String.valueOf(errClass)).append(" ").append(errMessage).append(" ").append(errData).toString());
			this.errClass = errClass;
			this.errMessage = errMessage;
			this.errData = errData;
		}
	}
	
	/**
	 * execSimpleConnection calls these in order: setRequestProperty before connecting, sendData
	 * with the request body stream, and getData only after an HTTP 200 with the response body and
	 * content type; getData's value becomes the call's result.
	 */
	public interface ExecRemoteConnectionDataHandler<K> {
		public static final Charset ENCODING = StandardCharsets.UTF_8;
		public static final String TEXT_XML = "text/xml";
		public static final String HEADER_ACCEPT = "Accept";
		public static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
		public static final String HEADER_COOKIE = "Cookie";
		public static final String HEADER_ORIGINAL_REMOTE_ADDRESS = "caltenia.originalRemoteAddress";
		public static final String HEADER_CONTENT_TYPE = "Content-type";
		public static final String HEADER_SET_COOKIE = "Set-Cookie";
		void setRequestProperty(HttpURLConnection huc);
		void sendData(OutputStream os) throws RPCRemoteConnectionException;
		K getData(InputStream inputStream, String contentType) throws RPCRemoteConnectionException;
	}
	
	/**
	 * Raised only for HTTP 403; execRemoteConnection catches it to retry once with a newly fetched
	 * token.
	 */
	public static class RPCRemoteConnection403Exception extends RPCRemoteConnectionException {

		private static final long serialVersionUID = 1L;

		public RPCRemoteConnection403Exception(String errClass, String errMessage) {
			super(errClass, errMessage);
		}
		
	}
	
	public static <K> K execRemoteConnection(final URL u, final String method, @Deprecated final String sessionID, final int timeout, final boolean close, final ExecRemoteConnectionDataHandler<K> handler) throws RPCRemoteConnectionException {
		// A null handler yields null without any request being made.
		if (handler == null) {
			return null;
		}
		
		String cacheCsrfToken = null;
		// The key is null when the store holds no session cookie for this URL; the cache is then
		// neither read here nor written below.
		Key<String,String> cacheCsrfKey = getCsrfCacheKey(u);
		if (cacheCsrfKey != null) {
			synchronized (CACHE) {
				cacheCsrfToken = CACHE.get(cacheCsrfKey);
			}
		}
		
		if (cacheCsrfToken == null) {//cache null
			LOG.note("l(1)", "RPCRemoteConnection: creating new csrf token (not in cache)");
			cacheCsrfToken = getNewCsrfToken(u, method, timeout, close, sessionID);
			// The key is computed again so that a session cookie present in the store after the
			// token request is picked up; if there was no session before, the key can change from
			// null to (host, session).
			cacheCsrfKey = getCsrfCacheKey(u);
		} else {
			LOG.note("l(1)", "RPCRemoteConnection: csrf token from cache");
		}
		
		K result = null;
		
		// Only one retry is made: a second 403 propagates to the caller, and any other exception
		// propagates without touching the cache.
		try {
			LOG.note("l(1)", "RPCRemoteConnection: 1. attempt");
			//throws 403 exception if cacheToken is invalid
			result = execSimpleConnection(u, method, timeout, close, cacheCsrfToken, sessionID, handler);
		} catch (RPCRemoteConnection403Exception e) {
			LOG.note("l(1)", "RPCRemoteConnection: 2. attempt with new csrf token");
			//expired csrf token, need a new one
			cacheCsrfToken = getNewCsrfToken(u, method, timeout, close, sessionID);
			cacheCsrfKey = getCsrfCacheKey(u);
			result = execSimpleConnection(u, method, timeout, close, cacheCsrfToken, sessionID, handler);
		}
		
		// The token is cached only after a successful exchange and only when both key and token
		// exist; a failed fetch returns null and is never stored.
		if (cacheCsrfKey != null && StringUtils.isNoneEmpty(cacheCsrfToken)) {
			synchronized (CACHE) {
				CACHE.put(cacheCsrfKey, cacheCsrfToken);//returns previous value if any (ignored)
			}
		}

		return result;
	}
	
	/**
	 * @param u
	 * @return (host, sessionID)
	 */
	private static Key<String, String> getCsrfCacheKey(URL u) {
		// Returns null for a null URL or when no session cookie is found, so requests without a
		// session are not cached.
		if (u != null) {
			String sessionId = getActualSessionID(u);
			if (sessionId != null) {
				return new Key<String, String>(u.getHost(), sessionId);
			}
		}
		return null;
	}
	
	/**
	 * Asks the CSRF servlet path on the same protocol, host and port, marking the request with the
	 * FETCH-CSRF-TOKEN header. The csrfToken argument is null, so execSimpleConnection may add the
	 * session cookie header instead. Any exception, including the one raised for a null URL from
	 * getCsrfUrl, becomes a null token.
	 */
	private static String getNewCsrfToken(URL u, final String method, final int timeout, final boolean close, final String sessionID) {
		try {
			URL csrfUrl = getCsrfUrl(u);
			return execSimpleConnection(csrfUrl, method, timeout, close, null, sessionID, new ExecRemoteConnectionDataHandler<String>() {
				@Override
				public void setRequestProperty(HttpURLConnection huc) {
					huc.setRequestProperty("FETCH-CSRF-TOKEN", "1");
				}

				@Override
				public void sendData(OutputStream os) throws RPCRemoteConnectionException {
				}

				@Override
				public String getData(InputStream inputStream, String contentType) throws RPCRemoteConnectionException {
					String data = null;
					// A read failure leaves data null, which yields a null token.
					try {
						data = IOUtils.toString(inputStream, ExecRemoteConnectionDataHandler.ENCODING.name());
					} catch (IOException e1) {
					}
					String csrfToken = null;
					// The body must start with the configured token name and a colon. For example,
					// with name X, the body X:abc gives abc and X:ab:cd gives only ab, since the
					// value ends at the next colon; any other body gives null.
					if (data != null && data.startsWith(TOMCAT_SETTINGS.getCSRFTokenName() + ":")) {
						csrfToken = data.split(":")[1];
					}
					return csrfToken;
				}
			});
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the value of the first stored cookie whose name matches the configured session
	 * cookie name, ignoring case; null if none matches or the URL cannot be turned into a URI.
	 */
	private static String getActualSessionID(URL u) {
		if (u != null) {
			try {
				List<HttpCookie> cookies = COOKIE_MANAGER.getCookiesFromStore(u.toURI());
				if (cookies != null) {
					for (HttpCookie cookie : cookies) {
						if (TOMCAT_SETTINGS.getSessionCookieName().equalsIgnoreCase(cookie.getName())) {//same session cookie name
							return cookie.getValue();//sessionID
						}
					}
				}
			} catch (URISyntaxException e) {}
		}
		return null;
	}
	
	/**
	 * Applied to every HTTPS connection opened below; it stays null if building the context in the
	 * static block fails.
	 */
	static SSLSocketFactory defaultTrustFactory;
	
	// An SSL context with the default trust managers, which validate certificate chains
	static {
		try {
			// Sets the http.keepAlive system property to true.
			System.getProperties().put("http.keepAlive", "true");
		} catch (Exception e) { }

		try {// Initialise with the default trust managers
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			defaultTrustFactory = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static <K> K execSimpleConnection(final URL url, String method, final int timeout, final boolean close, final String csrfToken, @Deprecated final String sessionID, final ExecRemoteConnectionDataHandler<K> handler) throws RPCRemoteConnectionException {
		// A timeout of zero passes through to the connect and read timeouts; only negative values
		// are rejected. A null URL, or one whose protocol is neither http nor https, is also
		// rejected.
		if (timeout < 0) {
			throw new RPCRemoteConnectionException("java.lang.IllegalArgumentException", "RPCRemoteConnection.exec(): invalid timeout");
		} else if (url == null || (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))) {
			throw new RPCRemoteConnectionException("java.net.MalformedURLException", "RPCRemoteConnection.exec(): null argument URL");
		}
		if (method == null) {
			// A null method defaults to POST.
			method = "POST";
		}
		HttpURLConnection huc = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			huc = (HttpURLConnection) url.openConnection();
			if(huc instanceof HttpsURLConnection) {
				HttpsURLConnection shuc = (HttpsURLConnection)huc;
				shuc.setSSLSocketFactory(defaultTrustFactory);
			}
			huc.setRequestMethod(method);
			huc.setDoOutput(true);
			huc.setDoInput(true);
			huc.setConnectTimeout(timeout);
			huc.setReadTimeout(timeout);
			if (close) {
				huc.setRequestProperty("Connection", "close");
			} else {
				huc.setRequestProperty("Connection", "keep-alive");
			}
			// The handler's headers go in before the CSRF, cookie and User-Agent headers, so those
			// later settings replace any handler header with the same name.
			handler.setRequestProperty(huc);
			
			huc.setDefaultUseCaches(false);
			huc.setUseCaches(false);
			
			// With a token, the token header under the configured name and X-Requested-With are
			// sent. Without one, an explicit session cookie header is added only when a sessionID
			// was passed and the store has no session cookie for this URL.
			if (StringUtils.isNotEmpty(csrfToken)) {
				huc.setRequestProperty(TOMCAT_SETTINGS.getCSRFTokenName(), csrfToken);
				huc.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			} else {
				if (StringUtils.isNotEmpty(sessionID) && StringUtils.isEmpty(getActualSessionID(url))) {
					huc.setRequestProperty(ExecRemoteConnectionDataHandler.HEADER_COOKIE, TomcatSettings.getInstance().getSessionCookieName() + "=" + sessionID);
				}
			}
			
			String userAgent = RPCRequest.getUserAgent();
			if(userAgent != null){
				huc.setRequestProperty("User-Agent", userAgent);
			}
			
			// The body is written and flushed before the response code is read, and
			// getResponseCode is what waits for the server's answer.
			huc.connect();
			os = huc.getOutputStream();
			handler.sendData(os);
			os.flush();
			
			int code = huc.getResponseCode();
			// Any status other than 200 is an error; 403 gets its own subclass so the caller can
			// tell an expired token apart.
			if (code != HttpURLConnection.HTTP_OK) {
				if (code == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new RPCRemoteConnection403Exception("java.lang.RuntimeException", "RPCRemoteConnection: HTTP response " + code);
				} else {
					throw new RPCRemoteConnectionException("java.lang.RuntimeException", "RPCRemoteConnection: uncorrect HTTP response " + code);
				}
			}
			is = huc.getInputStream();
    		
    		String contentType = huc.getContentType();
    		
    		return handler.getData(is, contentType);
    		
		} catch (IOException e) {
			// An IO failure is rethrown with the exception's class name and message only.
			throw new RPCRemoteConnectionException(e.getClass().getName(), e.getMessage());
		} finally {
			// Streams are always closed. The connection is disconnected only when close was
			// requested; otherwise keep-alive can reuse it.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			if (close) {
				try {
					if(huc != null) {
						huc.disconnect();
					}
				} catch (Exception e) {}
			}
		}
	}
	
	private static URL getCsrfUrl(URL u) {
		if (u != null) {
			try {
				// Keeps the protocol, host and port, including -1 for the default port, and
				// replaces the whole path and query with the configured CSRF servlet path.
				return new URL(u.getProtocol(), u.getHost(), u.getPort(), TOMCAT_SETTINGS.getCSRFServletPath());
			} catch (MalformedURLException e) {
			}
		}
		return null;
	}
	
	/**
	 * Pair of values with value equality, used as the cache key; equals also requires both objects
	 * to be of exactly the same class.
	 */
	private static class Key<K1,K2> {
		public K1 key1;
		public K2 key2;
		public Key(K1 key1, K2 key2) {
			this.key1 = key1;
			this.key2 = key2;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Key key = (Key) o;

			if (key1 != null ? !key1.equals(key.key1) : key.key1 != null) return false;
			if (key2 != null ? !key2.equals(key.key2) : key.key2 != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = key1 != null ? key1.hashCode() : 0;
			result = 31 * result + (key2 != null ? key2.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "[" + key1 + ", " + key2 + "]";
		}
	}

}
