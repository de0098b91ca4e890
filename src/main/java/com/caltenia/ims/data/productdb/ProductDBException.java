package com.caltenia.ims.data.productdb;

/**
 * A failure of a product database.
 */
public class ProductDBException extends Exception {
	static final long serialVersionUID = 1L;

	/**
	 * The cause is kept, so its stack trace stays with the message.
	 */
	public ProductDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
