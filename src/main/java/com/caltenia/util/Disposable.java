package com.caltenia.util;

/**
 * An object that frees what it holds when it is no longer used.
 */
public interface Disposable {

    /**
     * Frees what the object holds; call it once the object is no longer used.
     */
    void dispose();
}
