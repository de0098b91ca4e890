/*
 * Builds GeoTools envelopes in several coordinate reference systems. These are plain WGS84
 * longitude/latitude, a spherical azimuthal equidistant square around a center point, Web Mercator
 * (EPSG:3857), Pacific-centered Mercator (EPSG:3832), a Mercator box rotated by a heading, and
 * polar stereographic. Each CRS is either decoded from an EPSG code or parsed from WKT text into
 * which the caller's parameters are inserted. Checked GeoTools exceptions are rethrown as
 * IllegalStateException, so callers see only unchecked failures. Image uses these envelopes to
 * georeference the GeoTIFFs it writes.
 */
package com.caltenia.util.geo;

import java.awt.geom.AffineTransform;
import java.util.Locale;

import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.geometry.Envelope;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Create geo-referenced envelopes (used for GeoTiff or geotools transformations).
 * 
 */
public final class GeoReferencing {
  
  private GeoReferencing() { }
  
  public static Envelope ofLatLon(double minX, double minY, double maxX, double maxY) {
    // ReferencedEnvelope takes (x1, x2, y1, y2), so the (minX, minY, maxX, maxY) arguments are
    // reordered here. In DefaultGeographicCRS.WGS84, x is longitude and y is latitude.
    return new ReferencedEnvelope(minX, maxX, minY, maxY, DefaultGeographicCRS.WGS84);
  }
  
  /**
   * Create an envelope which uses the azimuthal equidistant reference coordinate system (AEQD) -> proj=aeqd      
   * @param lat latitude at center
   * @param lon longitude at center
   * @param range range in meters
   * @return transformed reference envelope
   */
  public static Envelope ofAzimuthalEqualArea(double lat, double lon, double range) {
    try {
      // An inverse flattening of 0 in SPHEROID defines a sphere. The projection is
      // Azimuthal_Equidistant, centered on the given lat/lon.
      CoordinateReferenceSystem crs = CRS.parseWKT(
                  new StringBuilder("PROJCS[\"unnamed\", GEOGCS[\"unnamed ellipse\", ")
                  .append("DATUM[\"unknown\", SPHEROID[\"unnamed\",6370841.391468334,0]], ")
                  .append("PRIMEM[\"Greenwich\",0], ")
                  .append("UNIT[\"degree\",0.0174532925199433]], ")
                  .append("PROJECTION[\"Azimuthal_Equidistant\"], ")
                  .append("PARAMETER[\"latitude_of_center\",").append(formatDouble(lat)).append("], ")
                  .append("PARAMETER[\"longitude_of_center\",").append(formatDouble(lon)).append("], ")
                  .append("PARAMETER[\"false_easting\",0], ")
                  .append("PARAMETER[\"false_northing\",0],")
                  .append("UNIT[\"metre\", 1, AUTHORITY[\"EPSG\",\"9001\"]]]")
                  .toString());
      // False easting and northing are 0, so the projection center is the origin and the envelope
      // is a square 2*range metres wide; range 150000 gives -150000..150000 on both axes.
      return new ReferencedEnvelope(-range, range, -range, range, crs);
    } catch (FactoryException e) {
      throw new IllegalStateException(e);
    }
  }
  
