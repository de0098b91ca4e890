/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.referencing.crs;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Longitude and latitude in degrees on an ellipsoid.
 */
public class DefaultGeographicCRS implements CoordinateReferenceSystem {

    /**
     * WGS 84 with longitude as the first axis.
     */
    public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS("WGS84", 4326, 6378137.0, 298.257223563, false);

    public final String name;
    /**
     * The EPSG code, 0 where it has none.
     */
    public final int epsg;
    public final double semiMajor;
    /**
     * 0 for a sphere.
     */
    public final double inverseFlattening;
    public final boolean latitudeFirst;

    public DefaultGeographicCRS(String name, int epsg, double semiMajor, double inverseFlattening, boolean latitudeFirst) {
        this.name = name;
        this.epsg = epsg;
        this.semiMajor = semiMajor;
        this.inverseFlattening = inverseFlattening;
        this.latitudeFirst = latitudeFirst;
    }

    /**
     * Returns a String; GeoTools returns a ReferenceIdentifier.
     */
    public String getName() {
        return name;
    }
}
