package com.caltenia.util;

import java.util.Objects;

/**
 * A pair compared by the values of its two parts, usable as a hash key.
 */
public class HashPair<A, B> {

    public final A a;
    public final B b;

    public HashPair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HashPair)) {
            return false;
        }
        HashPair<?, ?> p = (HashPair<?, ?>) o;
        // Null parts are allowed: Objects.equals treats two nulls as equal and Objects.hash
        // agrees, so equal pairs hash alike.
        return Objects.equals(a, p.a) && Objects.equals(b, p.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
