package com.caltenia.util.math;

import com.caltenia.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

/**
 * Implementation of algorithm for finding local extrema points and
 * their topological prominences.
 *
 */
public class LocalExtremaFinder {
    
    /**
     * Neighbour x offsets, read together with NY; index n walks the 8 surrounding cells and never
     * returns (0,0).
     */
    private static final int[] NX;
    static {
        NX = new int[8];
        NX[1] = 1;
        NX[2] = 1;
        NX[3] = 1;
        NX[5] = -1;
        NX[6] = -1;
        NX[7] = -1;
    }
    
    private static final int[] NY;
    static {
        NY = new int[8];
        NY[0] = -1;
        NY[1] = -1;
        NY[3] = 1;
        NY[4] = 1;
        NY[5] = 1;
        NY[7] = -1;
    }
    
    /**
     * Number of neighbours checked, 8.
     */
    private static final int N = NX.length;
    
    private static final int MIN = -1;
    private static final int MAX = 1;
    
    /**
     * Structure for representing single extremum with coordinates and 
     * topological prominence
     */
    public static class Extremum implements Comparable<Extremum> {
        public final int x;
        public final int y;
        public final double value;
        
        public Extremum(int x, int y, double value) {
            this.x = x;
            this.y = y;
            this.value = value;
        }

        @Override
        public int compareTo(Extremum o) {
            // reverse
            return -Double.compare(value, o.value);
        }

        @Override
        public int hashCode() {
            // Hash and equality use only value, so two extrema at different cells with equal
            // prominence are equal.
            final int prime = 31;
            int result = 1;
            long temp;
            temp = Double.doubleToLongBits(value);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Extremum other = (Extremum) obj;
            if (Double.doubleToLongBits(value) != Double.doubleToLongBits(other.value))
                return false;
            return true;
        }
         
    }
    
    private static class Point implements Comparable<Point> {
        private int x;
        private int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
        
        @Override
        public int compareTo(Point b) {
            // Subtraction is enough because coordinates are non-negative array indexes.
            int comp = this.x - b.x;
            if (comp != 0) {
                return comp;
            } 
            return this.y - b.y;         
        }

        @Override
        public String toString() {
            return "Point [x=" + this.x + ", y=" + this.y + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + x;
            result = prime * result + y;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Point other = (Point) obj;
            if (x != other.x)
                return false;
            if (y != other.y)
                return false;
            return true;
        }   
         
    }
    
    /**
     * Structure which represents result of algorithm. Contains of minimum and
     * maximum extrema points.
     *
     */
    public static class Result {
        public Queue<Extremum> minimums;
        public Queue<Extremum> maximums;
        
        public Result(Queue<Extremum> minimums, Queue<Extremum> maximums) {
            this.minimums = minimums;
            this.maximums = maximums;
        }            
    }
    
    /**
     * Calls findAll in new instance.
     * @param w width of input array
     * @param h height of input array
     * @param values Array with values
     * @return all local extrema points in this array
     */
    public static Result find(int w, int h, double [][] values) {
        return new LocalExtremaFinder().findAll(w, h, values);
    }
    
    /**
     * Finds all local extrema in array. All points of values which are neighbor to
     * the current point are less, than the current, to it is considered local
     * maximum. All neighbours greatly, than current - is point local minimum.
     * Neighbors are 8 cells nearest to the current.
     * By the topological prominence is understood the following: if the point is 
     * the local maximum, its prominence is the difference between its value and
     * the value of the highest saddle connecting it to a higher region. For local
     * minima vice versa - the difference between the lowest saddle connecting it
     * to a lower region and its value.
     * @param w width of input array
     * @param h height of input array
     * @param values Array with values
     * @return all local extrema points in this array
     */
    public Result findAll(int w, int h, double [][] values) {
        return findAllTopoProminences(w, h, values);
    }
    
    private static boolean indexOK(int x, int y, int w, int h) {
        if (x >= 0 && x < w && 
            y >= 0 && y < h) {
            return true;
        } else {
            return false;
        }
    }
    
    private static class Prominence {
        // topological prominence        
        public double topoProminence;
        // area - count of pixels in prominence
        public int area;
        // highest point of prominence
        public Point highest;
        public Set<Point> pixels = new HashSet<>();
        
        public Prominence(double topoProminence, int area, Point highest) {
            this.topoProminence = topoProminence;
            this.area = area;
            this.highest = highest;
        }
        
        /**
         * Moves every pixel of b into this and points them back here, so b must not be used
         * afterwards; callers merge the smaller area into the larger to keep the moved set small.
         */
        public void merge(Prominence b, Point highest, Prominence [][] pixelToAreas) {
            this.highest = highest;  
            this.area += b.area;
            this.pixels.addAll(b.pixels);
            for (Point bPoint : b.pixels) {
                pixelToAreas[bPoint.x][bPoint.y] = this;
            }
        }
    }
    
