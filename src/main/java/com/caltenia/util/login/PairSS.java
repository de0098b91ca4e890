package com.caltenia.util.login;

/**
 * A pair of strings: a row of two columns of a user table, as RealmUsers exports it.
 */
public class PairSS {
	public String first;
	public String second;

	/**
	 * Leaves both fields null, to be set directly.
	 */
	public PairSS() {
	}

	public PairSS(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
