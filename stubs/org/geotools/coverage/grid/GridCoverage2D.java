/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.coverage.grid;

import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * An image placed in a coordinate reference system: gridToCRS maps pixel corners (column, row)
 * to coordinates.
 */
public class GridCoverage2D {
    public final String name;
    public final RenderedImage image;
    public final CoordinateReferenceSystem crs;
    /**
     * Public here; GeoTools reaches it through getGridGeometry().
     */
    public final AffineTransform gridToCRS;

    GridCoverage2D(String name, RenderedImage image, CoordinateReferenceSystem crs, AffineTransform gridToCRS) {
        this.name = name;
        this.image = image;
        this.crs = crs;
        this.gridToCRS = gridToCRS;
    }
}
