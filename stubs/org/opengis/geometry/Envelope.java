/*
 * Stand-in for GeoTools/GeoAPI, which no registry serves: only what util/geo calls. */
package org.opengis.geometry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * The extent of an area in a coordinate reference system.
 */
public interface Envelope {
    double getMinimum(int dimension);

    double getMaximum(int dimension);

    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
