/*
 * Drives a GeoServer REST API within one workspace. It uploads GeoTIFFs, publishes feature types
 * and image mosaics, sets titles, styles, coverage attributes and time dimensions, and deletes
 * coverage stores and layers. Each method appends a REST path to the base url, wraps the result in
 * a new BasicRESTWrapper carrying the stored credentials, and sends a small XML or plain payload.
 * Most methods return only the response body; the delete methods return the whole IResponse so the
 * status can be read. CoverageAttributesBuilder assembles the coverage XML that
 * setCoverageAttributes sends.
 */
package com.caltenia.util.geo.rest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

public class BasicXMLGeoserverUploader implements IGeoserverUploader {
  /**
   * Both templates take the resolution in milliseconds through %s and request discrete intervals
   * in ISO8601 units, with the minimum time as default. The image-mosaic variant omits the
   * attribute element naming the time field.
   */
  private static final String TIME_DIMENSION_DATASTORE_TEMPLATE =
      "<entry key=\"time\"><dimensionInfo><enabled>true</enabled><attribute>time</attribute><presentation>DISCRETE_INTERVAL</presentation><resolution>%s</resolution><units>ISO8601</units><defaultValue><strategy>MINIMUM</strategy></defaultValue></dimensionInfo></entry>";
  private static final String TIME_DIMENSION_IMAGEMOSAIC_TEMPLATE =
      "<entry key=\"time\"><dimensionInfo><enabled>true</enabled><presentation>DISCRETE_INTERVAL</presentation><resolution>%s</resolution><units>ISO8601</units><defaultValue><strategy>MINIMUM</strategy></defaultValue></dimensionInfo></entry>";

  /**
   * The base url is concatenated directly with paths such as "rest/workspaces/", so it must end
   * with a slash. A null url becomes the text "null" through String.valueOf.
   */
  private final String url;
  private final String userName;
  private final String password;
  private final String workspace;

