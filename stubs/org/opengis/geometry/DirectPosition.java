/*
 * Stand-in for GeoTools/GeoAPI, which no registry serves: only what util/geo calls. */
package org.opengis.geometry;

/**
 * A position given by its ordinates.
 */
public interface DirectPosition {
    double getOrdinate(int dimension);

    void setOrdinate(int dimension, double value);
}
