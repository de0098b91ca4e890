package com.caltenia.remoteObserver.visibility.automated;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class VisiblePoint {
    /**
     * Sizes and position stay at these defaults when the image cannot be read; create() only
     * replaces them on success.
     */
    private int x = 0;
    private int y = 0;
    private int height = 100;
    private int width = 100;
    /**
     * -1 marks a distance that was never set, the same default VPCfg uses.
     */
    private double distance = -1;
    private double azimuth = 0;
    private String path = "";
    Mat edgeImg;
    
    /**
     * Loads the edge image from path right away, so construction does file I/O.
     */
    public VisiblePoint(String path, int x_ref, int y_ref, double dist, double azim) {
        this.path = path;
        this.x = x_ref;
        this.y = y_ref;
        this.azimuth = azim;
        this.distance = dist;
        create();
    }

    /**
     * Copies the configured point; x and y are truncated from double to int, and vpConfig.dist
     * must be non-null.
     */
    public VisiblePoint(VisiblePointsCfg.VPCfg vpConfig) {
        this.path = vpConfig.path;
        this.x = vpConfig.x.intValue();
        this.y = vpConfig.y.intValue();
        this.azimuth = vpConfig.azimuth;
        this.distance = vpConfig.dist.value;
        create();
    }
    
    /**
     * Reloads edgeImg from the current path and sets height and width from its rows and columns.
     * On an exception the image becomes an empty Mat and the old sizes are kept.
     */
    public final void create() {

        try {
            // imread reports a missing file with an empty Mat, not an exception, so a bad path can
            // still leave height and width at 0.
            edgeImg = Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE);
            height = edgeImg.rows();
            width  = edgeImg.cols();
        } catch (Exception e) {
            edgeImg = new Mat();
            System.out.println("Can't read image: "+path);
        }
    }
        
    @Override
    public String toString() {
        return String.format("VisiblePoint:\n   %s\n   x: %d,   y: %d,  height: %d,"
                + "   width: %d", path, x, y, height, width);
    }

    /**
     * @return the x
     */
    public int getX() {
        return x;
    }

    /**
     * @param x the x to set
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * @return the y
     */
    public int getY() {
        return y;
    }

    /**
     * @param y the y to set
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the distance
     */
    public double getDistance() {
        return distance;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * @return the azimuth
     */
    public double getAzimuth() {
        return azimuth;
    }

    /**
     * @param azimuth the azimuth to set
     */
    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

}
