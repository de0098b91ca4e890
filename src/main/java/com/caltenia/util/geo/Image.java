/*
 * Entry points that save a BufferedImage as a GeoTIFF georeferenced in one of several projections.
 * Each projection has two overloads: the shorter one passes a null destination to the longer one.
 * The longer one builds the envelope with GeoReferencing and delegates to saveAsGeoTiff.
 * saveAsGeoTiff falls back to a File named outFileName when no destination is given and fills in
 * the default compression, quality and tiling. It then wraps everything in ImageAsGeoTiff and
 * hands it to GeoTiffWriter. Failures arrive as GeoWriteException from writing or
 * IllegalStateException from building the envelope.
 */
package com.caltenia.util.geo;

import java.awt.image.BufferedImage;
import java.io.File;

import org.opengis.geometry.Envelope;

public final class Image {

  private static final boolean DEFAULT_IS_TILED = true;
  private static final int DEFAULT_TILE_SIZE = 256;
  private static final String DEFAULT_COMPRESS_METHOD = "LZW";
  /**
   * Quality takes effect only when compression is enabled. A null compressMethod becomes LZW, but
   * an empty string still disables compression in GeoTiffWriter.
   */
  private static final float DEFAULT_COMPRESS_QUALITY = 0.75f;
  
  private Image() { }
  
  public static void saveAsGeoTiffLatLon(BufferedImage img, String outFileName, String compressMethod,
                                         double minX, double minY, double maxX, double maxY) {
    // minX/maxX are longitudes and minY/maxY latitudes in WGS84 degrees.
    saveAsGeoTiffLatLon(img, outFileName, compressMethod, minX, minY, maxX, maxY, null);
  }
  
  public static void saveAsGeoTiffLatLon(BufferedImage img, String outFileName, String compressMethod,
        double minX, double minY, double maxX, double maxY, Object destination) {
    Envelope envelope = GeoReferencing.ofLatLon(minX, minY, maxX, maxY);
    saveAsGeoTiff(img, outFileName, compressMethod, envelope, destination);
  }
  
  public static void saveAsGeoTiffMercator(BufferedImage img, String outFileName, String compressMethod,
                                          double minX, double minY, double maxX, double maxY) {
    saveAsGeoTiffMercator(img, outFileName, compressMethod, minX, minY, maxX, maxY, null);
  }
  
  public static void saveAsGeoTiffMercator(BufferedImage img, String outFileName, String compressMethod,
                                  double minX, double minY, double maxX, double maxY, Object destination) {
    // minX/minY/maxX/maxY are passed on as longitude/latitude in degrees, not metres;
    // GeoReferencing projects them.
    Envelope envelope = GeoReferencing.ofMercator(minX, minY, maxX, maxY);
    saveAsGeoTiff(img, outFileName, compressMethod, envelope, destination);
  }
  
  public static void saveAsGeoTiffMercatorPacific(BufferedImage img, String outFileName, String compressMethod,
                                          double minX, double minY, double maxX, double maxY) {
    saveAsGeoTiffMercatorPacific(img, outFileName, compressMethod, minX, minY, maxX, maxY, null);
  }
  
  public static void saveAsGeoTiffMercatorPacific(BufferedImage img, String outFileName, String compressMethod,
                                  double minX, double minY, double maxX, double maxY, Object destination) {
    // The corners are longitude/latitude degrees, projected into the Pacific-centered Mercator
    // CRS.
    Envelope envelope = GeoReferencing.ofMercatorPacific(minX, minY, maxX, maxY);
    saveAsGeoTiff(img, outFileName, compressMethod, envelope, destination);
  }
  
  public static void saveAsGeoTiffTransformedMercator(BufferedImage img, String outFileName, String compressMethod,
          double lon1, double lat1, double lon2, double lat2, double headingDegrees) {
    saveAsGeoTiffTransformedMercator(img, outFileName, compressMethod, lon1, lat1, lon2, lat2, headingDegrees, null);
  }
  
  public static void saveAsGeoTiffTransformedMercator(BufferedImage img, String outFileName, String compressMethod,
          double lon1, double lat1, double lon2, double lat2, double headingDegrees, Object destination) {
    // The box is rotated by headingDegrees around the (lon1, lat1) corner after projection to Web
    // Mercator.
    Envelope envelope = GeoReferencing.ofTransformedMercator(lon1, lat1, lon2, lat2, headingDegrees);
    saveAsGeoTiff(img, outFileName, compressMethod, envelope, destination);
  }
  
  public static void saveAsGeoTiffStereographic(BufferedImage img, String outFileName, String compressMethod,
                                               double x1, double y1, double x2, double y2,
                                               double latitudeOfOrigin, double centralMeridian) {
    saveAsGeoTiffStereographic(img, outFileName, compressMethod, x1, y1, x2, y2, latitudeOfOrigin, centralMeridian, null);
  }
  
  public static void saveAsGeoTiffStereographic(BufferedImage img, String outFileName, String compressMethod,
         double x1, double y1, double x2, double y2,
         double latitudeOfOrigin, double centralMeridian, Object destination) {
    // x1..y2 are stereographic coordinates in metres; only the origin latitude and central
    // meridian are angles.
    Envelope envelope = GeoReferencing.ofStereographic(x1, y1, x2, y2, latitudeOfOrigin, centralMeridian);
    saveAsGeoTiff(img, outFileName, compressMethod, envelope, destination);
  }
  
  public static void saveAsGeoTiffAeqd(BufferedImage img, String outFileName, String compressMethod,
      double lat, double lon, double range) {
    saveAsGeoTiffAeqd(img, outFileName, compressMethod, lat, lon, range, null);
  }
  
  public static void saveAsGeoTiffAeqd(BufferedImage img, String outFileName, String compressMethod,
      double lat, double lon, double range, Object destination) {
    // lat/lon is the center and range is half the side of the square, in metres.
    Envelope envelope = GeoReferencing.ofAzimuthalEqualArea(lat, lon, range);
    saveAsGeoTiff(img, outFileName, compressMethod, envelope, destination);
  }
  
  public static void saveAsGeoTiff(BufferedImage img, String outFileName, String compressMethod, Envelope envelope) {
    saveAsGeoTiff(img, outFileName, compressMethod, envelope, null);
  }
  
  public static void saveAsGeoTiff(BufferedImage img, String outFileName, String compressMethod, Envelope envelope, Object destination) {
    // If a destination is supplied, outFileName only names the coverage and is not used as the
    // output path.
    if (destination == null) {
      destination = new File(outFileName);
    }
    // Only null is replaced by LZW; an empty string passes through and means no compression.
    String compressionType = (compressMethod != null) ? compressMethod : DEFAULT_COMPRESS_METHOD;  
    RasterAsGeoTiff raster = new ImageAsGeoTiff(outFileName, 
                                                img, 
                                                envelope, 
                                                compressionType, 
                                                DEFAULT_COMPRESS_QUALITY, 
                                                DEFAULT_IS_TILED, 
                                                DEFAULT_TILE_SIZE, 
                                                DEFAULT_TILE_SIZE);
    GeoTiffWriter.write(raster, destination);
  }
  
}
