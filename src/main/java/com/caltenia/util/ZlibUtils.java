package com.caltenia.util;

/**
 * Utilities for processing binary data using ZLIB.
 */
public final class ZlibUtils {

    /**
     * Not instantiable; the class only holds shared static members.
     */
    private ZlibUtils() {
    }

    /**
     * Single {@link java.util.zip.Deflater} instance is not a thread-safe object.
     * This lock synchronizes deflater use across threads.
     */
    public static final Object deflaterLock = new Object();
}
