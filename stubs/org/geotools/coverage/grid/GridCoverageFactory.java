/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.coverage.grid;

import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.util.Map;

import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * Makes coverages; band descriptions, sources and properties are not kept.
 */
public class GridCoverageFactory {

    /**
     * The image stretched over the envelope, its first row at the top.
     */
    public GridCoverage2D create(CharSequence name, RenderedImage image, Envelope envelope, Object[] bands, Object[] sources, Map<?, ?> properties) {
        double sx = (envelope.getMaximum(0) - envelope.getMinimum(0)) / image.getWidth();
        double sy = (envelope.getMaximum(1) - envelope.getMinimum(1)) / image.getHeight();
        return new GridCoverage2D(name.toString(), image, envelope.getCoordinateReferenceSystem(),
                new AffineTransform(sx, 0, 0, -sy, envelope.getMinimum(0), envelope.getMaximum(1)));
    }

    /**
     * The image placed by an affine grid-to-CRS transform.
     */
    public GridCoverage2D create(CharSequence name, RenderedImage image, CoordinateReferenceSystem crs, MathTransform gridToCRS,
            Object[] bands, Object[] sources, Map<?, ?> properties) {
        // Only an AffineTransform passes this cast; GeoTools accepts any MathTransform.
        return new GridCoverage2D(name.toString(), image, crs, new AffineTransform((AffineTransform) gridToCRS));
    }
}
