/*
 * Keeps the remote-observer visibility configuration and serves RPCs that save and load per-time
 * visibility assessments and derive prevailing and minimum visibility. The config is read from
 * LocalSpace under BLOCK_NAME. xInitialize resets label states, loads the per-azimuth VPConfig
 * files into a static map and becomes the shared cfgVisibility. getVisibilityDesc lays a stored
 * assessment over a deep clone of the configured points and attaches the map's points for each
 * azimuth. The static cfgVisibility and vpConfigs are shared by all calls, and getVPPoints returns
 * null until xInitialize has built the map.
 */
package com.caltenia.remoteObserver.visibility;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.database.DBDataProvider;
import com.caltenia.database.DBException;
import com.caltenia.i18n.I18n;
import com.caltenia.ims.data.Visibility;
import com.caltenia.ims.data.metar.MetarVisibilityDirection;
import com.caltenia.log.Log;
import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg;
import com.caltenia.xplatform.JS;
import com.caltenia.xplatform.XInitializable;
import com.caltenia.xplatform.rpc.RPC;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;

/**
 * Created by LocalSpace mapping, after which xInitialize runs.
 */
@JS(
    files = {
        @JS.File(name = "../tomcat/webapps/ims/js/ims/remoteObserver/VisibilityDescriptionCfg.js")
    }
)
public class VisibilityDescriptionCfg implements XInitializable {

  private static Log log = new Log("VisibilityDescritionCfg");
  // BLOCK keeps per-time label states, BLOCK_VIS keeps per-term VisibilityInfo, and BLOCK_NAME is
  // the LocalSpace key of the configuration.
  private static final String BLOCK = "save/VisibilityDesc";
  private static final String BLOCK_VIS = "save/VisibilityInfo";
  public static final String BLOCK_NAME = "c/visibilityConf";
  public static final String LABEL_TYPE_DAY = "LABEL_TYPE_DAY";
  public static final String LABEL_TYPE_NIGHT = "LABEL_TYPE_NIGHT";
  // Label states. Only VISIBILITY_VISIBLE counts when prevailing visibility is computed.
  public static final String VISIBILITY_OBSCURED = "VISIBILITY_OBSCURED";
  public static final String VISIBILITY_NOT_SET = "VISIBILITY_NOT_SET";
  public static final String VISIBILITY_VISIBLE = "VISIBILITY_VISIBLE";
  private static LocalSpace space = LocalSpace.getInstance();
  // Read at class load, so it can be null until xInitialize or saveVisibilityDescCfg sets it;
  // getVisibilityDesc retries the read while it is null.
  private static VisibilityDescriptionCfg cfgVisibility = (VisibilityDescriptionCfg) space.read(BLOCK_NAME);

  public VisibilityPoint.IdealVisibImage [] idealPanoramaImagePerType;
  public VisibilityPoint [] visibilityPoints;
  // Keyed by the three-digit azimuth text from the file name, such as "045".
  private static Map<String, List<VisiblePointsCfg.VPCfg>> vpConfigs;

  @Override
  public void xInitialize() {

    // Loads OpenCV's native library so its Java bindings can be used in this process.
    System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    // Each label of a point with azimuth, elevation and labels starts as not set. Points that lack
    // any of the three are left as read.
    for (VisibilityPoint x : visibilityPoints) {
      if (x.azimuth != null && x.elevation != null && x.labels != null) {
        for (int i = 0; i < x.labels.length; i++) {
          x.labels[i].visibility = VISIBILITY_NOT_SET;
          log.note(null, "%s", x.labels[i].toString());
        }
      }
    }

    vpConfigs = new HashMap<>();
    File configDirectory = new File("/opt/ims/cfg/station/remoteObserver/automated");

    if (configDirectory.exists()) {
      // Only files named "VPConfig-...xml" are picked.
      File[] files = (configDirectory).listFiles(
              (dir, file) -> (file.toString().startsWith("VPConfig-") && file.toString().endsWith(".xml")));

      for (File configFile : files) {
        VisiblePointsCfg vpc = new VisiblePointsCfg();
        VisiblePointsCfg vpPoint = vpc.getCfg(configFile);
        vpPoint.setTomcatPath();
        vpPoint.setHeightWidth();
        // "VPConfig-090.xml" gives "090", which must match the "%03d" keys built in
        // getVisibilityDesc or that azimuth gets no points.
        String azimuth = configFile.getName().replaceAll("VPConfig-", "").replaceAll(".xml", "");
        vpConfigs.put(azimuth, vpPoint.vpList);
      }
    } else {
      log.error(null, "VpConfigs are not set in: %s:", configDirectory.getAbsolutePath());
    }
    // From here on this instance is the shared configuration for the static RPCs.
    cfgVisibility = this;
  }

