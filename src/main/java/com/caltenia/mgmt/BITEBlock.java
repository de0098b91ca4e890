package com.caltenia.mgmt;

/**
 * The result of a built-in test: what was tested, when, its status text and code (0 OK,
 * 1 warning, 2 error).
 */
public class BITEBlock {
	public String id;
	public long timestamp;
	public String name;
	/**
	 * The status in the user's language and in English.
	 */
	public String statusString;
	public String statusStringEN;
	/**
	 * 0, 1 and 2 are the known codes; other values are not checked.
	 */
	public int code;

	public BITEBlock() {
	}

	/**
	 * One text serves both languages, so statusStringEN gets the same status.
	 */
	public BITEBlock(String id, long timestamp, String name, String status, int code) {
		this(id, timestamp, name, status, status, code);
	}

	public BITEBlock(String id, long timestamp, String name, String status, String statusEN, int code) {
		this.id = id;
		this.timestamp = timestamp;
		this.name = name;
		this.statusString = status;
		this.statusStringEN = statusEN;
		this.code = code;
	}
}
