package com.caltenia.util.geo.rest;

import java.io.IOException;
import java.util.Optional;

/**
 * Operations on a GeoServer instance; most return the raw response body as a string.
 */
public interface IGeoserverUploader {

  /**
   * Uploads a GeoTiff file on the Geoserver.
   * 
   * @param pathToFile
   *          the path to the GeoTiff file
   * @param datastore
   *          the name of the datastore
   * @param layerName
   *          the name of the layer
   * @return the extracted value of the response in the form of string
   * @throws IOException
   */
  public String uploadGeotiff(String pathToFile, String datastore, String layerName) throws IOException;

  /**
   * Sets the title of a coverage.
   * 
   * @param title
   *          the new title
   * @param datastore
   *          the coveragestore
   * @param layerName
   *          the coverage
   * @return the output of the {@link IResponse}
   * @throws IOException
   */
  public String setTitle(String title, String datastore, String layerName) throws IOException;

  /**
   * Sets the default style for a layer.
   * 
   * @param style
   *          the new style
   * @param layerName
   *          the layer name
   * @return the output of the {@link IResponse}
   * @throws IOException
   */
  public String setStyle(String style, String layerName) throws IOException;

  /**
   * Sets the time dimension for a datastore
   * 
   * @param datastore
   *          the datastore
   * @param layerName
   *          the layer
   * @param resolution
   *          the resolution in milliseconds
   * @return the output of the {@link IResponse}
   * @throws IOException
   */
  public String setTimeDimension(String datastore, String layerName, long resolution) throws IOException;

  /**
   * Publishes a shapefile/geopackage
   * 
   * @param createdDatastore
   *          the datastore (or store) that was provided while uploading the
   *          file
   * @param layerName
   *          the layer name
   */
  public String publishDataset(String createdDatastore, String layerName) throws IOException;

  /**
   * Sets a the Vector dataset's title
   * 
   * @param title
   * @param datastore
   * @param layerName
   * @return the body of the request response
   * @throws IOException
   */
  public String setTitleDatastore(String title, String datastore, String layerName) throws IOException;

  /**
   * Sets title, enabled state and one dimension name on a coverage.
   */
  public String setCoverageAttributes(String string, String coveragestore, String coverage) throws IOException;

  /**
   * Like the three-argument form, plus a time dimension with the given resolution in milliseconds.
   */
  public String setCoverageAttributes(String title, long timeDimensionResolutionMillis, String coveragestore, String coverage) throws IOException;

  /**
   * Creates an image mosaic store from a directory path on the server.
   */
  public String publishCoverage(String coverageStoreName,String coverageDir) throws IOException;


  /**
   * Removes a coveragestore (and maybe it's coverages) if it exists
   * 
   * @param coverageStoreName
   *          the coveragestore
   * @param purge
   *          purge
   * @return response (including response code)
   * @throws IOException
   */
  public IResponse deleteCoverage(String coverageStoreName, Optional<CoveragestorePurge> purge, Optional<Boolean> recurse) throws IOException;
  /**
   * Deletes a layer in the workspace; empty recurse adds no query parameter, and the returned
   * response carries the status code.
   */
  public IResponse deleteLayer(String layerName, Optional<Boolean> recurse) throws IOException;

}