  // Each saved point carries only elevation, azimuth and the states taken from the submitted
  // array. AI points are cleared before the upsert under BLOCK for that time.
  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
  public static void saveVisibilityDesc(Long time, VisibilityPoint[] visibility) throws DBException, Exception {

    if (visibility == null || time == null)
      throw new Exception(I18n.tr("Term or Save object is null"));
    VisibilityPoint[] save = new VisibilityPoint[visibility.length];
    for (int i = 0; i < save.length; i++) {
      save[i] = new VisibilityPoint(visibility[i].elevation, visibility[i].azimuth);
      save[i].setVisibility(visibility);
      save[i].setAiPoints(null); // AI point doesn't has to be saved.
    }

    DBDataProvider.insertOrUpdateSBlock(time, BLOCK, save);
  }

  // Replaces the configured points with the submitted ones, changing them in place: AI points are
  // dropped and every label is reset to not set. Each submitted point needs non-null labels. The
  // result is written to LocalSpace, passed to LoaderAgent and made the shared config.
  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
  public static void saveVisibilityDescCfg(VisibilityPoint[] saveCfg) throws Exception {

    VisibilityDescriptionCfg cfg = (VisibilityDescriptionCfg) space.read(BLOCK_NAME);
    for (int i = 0; i < saveCfg.length; i++) {
      saveCfg[i].aiPoints = null;
      for (int j = 0; j < saveCfg[i].labels.length; j++) {
        saveCfg[i].labels[j].visibility = VISIBILITY_NOT_SET;
      }
    }

    cfg.visibilityPoints = saveCfg;

    space.write(BLOCK_NAME, cfg);
    LoaderAgent.updateConfig(BLOCK_NAME, cfg, "/");
    cfgVisibility = cfg;
  }

  // With a stored assessment it returns the cloned config with those states and AI points; without
  // one it returns the cloned config with AI points only; with no config it returns null. A DB
  // error is logged and treated as nothing stored. The deep clone keeps callers from changing the
  // shared config.
  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
  public static VisibilityPoint[] getVisibilityDesc(Long time) {
    if (cfgVisibility == null)
      cfgVisibility = (VisibilityDescriptionCfg) space.read(BLOCK_NAME);

    VisibilityPoint[] filledVP = null;
    try {
      filledVP = (VisibilityPoint[]) DBDataProvider.selectSBlock(time, BLOCK);
    } catch (DBException e) {
      log.error(null, "Error in getting visibility point from DB for time: %s: %s", time, e);
    }
    if (filledVP != null) {
      VisibilityPoint[] result = VisibilityPoint.deepClone(cfgVisibility.visibilityPoints);
      for (int i = 0; i < result.length; i++) {
        result[i].setVisibility(filledVP);
        // Azimuth 45.0 gives the key "045".
        result[i].setAiPoints(getVPPoints(String.format("%03d", result[i].azimuth.intValue())));
      }

      return result;
    } else if (cfgVisibility != null) {
      VisibilityPoint[] result = VisibilityPoint.deepClone(cfgVisibility.visibilityPoints);
      for (int i = 0; i < result.length; i++) {
        result[i].setAiPoints(getVPPoints(String.format("%03d", result[i].azimuth.intValue())));
      }
      return result;
    } else {
      return null;
    }
  }

  // Upserts the term's info and rejects a null term or info.
  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
  public static void saveVisibilityInfo(Long term, VisibilityInfo save) throws DBException, Exception {

    if (save == null || term == null)
      throw new Exception(I18n.tr("Term or Save object is null"));

    DBDataProvider.insertOrUpdateSBlock(term, BLOCK_VIS, save);
  }

  // Never returns null: a missing row or a DB error yields an empty VisibilityInfo.
  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
  public static VisibilityInfo getVisibilityInfo(Long term) {
    VisibilityInfo filledMC = null;

    try {
      filledMC = (VisibilityInfo) DBDataProvider.selectSBlock(term, BLOCK_VIS);
    } catch (DBException e) {
      log.error(null, "Error in getting Visibility Info from DB for term: %s: %s", term, e);
    }
    if (filledMC == null) {
      filledMC = new VisibilityInfo();
    }

    return filledMC;
  }

