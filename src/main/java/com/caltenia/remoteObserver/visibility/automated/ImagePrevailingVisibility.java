/*
 * Estimates prevailing visibility from points that each have an image position, a distance and a
 * visible flag, all taken from a PointVisibilityResultsCfg. Each constructor fills the point list
 * and loads the static tuning config if it is not yet loaded. getPrevailingVisibility sorts the
 * points by distance and returns the distance of the first non-visible point that its nearest
 * neighbours do not outvote. Neighbours must be at a similar distance and horizontal position. The
 * result is also stored in visibility.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.remoteObserver.Config;
import com.caltenia.xplatform.XException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Interpolation algorithm for prevailing visibility.
 * Finds prevailing visibility on the base of Boolean visibility 
 * parameters of points, sorting points in direction of growing distance
 * and then checking up to 5 nearby points by x and by distance 
 *
 */
public class ImagePrevailingVisibility {

    public static final String CONNECTION_CFG = "/opt/ims/cfg/station/remoteObserver/ImagePrevailingVisibilityCfg.xml";
    
    public static final int IMAGE_RESOLUTION_X = 1920;
    public static final double MAX_DIST_DIFF = 0.3; // allowed distance difference between two points, relative to the point distance
    public static final double MAX_X_DIFF = 0.33; // one third of picture
    /**
     * Upper limit on how many of the nearest qualifying neighbours take part in the vote.
     */
    public static final int N_NEIGHBOURS = 5;
        
    public static class ImagePrevailingVisibilityCfg{

        public int numThreads = 8;  
        public int imageResolutionX = IMAGE_RESOLUTION_X;
        public double maxDistDiff = MAX_DIST_DIFF;
        public double maxXdiff = MAX_X_DIFF;
        public int nNeighbours = N_NEIGHBOURS;
        
        
        public int edgeDilationIterations;
        public int cutRadius;
        public double minEdgeIntersection;
        public double minCannyThreshold;
        public double cannyThreshold;
        public double cannyThresholdStep;
        
        /**
         * Loads only on the first call; later calls return the same static instance and ignore
         * cfgPath. A blank path selects CONNECTION_CFG. If loading fails, the default-valued
         * instance created just before is kept.
         */
        public static ImagePrevailingVisibilityCfg getCfg(String cfgPath)
        {
            if (cfg == null) {
                cfg = new ImagePrevailingVisibilityCfg();
                try {
                    System.out.println("Load ImagePrevailingVisibilityCfg ");
                    if (StringUtils.isNotBlank(cfgPath)) {
                        cfg=Config.getConfig(cfgPath, ImagePrevailingVisibilityCfg.class);
                        System.out.println(String.format("Config loaded from '%s'", cfgPath));
                    } else {
                        cfg= Config.getConfig(CONNECTION_CFG, ImagePrevailingVisibilityCfg.class);
                        System.out.println(String.format("Config loaded from default path '%s'", CONNECTION_CFG));
                    }
                } catch (IOException | XException e) {
                    e.printStackTrace();
                    System.out.println(e.toString());
                }
                System.out.println("Load Finish ");
            }
            return cfg;
        }
    };
    
    
    private static ImagePrevailingVisibilityCfg cfg = null;

    
    private static class PointVisibility {

        public int x = 0;
        public int y = 0;
        public double distance = -1;
        public boolean isVisible = false;
        public int xShift = 0;
        public int yShift = 0;
        public double floatingThr = 0;

        @Override
        public String toString()
        {
            String out = "VisiblePoint:";
            out += "   x = " + x + ",   y = " + y + " ";
            return out;
        }
    };
    
    List<PointVisibility> vp = new ArrayList<>();
    int direction = -1;
    double visibility = -1;


