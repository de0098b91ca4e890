/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.coverage.grid.io;

/**
 * The parameters that grid formats share.
 */
public abstract class AbstractGridFormat {

    /**
     * A parameter by its name.
     */
    public static class Descriptor {
        private final String name;

        Descriptor(String name) {
            this.name = name;
        }

        public CharSequence getName() {
            return name;
        }
    }

    /**
     * The format's own writing settings.
     */
    public static final Descriptor GEOTOOLS_WRITE_PARAMS = new Descriptor("WriteParameters");
}
