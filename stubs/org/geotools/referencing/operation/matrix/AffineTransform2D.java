/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.referencing.operation.matrix;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.operation.MathTransform;

/**
 * An affine transform of the plane.
 */
public class AffineTransform2D extends AffineTransform implements MathTransform {
    private static final long serialVersionUID = 1L;

    public AffineTransform2D(AffineTransform transform) {
        super(transform);
    }

    /**
     * A null dst throws here, where GeoTools creates one.
     */
    public DirectPosition transform(DirectPosition src, DirectPosition dst) {
        Point2D p = transform(new Point2D.Double(src.getOrdinate(0), src.getOrdinate(1)), null);
        dst.setOrdinate(0, p.getX());
        dst.setOrdinate(1, p.getY());
        return dst;
    }
}