  public static Envelope ofMercator(double minLon, double minLat, double maxLon, double maxLat) {
    try {
      // Any decode or transform failure below is turned into an IllegalStateException by the
      // catch.
      CoordinateReferenceSystem crs = CRS.decode("EPSG:3857");
      MathTransform tr = CRS.findMathTransform(CRS.decode("EPSG:4326"), crs);
      
      // The position is built latitude first (x = lat, y = lon), matching the latitude-first axis
      // order that EPSG:4326 has under GeoTools' default decoding.
      DirectPosition2D min4326 = new DirectPosition2D(minLat, minLon);
      DirectPosition2D min3857 = new DirectPosition2D();
      tr.transform(min4326, min3857);
      
      DirectPosition2D max4326 = new DirectPosition2D(maxLat, maxLon);
      DirectPosition2D max3857 = new DirectPosition2D();
      tr.transform(max4326, max3857);

      // Mercator maps a longitude/latitude rectangle to an axis-aligned rectangle in metres, so
      // transforming the two corners is enough to bound the whole box.
      return new ReferencedEnvelope(min3857.getX(), max3857.getX(), min3857.getY(), max3857.getY(), crs);
    } catch (FactoryException | MismatchedDimensionException | TransformException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Envelope ofMercatorPacific(double minLon, double minLat, double maxLon, double maxLat) {
    try {
      // Same steps as ofMercator, but the target CRS is centered on the Pacific instead of
      // Greenwich.
      CoordinateReferenceSystem crs = CRS.decode("EPSG:3832");     // wgs84 / Pacific-centered Mercator
      MathTransform tr = CRS.findMathTransform(CRS.decode("EPSG:4326"), crs);
      
      DirectPosition2D min4326 = new DirectPosition2D(minLat, minLon);
      DirectPosition2D min3832 = new DirectPosition2D();
      tr.transform(min4326, min3832);
      
      DirectPosition2D max4326 = new DirectPosition2D(maxLat, maxLon);
      DirectPosition2D max3832 = new DirectPosition2D();
      tr.transform(max4326, max3832);

      return new ReferencedEnvelope(min3832.getX(), max3832.getX(), min3832.getY(), max3832.getY(), crs);
    } catch (FactoryException | MismatchedDimensionException | TransformException e) {
      throw new IllegalStateException(e);
    }

  }
  
  /**
   * Starts from the Web Mercator envelope, keeps its minimum corner fixed and rotates its maximum
   * corner around that point by headingDegrees.
   */
  public static Envelope ofTransformedMercator(double minLon, double minLat, double maxLon, double maxLat, double headingDegrees) {
    Envelope envelope = ofMercator(minLon, minLat, maxLon, maxLat);
    
    DirectPosition2D min3857 = new DirectPosition2D(envelope.getMinimum(0), envelope.getMinimum(1));
    DirectPosition2D max3857 = new DirectPosition2D(envelope.getMaximum(0), envelope.getMaximum(1));

    CoordinateReferenceSystem crs = envelope.getCoordinateReferenceSystem();

    AffineTransform affTr = new AffineTransform(1, 0, 0, 1, 0, 0); 
    // AffineTransform rotates a positive angle from +x toward +y, about the min corner. With
    // heading 90, min (0,0) and max (100,50), the rotated max is (-50,100).
    affTr.setToRotation(Math.toRadians(headingDegrees), min3857.getX(), min3857.getY());

    DirectPosition2D maxRotated = new DirectPosition2D();
    affTr.transform(max3857, maxRotated);

    // NOTE: here we don't require maxRotates x-y being greater min
    // unlike org.geotools.geometry.jts.ReferencedEnvelope
    // for that reason we use a local class RotatedEnvelope
    try {
      // The heading travels with the envelope, so later consumers can recognise the envelope as
      // rotated and handle it differently.
      return new RasterConversions.RotatedEnvelope(min3857.getX(), maxRotated.getX(), min3857.getY(), maxRotated.getY(), crs, headingDegrees);
    } catch (MismatchedDimensionException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * x1..y2 are already projected stereographic coordinates in metres; only the origin latitude and
   * the central meridian vary the WKT. The datum is WGS84 with scale factor 1.
   */
  public static Envelope ofStereographic(double x1, double y1, double x2, double y2, double latitudeOfOrigin, double centralMeridian) {
    try {      
      CoordinateReferenceSystem crs = CRS.parseWKT(
                "PROJCS[\"WGS 84 / Polar Stereographic\","
                + "    GEOGCS[\"WGS 84\","
                + "        DATUM[\"WGS_1984\","
                + "            SPHEROID[\"WGS 84\",6378137,298.257223563,"
                + "                AUTHORITY[\"EPSG\",\"7030\"]],"
                + "            AUTHORITY[\"EPSG\",\"6326\"]],"
                + "        PRIMEM[\"Greenwich\",0,"
                + "            AUTHORITY[\"EPSG\",\"8901\"]],"
                + "        UNIT[\"degree\",0.0174532925199433,"
                + "            AUTHORITY[\"EPSG\",\"9122\"]],"
                + "        AUTHORITY[\"EPSG\",\"4326\"]],"
                + "    PROJECTION[\"Stereographic\"],"
                + "    PARAMETER[\"latitude_of_origin\"," + formatDouble(latitudeOfOrigin) + "],"
                + "    PARAMETER[\"central_meridian\"," + formatDouble(centralMeridian) + "],"
                + "    PARAMETER[\"scale_factor\",1],"
                + "    PARAMETER[\"false_easting\",0],"
                + "    PARAMETER[\"false_northing\",0],"
                + "    UNIT[\"metre\",1,"
                + "        AUTHORITY[\"EPSG\",\"9001\"]],"
                + "    AXIS[\"Easting\",EAST],"
                + "    AXIS[\"Northing\",NORTH]]"
      );

      // The caller's coordinates are used unchanged as (x1, x2, y1, y2).
      return new ReferencedEnvelope(x1, x2, y1, y2, crs);
    } catch (FactoryException e) {
      throw new IllegalStateException(e);
    }
  }

  // WKT needs a dot as decimal separator regardless of the default locale
  private static String formatDouble(double value) {
    // "%f" always prints six decimals, so 52.5 becomes "52.500000" and -0.1234567 is rounded to
    // "-0.123457".
    return String.format(Locale.ROOT, "%f", value);
  }
  
}
