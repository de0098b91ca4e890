/*
 * Lists zoom levels from coarsest to finest, each with a tile size, tolerance and topology flag;
 * tile size and tolerance halve per step until the last two levels, which share a 3.75 tile size
 * and zero tolerance.
 */
package com.caltenia.util.contours;

public enum ZoomLevel
{
    ZOOM0 (60.0, 0.5, true),
    ZOOM1 (30.0, 0.25, true),
    ZOOM2 (15.0, 0.125, true),
    ZOOM3 (7.5, 0.0625, true),
    ZOOM4 (3.75, 0.0, true),
    ZOOM5 (3.75, 0.0, true),
    ;

    public final double tileSize;
    public final double tolerance;
    public final boolean preserveTopo;

    private ZoomLevel(double tileSize, double tolerance, boolean preserveTopo)
    {
        this.tileSize = tileSize;
        this.tolerance = tolerance;
        this.preserveTopo = preserveTopo;
    }

    @Override
    public String toString()
    {
        // Prints the tile size with six decimals and a degree sign, e.g. Zoom 60.000000°.
        return String.format("Zoom %f\u00b0", this.tileSize);
    }

    public static ZoomLevel getMostDetailed()
    {
        return values()[values().length - 1];
    }
}