  public BasicXMLGeoserverUploader(String url, String userName, String password, String workspace) {
    this.url = url;
    this.userName = userName;
    this.password = password;
    this.workspace = workspace;
  }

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
  @Override
  public String uploadGeotiff(String pathToFile, String datastore, String layerName) throws IOException {
    // The whole file is read into memory and PUT to the store's file.geotiff endpoint.
    // configure=first together with coverageName has GeoServer configure the first coverage under
    // the given layer name.
    IRESTWrapper upload =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/coveragestores/").append(datastore)
	    .append("/file.geotiff?configure=first&coverageName=")
	    .append(layerName).toString(),
			     userName,
			     password);
    return upload.putBinary(FileUtils.readFileToByteArray(new File(pathToFile)), "image/tiff").getOutput();
  }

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
  @Override
  public String setTitle(String title, String datastore, String layerName) throws IOException {
    IRESTWrapper rename =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/coveragestores/").append(datastore)
	    .append("/coverages/").append(layerName).append(".xml")
	    .toString(), userName, password);
    // The title is inserted verbatim into the XML body, so it must already be valid XML text.
    return rename.put(new StringBuilder().append("<coverage><title>").append(title).append("</title></coverage>").toString(), "text/xml")
	.getOutput();
  }

  @Override
  public String setTitleDatastore(String title, String datastore, String layerName) throws IOException {
    // Same as setTitle, but addresses a feature type in a vector datastore instead of a coverage.
    IRESTWrapper rename =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/datastores/").append(datastore)
	    .append("/featuretypes/").append(layerName).append(".xml")
	    .toString(), userName, password);
    return rename.put(new StringBuilder().append("<featureType><title>").append(title).append("</title></featureType>").toString(), "text/xml")
	.getOutput();
  }

  @Override
  public String setCoverageAttributes(String title, String coveragestore, String coverage) throws IOException {
    // Produces
    // <coverage><title>T</title><enabled>true</enabled><dimensions><coverageDimension><name>Value</name></coverageDimension></dimensions></coverage>,
    // with one dimension named "Value".
    CoverageAttributesBuilder builder = new CoverageAttributesBuilder().enabled(true).dimensionName("Value").title(title);
    String payload = builder.build();
    IRESTWrapper attrReq =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/coveragestores/").append(coveragestore)
	    .append("/coverages/").append(coverage).append(".xml")
	    .toString(), userName, password);
    return attrReq.put(payload, "text/xml").getOutput();
  }

  @Override
  public String setCoverageAttributes(String title, long timeDimensionResolutionInMillis, String coveragestore, String coverage) throws IOException {
    // Same payload as the overload above plus a <metadata> time entry. A resolution of 3600000
    // puts 3600000 ms, one hour, into the template.
    CoverageAttributesBuilder builder = new CoverageAttributesBuilder().enabled(true).dimensionName("Value").title(title)
	.timeDimension(timeDimensionResolutionInMillis);
    String payload = builder.build();
    IRESTWrapper attrReq =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/coveragestores/").append(coveragestore)
	    .append("/coverages/").append(coverage).append(".xml")
	    .toString(), userName, password);
    return attrReq.put(payload, "text/xml").getOutput();
  }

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
  @Override
  public String setStyle(String style, String layerName) throws IOException {
    // Unlike the other calls, this path sits under rest/layers and is not scoped to the workspace.
    IRESTWrapper styleReq =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/layers/").append(layerName).append(".xml").toString(), userName, password);
    return styleReq.put("<layer><defaultStyle><name>" + style + "</name></defaultStyle></layer>", "text/xml").getOutput();
  }

  /**
   * Publishes a shapefile/geopackage
   * 
   * @param datastore
   *          the datastore (or store) that was provided while uploading the
   *          file
   * @param layerName
   *          the layer name
   */
  @Override
  public String publishDataset(String datastore, String layerName) throws IOException {
    // POSTs a new feature type to the datastore's featuretypes collection, publishing the named
    // layer from data already held in that store.
    IRESTWrapper styleReq = new BasicRESTWrapper(
	new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/datastores/").append(datastore).append("/featuretypes")
	    .toString(),
						 userName,
						 password);
    return styleReq.post(new StringBuilder().append("<featureType><name>").append(layerName).append("</name></featureType>").toString(), "text/xml")
	.getOutput();
  }
  
  @Override
  public String publishCoverage(String coverageStoreName, String coverageDir) throws IOException {
    // A PUT of a text/plain file: URL to external.imagemosaic has GeoServer build the mosaic store
    // from a directory it reads itself, so no image data is sent. coverageDir /data/mosaic, for
    // example, becomes the body file:/data/mosaic.
    IRESTWrapper request = new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/coveragestores/")
	.append(coverageStoreName).append("/external.imagemosaic").toString(),
						userName,
						password);
    return request.put(new StringBuilder("file:")
	.append(coverageDir)
	.toString(),
		       "text/plain")
	.getOutput();
  }

  /**
   * Removes a coveragestore (and optionally it's coverages) and returns an
   * {@link IResponse}
   */
  @Override
  public IResponse deleteCoverage(String coverageStoreName, Optional<CoveragestorePurge> purge, Optional<Boolean> recurse) throws IOException {
    // The query string comes from createDeleteParams. An empty body is passed because sendBinary
    // writes one on every request.
    IRESTWrapper request =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/coveragestores/")
	    .append(coverageStoreName).append(createDeleteParams(purge, recurse)).toString(),
			     userName,
			     password);
    return request.delete("", "text/xml");
  }

  @Override
  public IResponse deleteLayer(String layerName, Optional<Boolean> recurse) throws IOException {
    // Layers take no purge option, so only recurse can appear in the query string.
    IRESTWrapper request =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/layers/")
	    .append(layerName).append(createDeleteParams(Optional.empty(), recurse)).toString(),
			     userName,
			     password);
    return request.delete("", "text/xml");
  }

  /**
   * Adds "?" only when at least one option is present, and "&" only when both are. For example,
   * purge ALL with recurse true gives "?purge=all&recurse=true", recurse false alone gives
   * "?recurse=false", and two empty Optionals give "".
   */
  private String createDeleteParams(Optional<CoveragestorePurge> purge, Optional<Boolean> recurse) {
    StringBuilder sb = new StringBuilder();
    if (purge.isPresent() || recurse.isPresent()) {
      sb.append("?");
    }
    if (purge.isPresent()) {
      sb.append("purge=");
      sb.append(purge.get().getRestString());
    }
    if (purge.isPresent() && recurse.isPresent()) {
      sb.append("&");
    }
    if (recurse.isPresent()) {
      sb.append("recurse=");
      sb.append(recurse.get().toString().toLowerCase());
    }

    return sb.toString();
  }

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
  @Override
  public String setTimeDimension(String datastore, String layerName, long resolution) throws IOException {
    // PUTs feature-type metadata built from the datastore time template. Unlike setTitleDatastore,
    // this path has no .xml suffix.
    IRESTWrapper styleReq =
	new BasicRESTWrapper(new StringBuilder(String.valueOf(url)).append("rest/workspaces/").append(workspace).append("/datastores/").append(datastore)
	    .append("/featuretypes/").append(layerName)
	    .toString(), userName, password);
    return styleReq.put(new StringBuilder().append("<featureType><metadata>")
	.append(String.format(TIME_DIMENSION_DATASTORE_TEMPLATE, String.valueOf(resolution)))
	.append("</metadata></featureType>")
	.toString(),
			"text/xml")
	.getOutput();
  }

  /**
   * Collects optional coverage settings and renders them as one <coverage> element. Fields left
   * null are omitted, and elements always appear in the order title, enabled, dimensions,
   * metadata, whatever order the setters were called in.
   */
  public static class CoverageAttributesBuilder {
    /**
     * 3600 * 1000L = 3600000, one hour in milliseconds, kept as text for the template.
     */
    private static final String ONE_HOUR_IN_MILLIS_STRING = String.valueOf(3600 * 1000L);
    private String title = null;
    private Boolean enabled = null;
    private List<String> dimensionsName = null;
    private String timeDimension;

    public CoverageAttributesBuilder title(String title) {
      this.title = title;
      return this;
    }

    public CoverageAttributesBuilder enabled(Boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    /**
     * Each call appends one more coverageDimension, and duplicates are kept. The list is created
     * lazily, so if no name is ever added, no <dimensions> element is emitted.
     */
    public CoverageAttributesBuilder dimensionName(String name) {
      if (dimensionsName == null) {
	dimensionsName = new ArrayList<>();
      }
      dimensionsName.add(name);
      return this;
    }

    /**
     * Writes the same field as timeDimension(long), so whichever of the two is called last wins.
     */
    public CoverageAttributesBuilder add1hTimeDimension() {
      timeDimension = String.format(TIME_DIMENSION_IMAGEMOSAIC_TEMPLATE, ONE_HOUR_IN_MILLIS_STRING);
      return this;
    }

    public CoverageAttributesBuilder timeDimension(long resolutionInMillis) {
      timeDimension = String.format(TIME_DIMENSION_IMAGEMOSAIC_TEMPLATE, String.valueOf(resolutionInMillis));
      return this;
    }

    public String build() {
      return new StringBuilder("<coverage>").append(decorateAttributes(title, enabled, dimensionsName, timeDimension)).append("</coverage>")
	  .toString();
    }

    private String decorateAttributes(String title, Boolean enabled, List<String> dimensionsName, String timeDimension) {
      return new StringBuilder().append(decorateTitle(title))
	  .append(decorateEnabled(enabled))
	  .append(decorateDimensions(dimensionsName))
	  .append(decorateImagemosaicDimensions(timeDimension))
	  .toString();
    }

    private String decorateTitle(String title) {
      return title == null ? "" : new StringBuilder().append("<title>").append(title).append("</title>").toString();
    }

    private String decorateEnabled(Boolean enabled) {
      return enabled == null ? "" : new StringBuilder().append("<enabled>").append(enabled ? "true" : "false").append("</enabled>").toString();
    }

    private String decorateDimensions(List<String> dimensionsName) {
      if (dimensionsName == null) {
	return "";
      }
      StringBuilder sb = new StringBuilder("<dimensions>");
      for (String dimensionName : dimensionsName) {
	sb.append(decoradeDimension(dimensionName));
      }
      sb.append("</dimensions>");
      return sb.toString();
    }

    private String decoradeDimension(String dimensionName) {
      return new StringBuilder().append("<coverageDimension><name>").append(dimensionName).append("</name></coverageDimension>").toString();
    }

    /**
     * Wraps the preformatted time entry in <metadata>. The field holds a single string, so at most
     * one entry is emitted.
     */
    private String decorateImagemosaicDimensions(String timeDimension) {
      return timeDimension == null ? "" : new StringBuilder().append("<metadata>").append(timeDimension).append("</metadata>").toString();
    }
  }
}
