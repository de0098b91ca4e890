/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.referencing.crs;

import java.util.Map;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

/**
 * A map projection of a geographic CRS, in metres, with its named parameters (degrees).
 */
public class DefaultProjectedCRS implements CoordinateReferenceSystem {

    public final String name;
    /**
     * The EPSG code, 0 where it has none.
     */
    public final int epsg;
    public final DefaultGeographicCRS base;
    public final String projection;
    public final Map<String, Double> parameters;

    public DefaultProjectedCRS(String name, int epsg, DefaultGeographicCRS base, String projection, Map<String, Double> parameters) {
        this.name = name;
        this.epsg = epsg;
        this.base = base;
        this.projection = projection;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    private double parameter(String key, double otherwise) {
        Double v = parameters.get(key);
        return v == null ? otherwise : v;
    }

    /**
     * Projects longitude and latitude in degrees to easting and northing; the Mercator
     * projections only.
     */
    public double[] project(double lon, double lat) throws TransformException {
        double a = base.semiMajor;
        double lambda = Math.toRadians(lon - parameter("central_meridian", 0));
        lambda = Math.atan2(Math.sin(lambda), Math.cos(lambda));
        double phi = Math.toRadians(lat);
        double k = parameter("scale_factor", 1);
        double y;
        // Only these two Mercator projections are computed and any other name throws, where
        // GeoTools transforms many projections.
        if ("Popular_Visualisation_Pseudo_Mercator".equals(projection)) {
            y = Math.log(Math.tan(Math.PI / 4 + phi / 2));
        } else if ("Mercator_1SP".equals(projection)) {
            double f = base.inverseFlattening == 0 ? 0 : 1 / base.inverseFlattening;
            double e = Math.sqrt(2 * f - f * f);
            double es = e * Math.sin(phi);
            y = Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), e / 2));
        } else {
            throw new TransformException("No transform to " + projection);
        }
        return new double[] { parameter("false_easting", 0) + a * k * lambda, parameter("false_northing", 0) + a * k * y };
    }
}
