/*
 * Checked exception raised when a layer deletion fails, optionally wrapping the IO or database
 * cause.
 */
package com.caltenia.util.geo.rest.deleter;

public class DeleterException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeleterException(String msg) {
        super(msg);
    }

    public DeleterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
