package com.caltenia.util.math;

import com.caltenia.log.Log;

/**
 * Class to calculate Ellrod index
 */
public class EllrodIndexCalculator {

    private final double [][] windU;
    private final double [][] windULow;
    private final double [][] windUUp;
    private final double [][] windV;
    private final double [][] windVLow;
    private final double [][] windVUp;
    private final double [][] lower;
    private final double [][] upper;
    private final double delta;
    private final int width;
    private final int height;
    private Log log = new Log("Ellrod");

    public EllrodIndexCalculator(double [][] windU, double [][] windULow,
                                 double [][] windUUp, double [][] windV, double [][] windVLow,
                                 double [][] windVUp, double [][] lower, double [][] upper, double delta) {
        // Only the outer arrays are copied; rows stay shared with the caller, so later edits to
        // input rows show here.
        this.windU = windU.clone();
        this.windULow = windULow.clone();
        this.windUUp = windUUp.clone();
        this.windV = windV.clone();
        this.windVLow = windVLow.clone();
        this.windVUp = windVUp.clone();
        this.lower = lower.clone();
        this.upper = upper.clone();
        this.delta = delta;
        // First index runs along x (width), second along y (height); all eight grids must have at
        // least these sizes.
        this.width = windU.length;
        this.height = windU.length == 0 ? 0 : windU[0].length;
        this.log.note(null, "delta:" + delta);
    }
    
    /**
     * Calculate all values of index (without the border points)
     * @return array with the second index reversed (for transformation to our format)
     */
    public final double[][] index() {
        // Border points are skipped because centre differences need both neighbours; grids
        // narrower than 3 in either direction give a negative size here and throw.
        final double[][] ellrod = new double[width - 2][height - 2];
        for (int i = 1; i < width - 1; i++) {
            for (int j = 1; j < height - 1; j++) {
                // Flips j so the result's second index runs the other way, e.g. with height 5, j=1
                // goes to 2 and j=3 goes to 0. The factor 10^7 scales the small raw product.
                ellrod[i - 1][height - (j + 2)] = index(i, j) * Math.pow(10, 7);
                // Logs every interior point, so large grids produce one log line per cell.
                this.log.note(null, "i:"+i+ " j:"+j +" "+ ellrod[i - 1][height - (j + 2)]);
            }
        }
        return ellrod;
    }
    
    /**
     * Calculate Ellrod index for one point
     * @param i array index
     * @param j array index
     * @return index value
     */
    public final double index(int i, int j) {
        // The z step comes from the two height planes, while the horizontal terms use the single
        // grid step delta.
        final double vws = vws(windULow, windU, windUUp, windVLow, windV, windVUp, upper, lower, i, j);
        final double def = def(windU, windV, i, j, delta);
        final double cvg = cvg(windU, windV, i, j, delta);
        final double ellrod = vws * (def + cvg);
        return ellrod;
    }
    
    /**
     * Centre difference of component by x coordinate
     */
    public static final double cdsByX(double[][] w, int i, int j, double deltaX) {
        // Needs 1 <= i <= width-2; i=0 or the last column reads out of range.
        return (w[i + 1][j] - w[i - 1][j]) / (2. * deltaX);
    }

    /**
     * Second order centre difference of component by x coordinate
     */
    public static final double cdsByX2(double[][] w, int i, int j, double deltaX) {
        return (w[i + 1][j] - 2 * w[i][j] + w[i - 1][j]) / (deltaX * deltaX);
    }
    
    /**
     * Centre difference of component by y coordinate
     */
    public static final double cdsByY(double[][] w, int i, int j, double deltaY) {
        // Needs 1 <= j <= height-2, the same rule as for x.
        return (w[i][j + 1] - w[i][j - 1]) / (2. * deltaY);
    }
    
    /**
     * Second order centre difference of component by y coordinate
     */
    public static final double cdsByY2(double[][] w, int i, int j, double deltaY) {
        return (w[i][j + 1] - 2 * w[i][j] + w[i][j - 1]) / (deltaY * deltaY);
    }
    
