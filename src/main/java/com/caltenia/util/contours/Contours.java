package com.caltenia.util.contours;

import static com.caltenia.log.Log.Ctrl.L0;
import static com.caltenia.log.Log.Ctrl.L3;
import static com.caltenia.log.Log.Ctrl.L4;
import static com.caltenia.log.Log.Ctrl.L5;

import com.caltenia.log.Log;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.index.ItemVisitor;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.strtree.STRtree;
import com.vividsolutions.jts.operation.buffer.BufferInputLineSimplifier;
import com.vividsolutions.jts.operation.linemerge.LineMerger;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Contours implements ContourProvider
{
    /**
     * Builds an index of isolines, assigning each isoline the level of the raw
     * contour segment found at its first coordinate.
     *
     */
    private class ContourIndexer implements ItemVisitor
    {

        /**
         * Line and coordinate being indexed; set by index() before the query so visitItem can read
         * them, which makes one indexer usable by one thread at a time.
         */
        private LineString line;
        final SpatialIndex index;
        private Coordinate c;
        long counter;

        /**
         * Creates new indexer to work with given index.
         *
         * @param index
         *            index to be used
         */
        ContourIndexer(SpatialIndex index)
        {
            this.index = index;
            this.counter = 0L;
        }

        /**
         * Indexes the provided isoline
         *
         * @param isoline
         *            isoline to be added to index.
         */
        void index(LineString isoline)
        {
            this.line = isoline;
            this.c = line.getCoordinate();
            // The query must run before insertion; it copies the level from a raw segment sharing
            // the first coordinate into the line's user data. If no raw segment shares that
            // coordinate exactly, the line keeps whatever user data it had.
            rawContours.query(new Envelope(c), this);
            index.insert(line.getEnvelopeInternal(), line);
            ++counter;
        }

        /**
         * Visitor for the raw contour index, picks the level for the isoline
         * being indexed.
         *
         * @see com.vividsolutions.jts.index.ItemVisitor#visitItem(java.lang.Object)
         */
        @Override
        public void visitItem(Object item)
        {
            LineString ls = (LineString)item;
            int size = ls.getNumPoints();
            for (int i = 0; i < size; i++)
            {
                // Exact coordinate equality is reliable because raw segments and merged lines come
                // from the same precision-reduced coordinates.
                if (this.c.equals(ls.getCoordinateN(i)))
                {
                    line.setUserData(ls.getUserData());
                    return;
                }
            }
        }
    }

    /**
     * Visitor class for clipping items in the index.
     * 
     * This class simplifies the creation of
     * {@link #getIsolines(ZoomLevel, Envelope)} and
     * {@link #getIsobands(ZoomLevel, Envelope)}.
     * <p>
     * Subclasses only have to override {@link #correctType(Geometry)} to provide
     * classes filtering generic geometries down to a specific type.
     * </p>
     * 
     * @param <T>
     *            the filtered type of geometry
     * 
     */
    private abstract class ClippingCollector<T extends Geometry> implements ItemVisitor
    {
        private final Polygon clip;
        private final Collection<T> collection;

        /**
         * Creates new <tt>ClippingCollector</tt> instance.
         *
         *
         * @param clip
         *            a polygon to clip against
         * @param collection
         *            a collection to add the clipped geometries into
         */
        ClippingCollector(Polygon clip, Collection<T> collection)
        {
            this.clip = clip;
            this.collection = collection;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void visitItem(Object item)
        {
            Geometry g = (Geometry)item;
            // Clipping can yield a collection, a lower-dimension geometry or an empty one; collect
            // keeps only non-empty parts of the wanted type.
            Geometry intersection = clip.intersection(g);
            collect(intersection, g.getUserData());
        }

        /**
         * Add the clipped geometry to the collection recursively. The
         * <tt>userData</tt> of the target geometry will become equal to passed
         * userData.
         * 
         * @param g
         *            geometry to collect in the collection (recursively, if
         *            geometry collections are encountered)
         * @param userData
         *            the userData to set into the collected geometry
         */
        @SuppressWarnings("unchecked")
        private void collect(Geometry g, Object userData)
        {
            if (correctType(g) && !g.isEmpty())
            {
                // The intersection is a new geometry, so the source level must be copied onto it
                // explicitly.
                g.setUserData(userData);
                collection.add((T)g);
            }
            else if (GeometryCollection.class.isAssignableFrom(g.getClass()))
            {
                for (int cnt = g.getNumGeometries(), i = 0; i < cnt; ++i)
                {
                    collect(g.getGeometryN(i), userData);
                }
            }
        }

        /**
         * Answers, whether the provided geometry has class this thingy works
         * with.
         * 
         * @param g
         *            a geometry to check
         * @return true, iff the provided geometry is of otherwise correct type
         */
        protected abstract boolean correctType(Geometry g);
    }

    /**
     * Implementation of {@link #getIsolines(ZoomLevel, Envelope)} query.
     * 
     * The class adds all clipped line strings to the collection returned as
     * {@link #getIsolines(ZoomLevel, Envelope)} result. The <tt>userData</tt>
     * of each collected line is set to the <tt>userData</tt> of the isoline it
     * was clipped from.
     * 
     */
    private class LineCollector extends ClippingCollector<LineString>
    {
        LineCollector(Polygon clip, Collection<LineString> collection)
        {
            super(clip, collection);
        }

        @Override
        protected boolean correctType(Geometry g)
        {
            return LineString.class.isAssignableFrom(g.getClass());
        }
    }

    /**
     * Implementation of {@link #getIsobands(ZoomLevel, Envelope)} query.
     * 
     * The class adds all clipped polygons to the collection returned as
     * {@link #getIsobands(ZoomLevel, Envelope)} result. The <tt>userData</tt>
     * of each collected polygon is set to the <tt>userData</tt> of the isoband
     * it was clipped from.
     * 
     */
    private class PolygonCollector extends ClippingCollector<Polygon>
    {
        PolygonCollector(Polygon clip, Collection<Polygon> collection)
        {
            super(clip, collection);
        }

        @Override
        protected boolean correctType(Geometry g)
        {
            return Polygon.class.isAssignableFrom(g.getClass());
        }
    }

    /**
     * Collects the levels of all isolines passing through the current
     * coordinate.
     * 
     */
    private static class PolygonEvaluator implements ItemVisitor
    {
        Coordinate c;
        final Set<Double> values;

        PolygonEvaluator(Set<Double> values)
        {
            this.values = values;
        }

        public void setCoordinate(Coordinate c)
        {
            this.c = c;
        }

        @Override
        public void visitItem(Object item)
        {
            LineString ls = (LineString)item;
            int size = ls.getNumPoints();
            for (int i = 0; i < size; i++)
            {
                if (c.equals(ls.getCoordinateN(i)))
                {
                    // User data is assumed to be a Double level, as set by the renderer or the
                    // indexer; any other type throws ClassCastException.
                    values.add((Double)ls.getUserData());
                    return;
                }
            }
        }
    }

    private static interface RingVisitor
    {
        void visit(LineString ring);
    }

    /** Log used for informative messages. */
    private final Log log;

    private final ConrecLoader loader;
    private ConrecData data;
    private final ConrecWrapper conrec;
    private final GeometryFactory gf;
    private Polygon boundary;
    private final SpatialIndex rawContours;
    private Geometry rawIsolines;
    private Map<ZoomLevel, SpatialIndex> isolines;
    private Map<ZoomLevel, SpatialIndex> labels;
    private Map<ZoomLevel, SpatialIndex> isobands;
    private Map<ZoomLevel, SpatialIndex> extrema;
    private long segmentCounter;
    private boolean prepared;

    /**
     * Creates new contour generator instance.
     * 
     * The data are not loaded until a query method is called on this instance.
     * 
     * @param loader
     *            data loader instance
     * @param pm
     *            precision model to be used for geometry output of
     *            {@link #query(ContourQuery)} method
     * @param log
     *            log to write informative messages to
     */
    public Contours(ConrecLoader loader, PrecisionModel pm, Log log)
    {
        this.loader = loader;
        this.log = log;
        this.conrec = new ConrecWrapper(new Render());
        this.gf = new GeometryFactory(pm);
        this.rawContours = new STRtree();
        this.isolines = new HashMap<>();
        this.isobands = new HashMap<>();
        this.labels = new HashMap<>();
        this.extrema = new HashMap<>();
        this.segmentCounter = 0L;
        this.prepared = false;
        log.noteCtrl(L5, "Contours: instance created");
    }

    /**
     * Synchronized because every cache below is filled lazily on the first query for a zoom level
     * and the maps are plain HashMaps.
     */
    @Override
    public synchronized ContourResult query(ContourQuery q)
    {
        ContourResult result = new ContourResult();
        result.query = q;
        if (q.isolines)
        {
            result.isolines = getIsolines(q.zoom, q.sector);
        }
        if (q.isobands)
        {
            result.isobands = getIsobands(q.zoom, q.sector);
        }
        if (q.labels)
        {
            result.labels = getLabels(q.zoom, q.sector);
        }
        if (q.extrema)
        {
            result.extrema = getExtrema(q.zoom, q.sector);
        }
        return result;
    }

    /**
     * Performs all calculations that can be done in advance - the isoline
     * merging.
     */
    private void prepare()
    {
        log.noteCtrl(L4, "Contours: loading data");
        data = loader.load();
        boundary = getBoundary(data);
        log.noteCtrl(L4, "Contours: contour segment finding started");
        // Filling rawContours runs through Render.drawContour, which also counts segments for the
        // log line below.
        conrec.contour(data);
        log.noteCtrl(L4, "Contours: merging started, got %d unmerged segments", segmentCounter);
        final LineMerger lm = new LineMerger();
        ItemVisitor visitor = new ItemVisitor()
        {
            @Override
            public void visitItem(Object item)
            {
                lm.add((LineString)item);
            }
        };
        // All raw segments lie within the data boundary, so querying by its envelope passes every
        // segment to the merger.
        rawContours.query(this.boundary.getEnvelopeInternal(), visitor);
        rawIsolines = gf.buildGeometry(validate(lm, this.boundary));
        prepared = true;
    }

    /**
     * Prepares an index of all isolines to be used later on.
     * 
     * @param zoom
     *            zoom level to prepare isolines for
     */
    @SuppressWarnings("rawtypes")
    private void prepareIsolines(ZoomLevel zoom)
    {
        // Data loading and merging happen once per instance; later zoom levels reuse rawIsolines.
        if (!prepared)
        {
            prepare();
        }
        Geometry s;
        log.noteCtrl(L3, "Contours: simplification started (preserve topo? %b, tolerance %f)", zoom.preserveTopo,
                     zoom.tolerance);
        // A tolerance of zero or less uses the merged lines unchanged.
        if (zoom.tolerance <= 0.0)
        {
            // no need to simplify
            s=rawIsolines;
        }
        else
        {
            if (zoom.preserveTopo)
            {   // big job, topology preserving algorithm preserves topology
                // even for overlapping isolines and the like
                s=TopologyPreservingSimplifier.simplify(rawIsolines, zoom.tolerance);
            }
            else
            {   // moderate job depending on number of points present
                s=DouglasPeuckerSimplifier.simplify(rawIsolines, zoom.tolerance);
            }
        }
        log.noteCtrl(L3, "Contours: simplification finished, %d points simplified to %d", rawIsolines.getNumPoints(),
                     s.getNumPoints());

        // Simplification drops user data, so the indexer restores each line's level from the raw
        // segments.
        ContourIndexer indexer = new ContourIndexer(new STRtree());
        int num = s.getNumGeometries();
        for (int i = 0; i < num; i++)
        {
            Geometry g = s.getGeometryN(i);
            if (g instanceof LineString)
            {
                indexer.index((LineString)g);
            }
            else if (g instanceof MultiLineString)
            {
                MultiLineString mls = (MultiLineString)g;
                for (int j = 0; j < mls.getNumGeometries(); ++j)
                {
                    indexer.index((LineString)mls.getGeometryN(j));
                }
            }
            else
            {
                log.noteCtrl(L5, "Unexpected geometry type when simplifying: %s", g.getClass().getName());
            }
        }
        log.noteCtrl(L3, "Contours: simplification index built, contains %d records.", indexer.counter);
        isolines.put(zoom, indexer.index);
    }

    /**
     * Prepares isobands for further calculations.
     * 
     * @param zoom
     *            zoom level to prepare for
     */
    private void prepareIsobands(ZoomLevel zoom)
    {
        prepareIsolines(zoom);
        final List<LineString> toNode = new ArrayList<>();
        // The boundary ring is added so bands touching the data edge close into polygons.
        toNode.add(boundary.getExteriorRing());
        ItemVisitor visitor = new ItemVisitor()
        {
            @Override
            public void visitItem(Object item)
            {
                toNode.add((LineString)item);
            }
        };
        isolines.get(zoom).query(boundary.getEnvelopeInternal(), visitor);

        // Union nodes all lines at their intersections; the Polygonizer needs fully noded input to
        // build faces.
        Geometry noded = gf.buildGeometry(toNode).union();
        Polygonizer polygonizer = new Polygonizer();
        polygonizer.add(noded);
        Collection<Polygon> polygonized = polygonizer.getPolygons();

        SpatialIndex index = new STRtree();
        for (Polygon p : polygonized)
        {
            assignValue(p, zoom);
            index.insert(p.getEnvelopeInternal(), p);
        }
        isobands.put(zoom, index);
    }

    /**
     * Assigns a proper value (from isolines) to the isoband.
     * 
     * @param p
     *            a polygon of isobands
     * @param zoom
     *            zoom level for which assignment is done (index to isolines)
     */
    @SuppressWarnings("unchecked")
    private void assignValue(Polygon p, ZoomLevel zoom)
    {
        final PolygonEvaluator visitor = new PolygonEvaluator(new HashSet<Double>(2));
        final SpatialIndex index = isolines.get(zoom);
        RingVisitor ri = new RingVisitor()
        {
            @Override
            public void visit(LineString ring)
            {
                int numPoints = ring.getNumPoints();
                for (int i = 0; i < numPoints; i++)
                {
                    Coordinate c = ring.getCoordinateN(i);
                    visitor.setCoordinate(c);
                    index.query(new Envelope(c), visitor);
                }
            }
        };
        ri.visit(p.getExteriorRing());
        for (int numInteriorRing = p.getNumInteriorRing(), i = 0; i < numInteriorRing; ++i)
        {
            ri.visit(p.getInteriorRingN(i));
        }
        // Two distinct levels on the ring mean a band between isolines; its value is their
        // midpoint, e.g. levels 10 and 20 give 15.0.
        if (visitor.values.size() == 2)
        {
            Iterator<Double> iterator = visitor.values.iterator();
            Double val1 = iterator.next();
            Double val2 = iterator.next();
            p.setUserData((val1 + val2) / 2.0);
        }
        else if (visitor.values.size() == 1)
        {
            // With one level the band is enclosed by a single isoline, as at a local peak or pit;
            // user data becomes the interior point, not a number.
            p.setUserData(p.getInteriorPoint());
        }
        else
        {
            // TODO strategy for labelling
            Point in = p.getInteriorPoint();
            in.setUserData(visitor.values);
            p.setUserData(in);
        }
    }

    /**
     * Prepares the label data structure in advance.
     * 
     * @param zoom
     *            zoom level reference
     */
    @SuppressWarnings("unchecked")
    private void prepareLabels(final ZoomLevel zoom)
    {
        prepareIsolines(zoom);
        // Half a tile, e.g. tile size 256 gives 128, so labels land roughly no closer than that
        // along a line.
        final double tolerance = zoom.tileSize / 2.0; 
        final SpatialIndex index = new STRtree();
        ItemVisitor visitor = new ItemVisitor()
        {
            @Override
            public void visitItem(Object item)
            {
                LineString ls = ((LineString)item);
                 // simplification of original contour to avoid over-detailed
                 // labelling
                 Coordinate[]buffered = 
                         BufferInputLineSimplifier.simplify(ls.getCoordinates(), tolerance);
                 Geometry g = DouglasPeuckerSimplifier.simplify(gf.createLineString(buffered),
                                                                tolerance);
                 // TODO Could also use rotated rasters to get more
                 // possible positions.
                 Coordinate[]coords=g.getCoordinates();
                 if (coords.length>0)
                 {
                     // labelling all vertices
                     int len = coords.length;
                     // On a closed or nearly closed line the last vertex would duplicate the
                     // first, so it is not labelled.
                     if (coords.length > 1 && coords[0].distance(coords[(len - 1)]) <= tolerance)
                     {
                         len--;// don't label first & last point if distance below
                               // tolerance
                     }
                     for (int i=0; i<len; ++i)
                     {
                         Point pt=gf.createPoint(coords[i]);
                         pt.setUserData(ls.getUserData());
                         index.insert(pt.getEnvelopeInternal(), pt);
                     }
                 }
            }
        };
        isolines.get(zoom).query(boundary.getEnvelopeInternal(), visitor);
        labels.put(zoom, index);
    }

    /**
     * Prepares an index of extremes (local minimums and maximums) for later
     * access.
     * 
     * @param zoom
     *            zoom level to calculate extremes for
     */
    @SuppressWarnings("unchecked")
    private void prepareExtrema(ZoomLevel zoom)
    {
        // Extrema need isobands, which in turn prepare isolines for this zoom.
        if (!isobands.containsKey(zoom))
        {
            prepareIsobands(zoom);
        }
        final SpatialIndex index = new STRtree();
        ItemVisitor visitor = new ItemVisitor()
        {
            @Override
            public void visitItem(Object item)
            {
                Polygon p = (Polygon)item;
                // TODO better calculation of extremes: what about rings?
                if (p.getNumInteriorRing() == 0)
                {
                    final Point interiorPoint = p.getInteriorPoint();
                    interiorPoint.setUserData(p.getUserData());
                    index.insert(interiorPoint.getEnvelopeInternal(), interiorPoint);
                }
            }
        };
        isobands.get(zoom).query(boundary.getEnvelopeInternal(), visitor);
        this.extrema.put(zoom, index);
    }

    /**
     * Returns a filtered collection of isolines.
     * 
     * @param zoom
     *            requested zoom level (will be prepared, if not calculated yet)
     * @param sector
     *            an area to clip the result to
     * @return a collection of isolines
     */
    private Collection<LineString> getIsolines(ZoomLevel zoom, Envelope sector)
    {
        if (!isolines.containsKey(zoom))
        {
            prepareIsolines(zoom);
        }
        final Polygon clip = toPolygon(sector);
        ArrayList<LineString> intersectingIsolines = new ArrayList<>();
        ItemVisitor visitor = new LineCollector(clip, intersectingIsolines);
        // The index query returns candidates by envelope only; the collector clips each one to the
        // exact sector.
        isolines.get(zoom).query(sector, visitor);
        log.noteCtrl(L5, "Found %d isolines intersecting %s", intersectingIsolines.size(), clip);
        return intersectingIsolines;
    }

    /**
     * Returns a filtered collection of isobands.
     * 
     * @param zoom
     *            zoom level reference
     * @param sector
     *            bounding box to clip the result to
     * @return a collection of polygons
     */
    private Collection<Polygon> getIsobands(ZoomLevel zoom, Envelope sector)
    {
        if (!isobands.containsKey(zoom))
        {
            prepareIsobands(zoom);
        }
        Polygon clip = toPolygon(sector);
        ArrayList<Polygon> intersectingIsobands = new ArrayList<>();
        ItemVisitor visitor = new PolygonCollector(clip, intersectingIsobands);
        isobands.get(zoom).query(sector, visitor);
        log.noteCtrl(L5, "Found %d isobands intersecting %s", intersectingIsobands.size(), clip);
        return intersectingIsobands;
    }

    /**
     * Returns a collection of points that should be labelled with isoline
     * values.
     * 
     * @param zoom
     *            zoom level reference
     * @param sector
     *            bounding box to clip result to
     * @return suggestions for labelling positions
     */
    private Collection<Point> getLabels(ZoomLevel zoom, Envelope sector)
    {
        if (!labels.containsKey(zoom))
        {
            prepareLabels(zoom);
        }
        return labels.get(zoom).query(sector);
    }

    /**
     * Returns a collection of points, where isoband maxima and minima lie.
     * 
     * @param zoom
     *            zoom level reference
     * @param sector
     *            bounding box to clip the result to
     * @return suggestions for maxima/minima marking
     */
    private Collection<Point> getExtrema(ZoomLevel zoom, Envelope sector)
    {
        if (!extrema.containsKey(zoom))
        {
            prepareExtrema(zoom);
        }
        return extrema.get(zoom).query(sector);
    }

    /**
     * Validates the merged line strings, re-merging invalid ones as long as
     * their number keeps decreasing.
     * 
     * @param lm
     *            line merger to fetch lines to validates from
     * @param p
     *            boundary polygon the result lines will be noded to
     * @return the valid lines
     */
    @SuppressWarnings("unchecked")
    private Collection<LineString> validate(LineMerger lm, Polygon p)
    {
        Collection<LineString> merged=lm.getMergedLineStrings();
        ArrayList<LineString> valid = new ArrayList<>(merged.size());
        ArrayList<Geometry> invalid = new ArrayList<>();
        // Starts at the maximum so the first retry always runs when any line is invalid.
        int invalidCnt=Integer.MAX_VALUE;
        for (LineString ls : merged)
        {
            if (validLS(ls, p))
            {
                valid.add(ls);
            }
            else
            {
                invalid.add(ls.union());
            }
        }
        // Retrying stops once an iteration fails to reduce the invalid count, which guarantees
        // termination.
        while (!invalid.isEmpty() && invalid.size()<invalidCnt)
        {
            log.warningCtrl(L0, "Found %d invalid lines while merging, starting another iteration.",
                            invalid.size());
            LineMerger merger = new LineMerger();
            // Union re-nodes the leftover pieces so the merger can join them at shared points.
            merger.add(gf.buildGeometry(invalid).union());
            merged=merger.getMergedLineStrings();
            invalidCnt=invalid.size();
            invalid = new ArrayList<>();
            for (LineString ls : merged)
            {
                if (validLS(ls, p))
                {
                    valid.add(ls);
                }
                else
                {
                    invalid.add(ls.union());
                }
            }
        }
        // Lines still invalid after the loop are logged and left out of the result.
        if (!invalid.isEmpty())
        {
            for (Geometry g : invalid)
            {
                // TODO maybe some error handling mechanism would be
                // appropriate? Maybe we could simply ignore this if
                // the lines form isolines?
                log.warningCtrl(L0, "Skipping invalid %s", g);
            }
        }
        return valid;
    }

    /**
     * Validates a particular LineString within a boundary.
     * 
     * @param ls
     *            line string to verify
     * @param p
     *            boundary to refer to
     * @return true, if the line is closed or both its end segments touch the
     *         boundary, false otherwise
     */
    private boolean validLS(LineString ls, Polygon p)
    {
        // Assumes at least two points; a line is valid if closed, or if both end segments touch
        // the boundary ring.
        Coordinate first = ls.getCoordinateN(0);
        Coordinate last = ls.getCoordinateN(ls.getNumPoints() - 1);
        // closed line - no more checking is necessary
        if (first.equals(last))
        {
            return true;
        }
        else
        {
            Coordinate second = ls.getCoordinateN(1);
            Coordinate beforeLast = ls.getCoordinateN(ls.getNumPoints() - 2);
            if (ls(first, second).intersects(p.getExteriorRing()) &&
                    ls(beforeLast, last).intersects(p.getExteriorRing()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Builds a precise line string from a set of coordinates.
     * 
     * @param coords
     *            coordinates defining the result
     * @return a line string instance with all the provided coordinates within
     */
    private LineString ls(Coordinate... coords)
    {
        for (Coordinate c : coords)
        {
            // Coordinates are rounded in place, so the caller's coordinate objects change too.
            gf.getPrecisionModel().makePrecise(c);
        }
        return gf.createLineString(coords);
    }

    /**
     * Returns boundary polygon used for contouring.
     * 
     * @param data
     *            data to build the boundary box for
     * @return a closed polygon coinciding fully with the input data bounding
     *         box
     */
    private Polygon getBoundary(ConrecData data)
    {
        double[] gridX = data.getGridX();
        double[] gridY = data.getGridY();
        // Grid arrays must be non-empty; the first and last entries give the extent.
        final int w = gridX.length - 1;
        final int h = gridY.length - 1;
        return toPolygon(new Envelope(gridX[0], gridX[w], gridY[0], gridY[h]));
    }

    /**
     * Converts an envelope into an axis-aligned rectangle (without empty parts).
     * 
     * @param e
     *            envelope to convert
     * @return a polygon with all four sides of exactly same length as the
     *         corresponding envelope sides
     */
    private Polygon toPolygon(Envelope e)
    {
        // Ring must be closed, so the first corner repeats at the end.
        Coordinate[] coords = new Coordinate[]{new Coordinate(e.getMinX(), e.getMinY()),
                new Coordinate(e.getMaxX(), e.getMinY()),
                new Coordinate(e.getMaxX(), e.getMaxY()),
                new Coordinate(e.getMinX(), e.getMaxY()),
                new Coordinate(e.getMinX(), e.getMinY())};
        for (Coordinate c : coords)
        {
            gf.getPrecisionModel().makePrecise(c);
        }
        return gf.createPolygon(coords);
    }

    /**
     * A dummy renderer that creates line segments instead of a picture.
     */
    private class Render implements ConrecRender
    {
        @Override
        public void drawContour(double x1, double y1, double x2, double y2, double level)
        {
            // store the segment in the raw contour index
            Coordinate c1 = new Coordinate(x1, y1);
            Coordinate c2 = new Coordinate(x2, y2);
            // Rounding both ends makes segments sharing an end point match exactly, which the
            // merger and the coordinate lookups rely on.
            gf.getPrecisionModel().makePrecise(c1);
            gf.getPrecisionModel().makePrecise(c2);
            LineString ls = gf.createLineString(new Coordinate[]{c1, c2});
            ls.setUserData(level);
            rawContours.insert(ls.getEnvelopeInternal(), ls);
            ++segmentCounter;
        }
    }
}
