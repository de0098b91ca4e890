package com.caltenia.util.contours;

import com.vividsolutions.jts.geom.Point;

/**
 * Contour labelling instance.
 * 
 * Gives access to label position and value.
 * 
 */
public interface Label
{
    /**
     * Returns label position.
     *
     * @return point to label in
     */
    Point position();
    
    /**
     * Returns value at position that can be converted into label string.
     *
     * @return value to label with
     */
    double value();
}
