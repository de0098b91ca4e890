package com.caltenia.util.contours;

/**
 * A geometry capable of storing contour labelling information.
 */
public interface Labelable
{
    /**
     * Add another label to the geometry. This label will be added to the
     * correct position on the contour, all parameters are obtained from the
     * label's geometry.
     * 
     * @param l
     *            label to add
     */
    void addLabel(Label l);
}