    public double getPrevailingVisibility() {
        // Each limit falls back to its constant while no config is loaded; with defaults the
        // horizontal window is 0.33 * 1920 = 633.6 pixels.
        int imageResolution = cfg!=null?cfg.imageResolutionX:IMAGE_RESOLUTION_X;
        double maxDistDif = cfg!=null?cfg.maxDistDiff:MAX_DIST_DIFF;
        double xmaxDif = cfg!=null?cfg.maxXdiff:MAX_X_DIFF;
        int nNeighb = cfg!=null? cfg.nNeighbours:N_NEIGHBOURS;
        
        //sort by distance
        vp.sort((p1, p2) -> {
            if (p1.distance < p2.distance)
                return -1;
            if ( p1.distance > p2.distance)
                return 1;
            return 0;
        });
        
        for (int i = 0; i < vp.size(); i++) {
            if (vp.get(i).isVisible)
                continue;
            List<PointVisibility> closestPoints = new ArrayList<>();
            for (int k = 0; k < vp.size(); k++) {
                if (k == i)
                    continue;
                // Signed difference: for distance 1000 and factor 0.3 the window is 700 to 1300,
                // both ends exclusive. A point at 650 (-350) passes this test, fails the absolute
                // check and is skipped. The first point at 1300 or beyond ends the scan, since all
                // later points are farther.
                double dist = vp.get(k).distance - vp.get(i).distance;
                if (dist < maxDistDif * vp.get(i).distance) {
                    //points in approximately one distance
                    if ( Math.abs(dist) < maxDistDif * vp.get(i).distance && 
                            Math.abs(vp.get(k).x - vp.get(i).x) < xmaxDif*imageResolution ) {
                        if (!closestPoints.isEmpty()) {
                            //add new point ascending by distance
                            for (int h = 0; h < closestPoints.size(); h++) {
                                double distanceH = pointsDistance(vp.get(i), closestPoints.get(h));
                                double distanceK = pointsDistance(vp.get(i), vp.get(k));
                                if (distanceK < distanceH) {
                                    closestPoints.add(h, vp.get(k));
                                    break;
                                }
                                if (h == closestPoints.size() - 1) {
                                    closestPoints.add(vp.get(k));
                                    break;
                                }
                            }
                            continue;
                        }
                        closestPoints.add(vp.get(k));
                    }
                    continue;
                }
                break;
            }
            double n = closestPoints.size() > nNeighb ? nNeighb : closestPoints.size();
            int visN = 0;
            // Starts at 1 so point i votes non-visible itself, and with no neighbours it wins 1 to
            // 0. With five neighbours, three visible give 3 to 3 and the search moves on, while
            // two visible give 4 to 2 and return this distance.
            int nonvisN = 1;
            for (int k = 0; k < n; k++) {
                if (closestPoints.get(k).isVisible)
                    visN++;
                else
                    nonvisN++;
            }
            if (nonvisN > visN) {
                //COUNT MORE VISAL POINTS NEEDED THAN NOT VISUAL
                //THIS NON VISUAL POINT IDENTIFIES MINIMAL VISIBILITY
                visibility = vp.get(i).distance;
                return vp.get(i).distance;
            }
        }
        // Reached when the list is empty, all points are visible or every non-visible point was
        // outvoted.
        visibility = Double.MAX_VALUE;

        return Double.MAX_VALUE;
    }

    private double pointsDistance(PointVisibility p1, PointVisibility p2) {
        int imageResolution = cfg!=null? cfg.imageResolutionX:IMAGE_RESOLUTION_X;
        
        // Uses the offset from the image centre as the sideways coordinate and the distance as the
        // hypotenuse: width 1920, x = 1460 and distance 1300 give offset 500 and forward 1200. An
        // offset larger than the distance gives NaN, which compares false, so such a candidate
        // ends up last.
        double p1x = p1.x - imageResolution / 2.0;
        double p1y = Math.sqrt(p1.distance * p1.distance - p1x * p1x);
        double p2x = p2.x - imageResolution / 2.0;
        double p2y = Math.sqrt(p2.distance * p2.distance - p2x * p2x);
        return Math.sqrt((p1x - p2x) * (p1x - p2x) + (p1y - p2y) * (p1y - p2y));
    }

    public ImagePrevailingVisibility(File pointVisibilityResultsCfg, String cfgPath) {
        PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
        pvrCfg.getCfg(pointVisibilityResultsCfg);
        innitImagePrevailingVisibility(pvrCfg, cfgPath);
    }

    public ImagePrevailingVisibility(PointVisibilityResultsCfg pointVisibilityResultsCfg, String cfgPath) {
        innitImagePrevailingVisibility(pointVisibilityResultsCfg, cfgPath);
    }

    public ImagePrevailingVisibility(ByteArrayInputStream in, String cfgPath) {
        PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
        pvrCfg.getCfg(in);
        innitImagePrevailingVisibility(pvrCfg, cfgPath);

    }

    private void innitImagePrevailingVisibility(PointVisibilityResultsCfg pointVisibilityResultsCfg, String cfgPath) {
        // Called only to load the static config; the returned instance is not needed.
        ImagePrevailingVisibilityCfg.getCfg(cfgPath);
        PointVisibilityResultsCfg pvrCfg = pointVisibilityResultsCfg;
        direction = pvrCfg.direction;
        for (PointVisibilityResultsCfg.PVRCfg pvr : pvrCfg.pvrList) {
            PointVisibility point = new PointVisibility();
            // Each point sits at the centre of its box using whole-number division: x = 100 and
            // width 51 give 125.
            point.x = pvr.x + pvr.width / 2;
            point.y = pvr.y + pvr.height / 2;
            point.distance = pvr.distance;
            point.isVisible = pvr.isVisible;
            point.xShift = pvr.xShift;
            point.yShift = pvr.yShift;
            point.floatingThr = pvr.floatingThr;
            vp.add(point);
        }
    } 
}
