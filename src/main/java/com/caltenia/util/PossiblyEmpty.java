/*
 * Lets a type report whether it holds nothing, through isEmpty.
 */
package com.caltenia.util;

public interface PossiblyEmpty {

    boolean isEmpty();
}
