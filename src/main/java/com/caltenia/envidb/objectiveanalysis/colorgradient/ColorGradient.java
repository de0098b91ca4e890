package com.caltenia.envidb.objectiveanalysis.colorgradient;

/**
 * Colors of the intervals of a value: colors[0] below intervals[0], colors[i] from
 * intervals[i - 1] to intervals[i], the last color above the last interval.
 */
public class ColorGradient {
    /**
     * There is one more color than intervals, and the intervals ascend.
     */
    public Color[] colors;
    public Double[] intervals;
}
