package com.caltenia.util.login.realm;

/**
 * Exception thrown by IRealmLockoutValidator interface methods.
 */
public class RealmValidatorException extends Exception {
	
	/**
	 * Serialization version for this exception class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Konstruktor vytvori instanciu exception realm validatora.
	 * @param msg textova sprava popisujuca exception
	 */
	public RealmValidatorException(String msg) {
		// Message-only form, used where no underlying cause exists.
		super(msg);
	}
	
	/**
	 * Konstruktor vytvori instanciu exception realm validatora.
	 * @param pcki iny exception navazujuci na tento
	 */
	public RealmValidatorException(Throwable pcki) {
	    // Wraps a lower-level cause, such as a database or SQL error, keeping it as the cause.
	    super(pcki);
	}
	
	/**
	 * Konstruktor vytvori instanciu exception realm validatora.
	 * @param msg textova sprava popisujuca exception
	 * @param pcki iny exception navazujuci na tento
	 */
	public RealmValidatorException(String msg, Throwable pcki) {
	    super(msg, pcki);
	}
	
}
