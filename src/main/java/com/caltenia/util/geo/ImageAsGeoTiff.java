/*
 * Pairs a RenderedImage and its envelope with GeoTIFF compression and tiling settings, all set
 * once in the constructor, to implement RasterAsGeoTiff for GeoTiffWriter. The getters return the
 * stored settings unchanged. getCoverage builds the GeoTools coverage anew on every call through
 * RasterConversions. It uses the rotated conversion when the envelope is the RotatedEnvelope
 * produced by GeoReferencing.ofTransformedMercator, and the plain conversion otherwise.
 */
package com.caltenia.util.geo;

import java.awt.image.RenderedImage;

import org.geotools.coverage.grid.GridCoverage2D;
import org.opengis.geometry.Envelope;

public class ImageAsGeoTiff implements RasterAsGeoTiff {

  /**
   * Used as the coverage name; Image passes the output file name here.
   */
  private final String name;
  private final RenderedImage image;
  private final Envelope envelope;

  private final String compressionType;
  private final float compressionQuality;
  private final boolean isTiled;
  private final int tileSizeX;
  private final int tileSizeY;
  
  public ImageAsGeoTiff(String name, 
                        RenderedImage image, 
                        Envelope envelope,
                        String compressionType, 
                        float compressionQuality, 
                        boolean isTiled, 
                        int tileSizeX, 
                        int tileSizeY) {
    this.name = name;
    this.image = image;
    this.envelope = envelope;
    
    this.compressionType = compressionType;
    this.compressionQuality = compressionQuality;
    this.isTiled = isTiled;
    this.tileSizeX = tileSizeX;
    this.tileSizeY = tileSizeY;
  }
  
  @Override
  public String getCompressionType() {
    return compressionType;
  }

  @Override
  public float getCompressionQuality() {
    return compressionQuality;
  }

  @Override
  public boolean isTiled() {
    return isTiled;
  }

  @Override
  public int getTileSizeX() {
    return tileSizeX;
  }


  @Override
  public int getTileSizeY() {
    return tileSizeY;
  }

  @Override
  public GridCoverage2D getCoverage() {
    // Rotated envelopes need the transformed conversion, which also receives the envelope's
    // heading; every other envelope goes through toCoverage.
    if (envelope instanceof RasterConversions.RotatedEnvelope) {
      return RasterConversions.toTransformedCoverage(name, image, (RasterConversions.RotatedEnvelope) envelope);
    }
    
    return RasterConversions.toCoverage(name, image, envelope);
  }

}
