/*
 * Contract for a distance between two lat, lon, hlm points.
 */
package com.caltenia.util.math;

public interface DistanceAboveGroundCalculator {
    double distance(double lat, double lon, double hlm, double lat2, double lon2,  double hlm2);
}
