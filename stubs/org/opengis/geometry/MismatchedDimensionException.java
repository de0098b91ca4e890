/*
 * Stand-in for GeoTools/GeoAPI, which no registry serves: only what util/geo calls. */
package org.opengis.geometry;

/**
 * Coordinates of another number of dimensions than expected.
 */
public class MismatchedDimensionException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public MismatchedDimensionException(String message) {
        super(message);
    }
}
