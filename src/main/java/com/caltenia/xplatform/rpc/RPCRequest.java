/*
 * Holds the class name, method name, id, arguments and session ID of a remote procedure call and
 * runs it either in-process through RPCLocal or against a URL through RPCRemote. The string-based
 * exec and execThrow overloads build a URL from a base, a servlet name, the class and the method,
 * then go through execAtURL. Missing arguments default to servlet rpc, a 10000 ms timeout and a
 * kept-alive connection. The execThrow forms turn an error reported in the response into an
 * InvocationTargetException. The user agent is static, so it applies to every request, and
 * RPCRemoteConnection reads it when setting the User-Agent header.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.xplatform.NoMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Remote procedure call request.
 */
public class RPCRequest {
	/**
	 * Null means RPCRemoteConnection sends no User-Agent header.
	 */
	private static String userAgent = null;
	static {
		try {
			System.getProperties().put("http.keepAlive", "true");
		} catch (Exception e) {
		}
	}

	public static void setUserAgent(String ua){
		RPCRequest.userAgent = ua;
	}
	public static String getUserAgent(){
		return RPCRequest.userAgent;
	}

	public Method getMethod() { return method; }
	public RPC getAnnotation() { return annotation; }

	//-----------------------------------------------------------------------
	// Members
	//
	public String className;
	public String methodName;
	public String uuid;
	public Object[] arguments;
	public String sID;
	@NoMap
	public HttpServletRequest httpRequest;
	Method method;
	protected RPC annotation;

	//-----------------------------------------------------------------------
	// Methods
	//
	public RPCRequest() {
	}
	/**
	 * No value is checked here; a null className or methodName ends up as the text null in getURL.
	 */
	public RPCRequest(String className, String methodName, String uuid, Object[] arguments, String sID) {
		this.methodName = methodName;
		this.className = className;
		this.arguments = arguments;
		this.uuid = uuid;
		this.sID = sID;
	}
	public RPCRequest(String className, String methodName, String uuid, Object[] arguments) {
		this(className, methodName, uuid, arguments, null);
	}
	public RPCRequest(String className, String methodName, Object[] arguments) {
		this(className, methodName, null, arguments);
	}

	/**
	 * Runs the call in the current process rather than over HTTP.
	 */
	public RPCResponse exec() {
		return RPCLocal.exec(this);
	}
	public RPCResponse execAtURL(URL url, int timeout, boolean close) {
		return RPCRemote.execAtURL(url, this, timeout, close);
	}
	public RPCResponse execAtURL(URL url, int timeout) {
		return RPCRemote.execAtURL(url, this, timeout, false);
	}
	public RPCResponse execAtURL(URL url) {
		return RPCRemote.execAtURL(url, this, DEFAULT_RPC_TIMEOUT, false);
	}
	public RPCResponse exec(String URLBase) {
		return execAtURL(getURL(URLBase));
	}
	public RPCResponse exec(String URLBase, String servlet) {
		return execAtURL(getURL(URLBase, servlet));
	}
	public RPCResponse exec(String URLBase, int timeout) {
		return execAtURL(getURL(URLBase), timeout);
	}
	public RPCResponse exec(String URLBase, String servlet, int timeout) {
		return execAtURL(getURL(URLBase, servlet), timeout);
	}
	public RPCResponse exec(String URLBase, String servlet, int timeout, boolean close) {
		return execAtURL(getURL(URLBase, servlet), timeout, close);
	}
	/**
	 * When the response carries an errClass, throws with the message errClass: errMessage and no
	 * wrapped target; otherwise returns the result.
	 */
	public Object execAtURLThrow(URL u, int timeout, boolean close) throws InvocationTargetException {
		RPCResponse resp = execAtURL(u, timeout, close);
		if (resp.errClass != null)
			throw new InvocationTargetException(null, resp.errClass + ": " + resp.errMessage);
		return resp.result;
	}
	public Object execAtURLThrow(URL u, int timeout) throws InvocationTargetException {
		return execAtURLThrow(u, timeout, false);
	}
	public Object execAtURLThrow(URL u) throws InvocationTargetException {
		return execAtURLThrow(u, DEFAULT_RPC_TIMEOUT, false);
	}
	public Object execThrow(String URLBase) throws InvocationTargetException {
		return execAtURLThrow(getURL(URLBase));
	}
	public Object execThrow(String URLBase, String servlet) throws InvocationTargetException {
		return execAtURLThrow(getURL(URLBase, servlet));
	}
	public Object execThrow(String URLBase, int timeout) throws InvocationTargetException {
		return execAtURLThrow(getURL(URLBase), timeout);
	}
	public Object execThrow(String URLBase, String servlet, int timeout) throws InvocationTargetException {
		return execAtURLThrow(getURL(URLBase, servlet), timeout);
	}
	public Object execThrow(String URLBase, String servlet, int timeout, boolean close) throws InvocationTargetException {
		return execAtURLThrow(getURL(URLBase, servlet), timeout, close);
	}
	public Object execThrow(String URLBase, int timeout, boolean close) throws InvocationTargetException {
		return execAtURLThrow(getURL(URLBase), timeout, close);
	}

	public URL getURL(String URLBase) {
		return getURL(URLBase, "rpc");
	}
    public URL getURL(String URLBase, String servletName) {
    	try {
			StringBuilder sb = new StringBuilder(URLBase);
			if (URLBase.charAt(URLBase.length() - 1) != '/')
				sb.append("/");
			sb.append(servletName).append("/").append(className).append("/").append(methodName).append("?action=rpc");
	    	return new URL(sb.toString());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
    }

    /**
	 * Returns the servlet name for the given node.
	 */
	public static String getServletNode(int node) {
		// For example, node 3 gives rpc3.
		return new StringBuilder("rpc").append(node).toString();
	}
	public static String getServletNode(String node) {
		return new StringBuilder("rpc").append(node).toString();
	}
	public static String getServletAll() {
		return "rpcAll";
	}
	
	//-----------------------------------------------------------------------
	// Static
	//
	public static final int DEFAULT_RPC_TIMEOUT = 10000;
}
