package com.caltenia.util.geo;

import org.geotools.coverage.grid.GridCoverage2D;

/**
 * Wrapping raster into an interface which allows georeferencing.
 * 
 */
public interface RasterAsGeoTiff {
  /**
   * Called once per write by GeoTiffWriter.
   */
  GridCoverage2D getCoverage();

  float getCompressionQuality();

  int getTileSizeY();

  int getTileSizeX();

  boolean isTiled();

  /**
   * Null or empty means no compression.
   */
  String getCompressionType();
}
