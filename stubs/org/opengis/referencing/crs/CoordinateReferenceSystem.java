/*
 * Stand-in for GeoTools/GeoAPI, which no registry serves: only what util/geo calls. */
package org.opengis.referencing.crs;

/**
 * A coordinate reference system.
 */
public interface CoordinateReferenceSystem {
    String getName();
}
