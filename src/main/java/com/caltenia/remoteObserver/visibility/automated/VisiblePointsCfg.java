/*
 * Holds a list of visible-point entries that is written to and read from an XML file through X2O
 * and Config. Each VPCfg entry carries pixel coordinates, a distance, an azimuth and an image
 * path, and setTomcatPath and setHeightWidth fill derived fields on every entry from that path.
 * getCfg loads a file and adopts the loaded list, and makeCfg writes the current object. Both only
 * print errors and never throw.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.ims.data.Length;
import com.caltenia.remoteObserver.Config;
import com.caltenia.remoteObserver.visibility.AbstractPoint;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class VisiblePointsCfg {
    
    public static class VPCfg extends AbstractPoint {
        public double azimuth = 0;
        public String path = "";
        public int width;
        public int height;
        public String tomcatPath = "";

        /**
         * Defaults give a distance of -1 and a single day label type.
         */
        public VPCfg() {
            x = 0.0;
            y = 0.0;
            dist = new Length();
            dist.value = -1d;
            azimuth = 0;
            path = "";
            types = new String[] {"LABEL_TYPE_DAY"};
        }

        public VPCfg(int x_ref, int y_ref, double dist, double azim, String path) {
            this.x = (double)x_ref;
            this.y = (double)y_ref;
            // dist may already be set by the superclass, so it is only created when missing before
            // value receives the distance.
            if (this.dist == null) this.dist = new Length();
            this.dist.value = dist;
            this.azimuth = azim;
            this.path = path;
            types = new String[] {"LABEL_TYPE_DAY"};   
        }
        
        @Override
        public String toString(){
            return String.format("  x: %s" +
                                 "  y: %s" +
                                 "  distance: %s" +
                                 "  azimuth: %s" +
                                 "  path: %s",
                    x, y, dist, azimuth, path);
        }
        
        /**
         * Every part is truncated to an int, so x 12.7, y 3, azimuth 45.9 and distance 1500.2 give
         * "12_3_45_1500". Entries that differ only in fractions share an id.
         */
        public String getId(){
            String id = ((Integer)x.intValue()).toString() + "_" +
                    ((Integer)y.intValue()).toString() + "_" +
                    ((Integer)(int)azimuth).toString() + "_" +
                    ((Integer)dist.value.intValue()).toString();
            return id;
        }
    }
    
    public List<VPCfg> vpList = new ArrayList<>();
    
    public void add(){
        vpList.add(new VPCfg());
    }
    
    public void add(int x_ref, int y_ref, double dist, double azim, String path){
        vpList.add(new VPCfg(x_ref, y_ref, dist, azim, path));
    }
    
    public void setTomcatPath(){
        if (vpList == null || vpList.isEmpty()) return;
        for (VPCfg vp: vpList){
            if (vp.path != null)
            {
                // replace removes every occurrence of the fixed directory string, not only a
                // leading one, and the result is kept separate from path.
                vp.tomcatPath = vp.path.replace("/opt/ims/cfg/station/remoteObserver/automated", "");
            }
        }
    }
    
    public void setHeightWidth(){
        if (vpList == null || vpList.isEmpty()) return;
        for (VPCfg vp: vpList){
            if (vp.path != null)
            {
                // Each image is read in grayscale only to take its size; an unreadable file gives
                // OpenCV's empty Mat, which reports zero rows and columns.
                Mat edgeImg = Imgcodecs.imread(vp.path, Imgcodecs.IMREAD_GRAYSCALE);
                vp.height = edgeImg.rows();
                vp.width  = edgeImg.cols();
            }
        }
    }
    
   
    public void makeCfg(File cfgFile) {
        try {
            X2O.mapToXML(cfgFile, this);
        } catch (IOException | XException e) {
            e.printStackTrace();
            System.out.println("Error in map xml:" + cfgFile.getAbsolutePath() + " " + e.toString());
        }
    }

    public VisiblePointsCfg getCfg(File cfgFile) {
        VisiblePointsCfg vpc = null;
        try {
            System.out.println("Loading VisiblePointsCfg ");
            vpc = Config.getConfig(cfgFile, VisiblePointsCfg.class);
        } catch (IOException | XException e) {
            e.printStackTrace();
            System.out.println("Error getCfg xml:" + cfgFile.getAbsolutePath() + " " + e.toString());
        }
        // Only a successful load replaces this object's list; on failure null is returned and
        // vpList is left as it was.
        if (vpc != null)
           vpList = vpc.vpList;
        return vpc;
    }
    @Override
    public String toString() {
        String s = "";
        for (int i = 0; i < vpList.size(); i++)
        {
            s +="\nList element " + i + "\n" + vpList.get(i).toString() + "\n";
        }
        return s;
    }
}
