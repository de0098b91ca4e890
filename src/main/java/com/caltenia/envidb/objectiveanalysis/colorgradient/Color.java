package com.caltenia.envidb.objectiveanalysis.colorgradient;

/**
 * A color of a gradient: red, green and blue from 0 to 255.
 */
public class Color {
    /**
     * The fields are public and unchecked, so a value outside 0 to 255 is kept.
     */
    public int R;
    public int G;
    public int B;

    public Color() {
    }

    public Color(int r, int g, int b) {
        R = r;
        G = g;
        B = b;
    }
}
