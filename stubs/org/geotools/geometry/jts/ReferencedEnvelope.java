/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.geometry.jts;

import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A JTS envelope (its corners ordered) with its coordinate reference system.
 */
public class ReferencedEnvelope extends com.vividsolutions.jts.geom.Envelope implements Envelope {
    private static final long serialVersionUID = 1L;

    private final CoordinateReferenceSystem crs;

    public ReferencedEnvelope(double x1, double x2, double y1, double y2, CoordinateReferenceSystem crs) {
        super(x1, x2, y1, y2);
        this.crs = crs;
    }

    /**
     * Dimensions above 1 give Y here; GeoTools throws IndexOutOfBoundsException.
     */
    public double getMinimum(int dimension) {
        return dimension == 0 ? getMinX() : getMinY();
    }

    public double getMaximum(int dimension) {
        return dimension == 0 ? getMaxX() : getMaxY();
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
