/*
 * Joins (prefix, message) pairs with a separator, writing the prefix and a colon only when it
 * differs from the previous pair's, so (A,x),(A,y),(B,z) with "; " gives A:x; y; B:z.
 */
package com.caltenia.util;

import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static String join2(List<Pair<String, String>> list, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean firstPass = true;
        String previousPrefix = null;

        for (Pair<String, String> s : list) {
            if (s == null) {
                continue;
            }

            // Null pairs are skipped before this point and add no separator, but a pair with a
            // null message still adds one.
            if (!firstPass) {
                sb.append(separator);
            }

            firstPass = false;

            String prefix = s.get1();
            String msg = s.get2();

            if (msg == null) {
                continue;
            }

            if (prefix != null && !prefix.equals(previousPrefix)) {
                sb.append(prefix).append(":");
            }

            previousPrefix = prefix;
            sb.append(msg);
        }

        return sb.toString();
    }

}
