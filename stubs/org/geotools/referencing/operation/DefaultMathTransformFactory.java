/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.referencing.operation;

import org.geotools.referencing.operation.matrix.AffineTransform2D;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.MathTransform;

/**
 * Makes transforms.
 */
public class DefaultMathTransformFactory {
    public MathTransform createAffineTransform(AffineTransform2D matrix) throws FactoryException {
        return new AffineTransform2D(matrix);
    }
}
