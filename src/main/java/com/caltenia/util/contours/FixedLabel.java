package com.caltenia.util.contours;

import com.vividsolutions.jts.geom.Point;

/**
 * A label that just returns the objects provided to constructor.
 */
public class FixedLabel implements Label
{
    private final Point point;
    private final double level;

    /**
     * Creates new label instance.
     * 
     * @param point
     *            label position
     * @param level
     *            label value
     */
    public FixedLabel(Point point, double level)
    {
        // The point's user data is overwritten with the level, so a caller passing a shared point
        // sees it changed.
        point.setUserData(level);
        this.point = point;
        this.level = level;
    }

    @Override
    public Point position()
    {
        return point;
    }

    @Override
    public double value()
    {
        return level;
    }
}
