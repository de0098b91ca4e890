/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.geometry;

import java.awt.geom.Point2D;

import org.opengis.geometry.DirectPosition;

/**
 * A position in two dimensions.
 */
public class DirectPosition2D extends Point2D.Double implements DirectPosition {
    private static final long serialVersionUID = 1L;

    public DirectPosition2D() {
    }

    public DirectPosition2D(double x, double y) {
        super(x, y);
    }

    public double getOrdinate(int dimension) {
        // Any other dimension reads y; GeoTools throws.
        return dimension == 0 ? x : y;
    }

    public void setOrdinate(int dimension, double value) {
        if (dimension == 0) {
            x = value;
        } else {
            y = value;
        }
    }
}