    private Result findAllTopoProminences(int w, int h, double [][] values) {
    
        // Keys are negated values, so polling gives cells from highest to lowest; cells with equal
        // value come out in an unspecified order.
        PriorityQueue<Pair<Double, Point>> valuesQueue = new PriorityQueue<>(w * h);
        
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {  
                Point p = new Point(i, j);
                valuesQueue.add(new Pair<Double, Point>(-values[i][j], p));
            }
        }
        
        List<Point> sortedValues = new ArrayList<>(w * h);
        
        while (!valuesQueue.isEmpty()) {
            sortedValues.add(valuesQueue.poll().b);
        }
        
        // The same descending order serves both passes; the minimum pass simply reads it
        // backwards.
        Queue<Extremum> maximums = findTopoProminences(w, h, values, MAX, sortedValues);  
        
        Queue<Extremum> minimums = findTopoProminences(w, h, values, MIN, sortedValues); 
        
        return new Result(minimums, maximums);
        
    }
    
    private Queue<Extremum> findTopoProminences(int w, int h, double [][] values, int extremumType, List<Point> sortedValues) {
        
        Queue<Extremum> prominences = new PriorityQueue<>();
        
        // Null marks a cell not yet reached by the sweep.
        Prominence [][] pixelToProminences = new Prominence[w][h];
        
        for (int i = 0; i < sortedValues.size(); ) {
            
            Point pixel;
            if (extremumType == MAX) {
                // from maximum to minimum
                pixel = sortedValues.get(i);
            } else {
                // from minimum to maximum
                pixel = sortedValues.get(sortedValues.size() - i - 1);
            }
            i++;
            
            // switch extremum to maximum if find minimum
            double pixelHeight =  extremumType * values[pixel.x][pixel.y];
            
            Prominence lastNeigh = null;
            for (int n = 0; n < N; n++) {
                int x = pixel.x + NX[n];
                int y = pixel.y + NY[n];
                
                if (indexOK(x, y, w, h)) {
                    Prominence neigh = pixelToProminences[x][y];
                    if (neigh != null) {
                        if (lastNeigh == null) {
                            lastNeigh = neigh;
                        } else if (!lastNeigh.equals(neigh)) {
                            
                            Point lastPixel = lastNeigh.highest;
                            double lastHeight = extremumType * values[lastPixel.x][lastPixel.y];
                            
                            Point neighPixel = neigh.highest;
                            double neighHeight =  extremumType * values[neighPixel.x][neighPixel.y];
                            
                            Point newHighest;
                            // Two regions meet at this pixel, which is their saddle; the region
                            // with the lower top ends here and its prominence is top minus saddle
                            // height.
                            if (lastHeight >= neighHeight) {
                                // the lower peak's prominence is fixed at this saddle
                                Extremum finalProminence = new Extremum(neighPixel.x, neighPixel.y, neighHeight - pixelHeight);
                                prominences.add(finalProminence);
                                newHighest = lastPixel;
                            } else {
                                Extremum finalProminence = new Extremum(lastPixel.x, lastPixel.y, lastHeight - pixelHeight);
                                prominences.add(finalProminence);
                                newHighest = neighPixel;
                            }
                            // On equal area the else branch runs, so lastNeigh is swapped to the
                            // survivor and later neighbours compare against the merged region.
                            if (lastNeigh.area > neigh.area) {
                                lastNeigh.merge(neigh, newHighest, pixelToProminences);
                            } else {                             
                                neigh.merge(lastNeigh, newHighest, pixelToProminences);
                                // keep the merged prominence for the next neighbours
                                lastNeigh = neigh;
                            }
                        }
                    }
                }
            }
            // No processed neighbour means the pixel is a local top and starts a region whose top
            // is itself.
            if (lastNeigh == null) {
                // first pixel of a new prominence
                Prominence newProminence = new Prominence(Double.NaN, 1, pixel);
                newProminence.pixels.add(pixel);
                pixelToProminences[pixel.x][pixel.y] = newProminence;
            } else {
                lastNeigh.area++;
                lastNeigh.pixels.add(pixel);
                pixelToProminences[pixel.x][pixel.y] = lastNeigh;
                // for the last pixel - add the result of the remaining prominence
                if (i >= sortedValues.size()) {
                    Point lastPixel =  lastNeigh.highest;
                    double lastHeight = extremumType * values[lastPixel.x][lastPixel.y];
                    Extremum finalProminence = new Extremum(lastPixel.x, lastPixel.y, lastHeight - pixelHeight);
                    prominences.add(finalProminence);
                }
            } 
        }
        return prominences;
    }
    
}
