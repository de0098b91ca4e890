/*
 * Result of a call; a non-null errClass marks failure, and execThrow then ignores result.
 */
package com.caltenia.xplatform.rpc;

/**
 * Remote procedure call response.
 */
public class RPCResponse {
	// Members
	public Object result = null;
	public String errClass = null;
	public String errMessage = null;
	@Deprecated
	public String sID;
	public String pName;
	public Long timestamp;
}
