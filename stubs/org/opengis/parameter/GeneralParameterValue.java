/*
 * Stand-in for GeoTools/GeoAPI, which no registry serves: only what util/geo calls. */
package org.opengis.parameter;

/**
 * A named parameter value.
 */
public interface GeneralParameterValue {
    String getName();

    Object getValue();
}
