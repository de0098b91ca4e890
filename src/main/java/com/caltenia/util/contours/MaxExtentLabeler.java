package com.caltenia.util.contours;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ContourLabeler} implementation that supports labeling by position
 * fractions bounded by maximum envelope size.
 * 
 * The contour is cut by vertical and horizontal bars spaced according to the
 * maximum extent and each resulting part gets one label.
 * 
 */
public class MaxExtentLabeler implements ContourLabeler
{
    /**
     * Divisor of the vertex count selecting the labelled vertex of each cut.
     */
    private static final int LABEL_POS_FRACTION = 4;

    private final Envelope max;
    private final GeometryFactory gf;

    /**
     * Creates new {@link ContourLabeler} instance.
     * 
     * @param maxExtent
     *            maximum allowed envelope size of a part of contour that is
     *            labelled by only one label row; this defines the label density
     * @param gf
     *            geometry factory performing rendering
     */
    public MaxExtentLabeler(Envelope maxExtent, GeometryFactory gf)
    {
        this.max = maxExtent;
        this.gf = gf;
    }

    @Override
    public void label(LineString contour, Labelable labelable)
    {
        Object userData = contour.getUserData();
        if (!(userData instanceof Double))
        {
            return;
        }
        Double level = (Double)userData;
        // calculate label counts for each dimension
        Envelope e = contour.getEnvelopeInternal();
        // Number of vertical cuts, e.g. width 35 with maximum 10 gives 3 cuts and 4 columns of
        // width 8.75; a zero maximum width gives an infinite ratio and the cast yields a huge
        // count.
        int vertical = (int)(long)Math.floor(e.getWidth() / this.max.getWidth());
        int horizontal = (int)(long)Math.floor(e.getHeight() / this.max.getHeight());

        // calculate label ranges
        double w = e.getWidth() / (vertical + 1);
        double h = e.getHeight() / (horizontal + 1);

        List<LineString> bars = new ArrayList<LineString>();
        for (int i = 0; i < vertical; ++i)
        {
            double x = e.getMinX() + (i + 1) * w;
            bars.add(ls(x, e.getMinY(), x, e.getMaxY()));
        }
        for (int i = 0; i < horizontal; ++i)
        {
            double y = e.getMinY() + (i + 1) * h;
            bars.add(ls(e.getMinX(), y, e.getMaxX(), y));
        }
        // cut the contour by the bars
        Geometry cut = contour.difference(gf.buildGeometry(bars));

        labelCut(labelable, cut, level);
    }

    /**
     * Labels a geometry cut from the original contour.
     * 
     * @param labelable
     *            labeling receptor
     * @param cut
     *            cut geometry
     * @param level
     *            level to label at
     */
    private void labelCut(Labelable labelable, Geometry cut, Double level)
    {
        int count = cut.getNumGeometries();
        // An empty difference still reports one geometry in JTS, so this branch is only for a
        // count below one.
        if (count <= 0)
        {
            throw new IllegalStateException("Invalid geometry: has " + cut.getNumGeometries() +
                    " geometries.");
        }
        else if (count > 1)
        {
            // label each part of a multi-part cut separately
            for (int i = 0; i < count; ++i)
            {
                labelCut(labelable, cut.getGeometryN(i), level);
            }
            return;
        }
        else if (cut instanceof LineString)
        {
            LineString ls = (LineString)cut;
            // Picks the vertex a quarter along the piece, e.g. 9 points give index 2; a
            // single-part cut that is not a line string gets no label.
            Point pt = gf.createPoint(ls.getCoordinateN(ls.getNumPoints() / LABEL_POS_FRACTION));
            Label l = new FixedLabel(pt, level);
            labelable.addLabel(l);
        }
    }

    /**
     * Creates a line string from two points.
     * 
     * @param x1
     *            first point x coordinate
     * @param y1
     *            first point y coordinate
     * @param x2
     *            second point x coordinate
     * @param y2
     *            second point y coordinate
     * @return a line string having two corners in positions defined
     */
    private LineString ls(double x1, double y1, double x2, double y2)
    {
        return gf.createLineString(new Coordinate[]{new Coordinate(x1, y1), new Coordinate(x2, y2)});
    }
}
