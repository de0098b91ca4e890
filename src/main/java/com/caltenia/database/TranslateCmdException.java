package com.caltenia.database;

/**
 * An SQL text or type that cannot be translated to the database's dialect.
 */
public class TranslateCmdException extends Exception {
    /**
     * Kept fixed so that serialized instances stay readable.
     */
    static final long serialVersionUID = 1L;

    public TranslateCmdException(String message) {
        super(message);
    }
}
