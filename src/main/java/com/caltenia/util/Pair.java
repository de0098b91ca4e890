/*
 * Mutable two-part tuple that orders by its first part and then its second, compares by value, and
 * prints as a comma-joined or caller-separated string.
 */
package com.caltenia.util;

import com.caltenia.xplatform.JS;

import java.util.Objects;

@JS(files = {@JS.File(name="../tomcat/webapps/ims/js/util/Pair.js")})
public class Pair<A, B> implements Comparable<Pair<A, B>> {

    public A a;
    public B b;

    public Pair() {
    }

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A get1() {
        return a;
    }

    public B get2() {
        return b;
    }

    @Override
    public String toString() {
        return a + "," + b;
    }

    public String toString(String separator) {
        // A null part is dropped together with its separator: ("k", null) gives "k-" and (null,
        // "x") gives "x".
        return (a == null ? "" : a + separator) + (b == null ? "" : b);
    }

    @Override
    public int compareTo(Pair<A, B> p) {
        // The first part must be a non-null Comparable, and so must the second when the first
        // parts tie; otherwise the cast or the call throws.
        @SuppressWarnings("unchecked") Comparable<A> aa = (Comparable<A>) a;
        int ret = aa.compareTo(p.a);

        if (ret != 0) {
            return ret;
        }

        @SuppressWarnings("unchecked") Comparable<B> bb = (Comparable<B>) b;

        return bb.compareTo(p.b);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }


        // Equality compares the parts' values, as hashCode does; null and non-Comparable parts are
        // allowed.
        if (this.getClass() == o.getClass()) {
            if (Objects.equals(a, ((Pair) o).a) && Objects.equals(b, ((Pair) o).b)) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Multiplies 91 by the hash of each non-null part, so equal pairs get equal codes; hashes
        // 2 and 3 give 546, and (null, null) gives 91.
        int code = 91;

        if (a != null) {
            code *= a.hashCode();
        }

        if (b != null) {
            code *= b.hashCode();
        }

        return code;
    }

    public static <U, V> int compare(final Pair<U, V> t1, final Pair<U, V> t2) {
        return t1.compareTo(t2);
    }
}