    /**
     * Centre difference of component by z coordinate
     */
    public static final double cdsByZ(double [][] lower, double [][] up, int i, int j, double deltaZ) {
        // Differences the planes themselves, not neighbours, so any i and j inside the grid are
        // valid; the result is lower minus up.
        return (lower[i][j] - up[i][j]) / (2 * deltaZ);
    }
    
    /**
     * Second order centre difference of component by z coordinate
     * @param lower plane wind data
     * @param u plane wind data
     * @param up plane wind data
     */
    public static final double cdsByZ2(double[][] lower, double[][] u, double[][] up, int i, int j, double deltaZ) {
        return (lower[i][j] - 2 * u[i][j] + up[i][j]) / (deltaZ * deltaZ);
    }
    
    /**
     * Calculate stretching deformation of wind around of point
     * @param u u component
     * @param v v component
     * @param i array index
     * @param j array index
     * @param delta horizontal grid step
     * @return stretching deformation
     */
    public static final double dst(double [][] u, double [][] v, int i, int j, double delta) {
        // Stretching deformation du/dx - dv/dy; e.g. du/dx=2, dv/dy=1 gives 1.
        return cdsByX(u, i, j, delta) - cdsByY(v, i, j, delta);
    }
    
    /**
     * Calculate shearing deformation of wind around of point
     * @param u u component
     * @param v v component
     * @param i array index
     * @param j array index
     * @param delta horizontal grid step
     * @return shearing deformation
     */
    public static final double dsh(double [][] u, double [][] v, int i, int j, double delta) {
        return cdsByX(v, i, j, delta) + cdsByY(u, i, j, delta);
    }
    
    /**
     * Calculate total deformation of wind arround of point
     * @param u u component
     * @param v v component
     * @param i array index
     * @param j array index
     * @param delta horizontal grid step
     * @return deformation
     */
    public static final double def(double [][] u, double [][] v, int i, int j, double delta) {
        final double dst = dst(u, v, i, j, delta);
        final double dsh = dsh(u, v, i, j, delta);
        // Total deformation is the length of (dst, dsh); e.g. 3 and 4 give 5, so it is never
        // negative.
        return Math.sqrt(dst * dst + dsh * dsh);
    }
    
    /**
     * Calculate vertical wind shear for point
     * @param uLow lower plane wind data (for u component)
     * @param u wind data (for u component)
     * @param uUp up plane wind data (for u component)
     * @param vLow lower plane wind data (for v component)
     * @param v wind data (for v component)
     * @param vUp up plane wind data (for v component)
     * @param lower geographical height data
     * @param upper geographical height data
     * @param i array index
     * @param j array index
     * @return vertical wind shear
     */
    public static final double vws(double [][] uLow, double [][] u, double [][] uUp, double [][] vLow, double [][] v, double [][] vUp, double [][] lower, double [][] up, int i, int j) {
        // A height difference of zero makes deltaZ zero and the shear infinite or NaN.
        final double deltaZ = (up[i][j] - lower[i][j]) / 2;
        // Only the magnitude is returned, so the sign of the shear in each component is lost.
        final double magnitude = Math.sqrt(Math.pow(cdsByZ(uLow, uUp, i, j, deltaZ), 2) + Math.pow(cdsByZ(vLow, vUp, i, j, deltaZ), 2));
        return magnitude;

    }
    
    /**
     * Calculate convergence the wind value for point
     * @param u u component
     * @param v v component
     * @param i array index
     * @param j array index
     * @param delta horizontal grid step
     * @return convergence
     */
    public static final double cvg(double [][] u, double [][] v, int i, int j, double delta) {
        // Negative divergence, so converging flow gives a positive value; in the index it can
        // cancel part of the deformation.
        return -(cdsByX(u, i, j, delta) + cdsByY(v, i, j, delta));
    }
    
}
