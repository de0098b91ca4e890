/*
 * Stand-in for GeoTools/GeoAPI, which no registry serves: only what util/geo calls. */
package org.opengis.coverage.grid;

import java.io.IOException;

import org.opengis.parameter.GeneralParameterValue;

/**
 * Writes a grid coverage to its destination.
 */
public interface GridCoverageWriter {
    void write(Object coverage, GeneralParameterValue[] parameters) throws IOException;

    /** Releases what the writer holds; this stand-in's write closes its stream itself. */
    default void dispose() {
    }
}
