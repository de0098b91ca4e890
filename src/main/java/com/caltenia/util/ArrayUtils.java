/*
 * Splits arrays of PossiblyEmpty values into runs of consecutive elements that are neither null
 * nor empty.
 */
package com.caltenia.util;

import java.util.ArrayList;
import java.util.List;

public final class ArrayUtils {

    private ArrayUtils() {}
    
    /**
     * For [a, b, null, c] the result is [[a, b], [c]]. The outer i++ steps over the separator that
     * stopped the inner loop, which is harmless because that separator is null or empty.
     */
    public static <T extends PossiblyEmpty> List<List<T>> nonEmptySegments(T[] values) {
        List<List<T>> segments = new ArrayList<List<T>>();
        for (int i = 0; i < values.length; i++) {
            List<T> segment = new ArrayList<T>();
            while (i < values.length && values[i] != null && !values[i].isEmpty()) {
                segment.add(values[i]);
                i++;
            }
            if (segment.size() > 0)
                segments.add(segment);
        }
        return segments;
    }

    /**
     * Returns where each run starts: [a, b, null, c] gives [0, 3], one offset per list that
     * nonEmptySegments returns.
     */
    public static <T extends PossiblyEmpty> List<Integer> nonEmptySegmentOffsets(T[] values) {
        List<Integer> segmentOffsets = new ArrayList<Integer>();
        if (values.length > 0 && values[0] != null && !values[0].isEmpty()) {
            segmentOffsets.add(0);
        }
        for (int i = 1; i < values.length; i++) {
            if ((values[i-1] == null || values[i-1].isEmpty())
                    && values[i] != null && !values[i].isEmpty()) {
                segmentOffsets.add(i);
            }
        }
        return segmentOffsets;
    }

}
