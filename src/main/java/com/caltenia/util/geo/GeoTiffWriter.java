/*
 * Writes a RasterAsGeoTiff to a GeoTIFF destination, such as a File or URL, through GeoTools'
 * GeoTIFF format. write builds write parameters from the raster's compression and tiling settings,
 * gets a writer for the destination, and writes the raster's coverage. The writer is disposed once
 * the write call has been attempted. A write failure is wrapped in GeoWriteException, with a
 * message that names the destination and the exception type and text of the cause.
 */
package com.caltenia.util.geo;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.gce.geotiff.GeoTiffFormat;
import org.geotools.gce.geotiff.GeoTiffWriteParams;
import org.opengis.coverage.grid.GridCoverageWriter;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterValueGroup;

public final class GeoTiffWriter {
  
  private GeoTiffWriter() {}
  
  /**
   * The destination is passed to GeoTools unchanged, so its accepted types are whatever
   * GeoTiffFormat.getWriter supports.
   */
  public static void write(RasterAsGeoTiff raster, Object destination) {
    GeoTiffFormat format = new GeoTiffFormat();
 
    GeneralParameterValue[] parameters = getParameters(raster, format);
    
    GridCoverageWriter writer = format.getWriter(destination);
    GridCoverage2D coverage = raster.getCoverage();
    
    try {
      writer.write(coverage, parameters);
    } catch (Exception e) {
      StringBuilder msg = new StringBuilder();
      msg.append("Unable to write GeoTIFF '");
      msg.append(describeDestination(destination));
      msg.append("', reason: ");
      msg.append(e.getClass().getSimpleName());
      msg.append(": ");
      msg.append(e.getMessage());
      throw new GeoWriteException(msg.toString(), e); 
    } finally {
      try {
        writer.dispose();
      } catch (Exception e) {
        // the write outcome is already decided; a failure to release the writer is not reported
      }
    }
  }

  private static GeneralParameterValue[] getParameters(RasterAsGeoTiff raster, GeoTiffFormat format) {
    GeoTiffWriteParams wp = new GeoTiffWriteParams();
    String compressionType = raster.getCompressionType();
    
    // A null or empty compression type turns compression off; any other value is used explicitly
    // together with the raster's quality.
    if (compressionType == null || "".equals(compressionType)) {
      wp.setCompressionMode(GeoTiffWriteParams.MODE_DISABLED);
    } else {
      wp.setCompressionMode(GeoTiffWriteParams.MODE_EXPLICIT);
      wp.setCompressionType(compressionType);
      wp.setCompressionQuality(raster.getCompressionQuality());
    }
    
    if (raster.isTiled()) {
      wp.setTilingMode(GeoTiffWriteParams.MODE_EXPLICIT);
      wp.setTiling(raster.getTileSizeX(), raster.getTileSizeY());
    } else {
      wp.setTilingMode(GeoTiffWriteParams.MODE_DISABLED);
    }
 
    // The GeoTIFF-specific settings are stored in the GEOTOOLS_WRITE_PARAMS entry of the format's
    // own parameter group; all other entries keep their defaults.
    ParameterValueGroup params = format.getWriteParameters();
    String name = AbstractGridFormat.GEOTOOLS_WRITE_PARAMS.getName().toString();
    params.parameter(name).setValue(wp);
    
    List<GeneralParameterValue> parameterList = params.values();
    GeneralParameterValue[] parameters = parameterList.toArray(new GeneralParameterValue[parameterList.size()]);
    return parameters;
  }
  
  /**
   * Describes a File by its path and a URL by its external form; any other type, or a failure
   * while describing, falls back to toString.
   */
  private static String describeDestination(Object destination) {
    String description = null;
    try {
      if (destination instanceof File) {
        description = ((File)destination).getPath();
      } else if (destination instanceof URL) {
        description = ((URL)destination).toExternalForm();
      }
    } catch (Exception e) {
      description = destination.toString();
    }
    if (description == null) {
      return destination.toString();
    }
    return description;
  }
  
}
