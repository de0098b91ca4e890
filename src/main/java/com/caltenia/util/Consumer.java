/*
 * Generic one-method callback that takes a value of type T and returns nothing.
 */
package com.caltenia.util;

public interface Consumer<T> {
    public void accept(T value);
}