  // For each direction it keeps the farthest label that is visible and not excluded from output.
  // Directions with no such label are dropped. Distances are compared by value alone, whatever
  // their unit.
  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
  public static VisibilityInfo getPrevailingVisibility(VisibilityPoint[] visibilityPoints) {
    if (visibilityPoints == null) {
      return null;
    }
    VisibilityInfo preCalculate = new VisibilityInfo();

    List<DistantVisiblePoint> rawDistantVisiblePoint = new ArrayList<>();

    for (int i = 0; i < visibilityPoints.length; i++) {
      DistantVisiblePoint mostDistantVisPoint = new DistantVisiblePoint();
      mostDistantVisPoint.cardinalSide = getWindDirFromDegree(visibilityPoints[i].azimuth);
      mostDistantVisPoint.azimuth = visibilityPoints[i].azimuth;
      mostDistantVisPoint.elevation = visibilityPoints[i].elevation;
      mostDistantVisPoint.visibleDistance = new Visibility();
      for (int j = 0; j < visibilityPoints[i].labels.length; j++) {
        // A null output flag counts as included. The strict "<" keeps the first label when
        // distances are equal.
        if ((visibilityPoints[i].labels[j].output == null || visibilityPoints[i].labels[j].output) &&
            visibilityPoints[i].labels[j].visibility != null &&
            visibilityPoints[i].labels[j].visibility.equals(VISIBILITY_VISIBLE) &&
            (mostDistantVisPoint.visibleDistance.value == null || mostDistantVisPoint.visibleDistance.value < visibilityPoints[i].labels[j].dist.value)
           ) {
          mostDistantVisPoint.visibleDistance.value = visibilityPoints[i].labels[j].dist.value;
          mostDistantVisPoint.visibleDistance.unit = visibilityPoints[i].labels[j].dist.unit;
        }
      }
      if (mostDistantVisPoint.visibleDistance.value != null) {
        rawDistantVisiblePoint.add(mostDistantVisPoint);
      }

    }
    //set PV And MV;
    if (rawDistantVisiblePoint == null || rawDistantVisiblePoint.size() < 4) {
      // Prevailing visibility needs at least four directions with a visible label.
      return null;
    }
    Comparator<DistantVisiblePoint> comparator = (first, second) -> {
      return Double.compare(first.visibleDistance.value, second.visibleDistance.value);
    };
    // Sorted farthest first.
    rawDistantVisiblePoint.sort(comparator.reversed());
    // The fourth-farthest distance, so at least four directions see this far.
    Visibility prevailingVis = rawDistantVisiblePoint.get(3).visibleDistance;
    DistantVisiblePoint minVis = rawDistantVisiblePoint.get(rawDistantVisiblePoint.size() - 1);
    // Example: 10000, 8000, 6000, 4000 and 1800 give prevailing 4000 and minimum 1800. 1800 is not
    // below 1500, but it is at most 5000 and below 2000, so it is reported.
    Boolean shouldBeReported = (minVis.visibleDistance.value < 1500 || (minVis.visibleDistance.value <= 5000 && minVis.visibleDistance.value < (prevailingVis.value / 2)));
    preCalculate.rawDistantVisiblePoint = rawDistantVisiblePoint.toArray(new DistantVisiblePoint[rawDistantVisiblePoint.size()]);
    preCalculate.prevailingVis = prevailingVis;
    // When the minimum is not reported, minVis and dirVis stay null.
    if (shouldBeReported) {
      preCalculate.minVis = minVis.visibleDistance;
      preCalculate.dirVis = new MetarVisibilityDirection();
      preCalculate.dirVis.code = minVis.cardinalSide;
    }
    return preCalculate;
  }

  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
  public static VisibilityPoint.IdealVisibImage[] getPanoramaIdealImages() {
    if (cfgVisibility != null) {
      return cfgVisibility.idealPanoramaImagePerType;
    }
    return null;
  }

  // Returns null when the map has not been built or has no entry for that azimuth.
  private static List<VisiblePointsCfg.VPCfg> getVPPoints(String azimuth) {
    if (vpConfigs != null && vpConfigs.containsKey(azimuth)) {
      return vpConfigs.get(azimuth);
    }
    return null;
  }

  // Rounds to the nearest of 16 sectors of 22.5°: 10° gives N, 100° gives E, and 350° rounds to
  // 16, which the modulo turns back into N. value must not be null.
  private static String getWindDirFromDegree(Double value) {
    String[] directions = {
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    };
    return directions[(int) Math.round(value / 22.5) % 16];
  }

  // The result of getPrevailingVisibility, also stored per term under BLOCK_VIS.
  @JS(
      files = @JS.File(name = "../tomcat/webapps/ims/js/ims/remoteObserver/VisibilityInfo.js")
  )
  public static class VisibilityInfo {

    public Visibility prevailingVis;
    /**
     * Set together with dirVis only when the minimum has to be reported.
     */
    public Visibility minVis;
    public MetarVisibilityDirection dirVis;
    /**
     * The qualifying directions, farthest first.
     */
    public DistantVisiblePoint[] rawDistantVisiblePoint;
  }

  // One direction's farthest visible label, with the azimuth's 16-point compass name.
  public static class DistantVisiblePoint {

    public Double elevation;
    public Double azimuth;
    public String cardinalSide;
    public Visibility visibleDistance;
  }

}
