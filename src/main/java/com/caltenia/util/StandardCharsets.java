package com.caltenia.util;

import java.nio.charset.Charset;

/**
 * Charsets that every Java platform has.
 */
public final class StandardCharsets {
    private StandardCharsets() {
    }

    /**
     * The same instance as java.nio.charset.StandardCharsets.UTF_8, so either can be used.
     */
    public static final Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;
}
