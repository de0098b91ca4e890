package com.caltenia.database;

/**
 * A failure of the database: connection, statement or transaction.
 */
public class DBException extends Exception {
    /**
     * Kept fixed so that serialized instances stay readable.
     */
    static final long serialVersionUID = 1L;

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
