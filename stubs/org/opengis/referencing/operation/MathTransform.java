/*
 * Stand-in for GeoTools/GeoAPI, which no registry serves: only what util/geo calls. */
package org.opengis.referencing.operation;

import org.opengis.geometry.DirectPosition;

/**
 * A transform of positions from one coordinate system to another.
 */
public interface MathTransform {
    /**
     * Transforms src and stores the result in dst, which is returned.
     */
    DirectPosition transform(DirectPosition src, DirectPosition dst) throws TransformException;
}
