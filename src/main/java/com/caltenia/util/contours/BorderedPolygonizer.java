/*
 * Collects contour segments through drawContour, then turns them, together with fixed border
 * lines, into polygons using JTS. Each drawContour call adds one two-point line to an internal
 * list. polygonize or polygonizeSimpl then combines those segments with the borders, nodes the
 * result by unioning it with a point, and feeds it to the Polygonizer. The getters only delegate
 * to that Polygonizer, so one of the two polygonize methods has to run first for them to reflect
 * the segments.
 */
package com.caltenia.util.contours;

import com.caltenia.log.Log;
import com.caltenia.log.Log.Ctrl;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.linemerge.LineMerger;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Построение изобарных полигонов.
 * 
 * Сегменты изолиний вместе с граничными линиями сшиваются и передаются в {@link Polygonizer}.
 */
@Deprecated
public class BorderedPolygonizer implements ConrecRender {
	
	private static final Log LOG = new Log("BorderedPolygonizer");

	/**
	 * A set copy of the constructor argument; borders are added after the contour segments so that
	 * areas running into the edge can still form rings.
	 */
	private final Set<LineString> borders;
	private final GeometryFactory gf;
	private final Polygonizer polygonizer;

	/**
	 * Grows with each drawContour call; polygonize also appends the borders to this same list, so
	 * they stay in it afterwards.
	 */
	private List<LineString> segments;

	public BorderedPolygonizer(Collection<LineString> borders) {
		this.borders = new HashSet<LineString>(borders);
		gf = new GeometryFactory();
		polygonizer = new Polygonizer();
		segments = new ArrayList<LineString>();
	}

	@Override
	public void drawContour(double x1, double y1, double x2, double y2, double level) {
		// The level is only logged; segments carry no level, so all levels end up mixed in one set
		// of lines.
		LineString segment = toLineString(new Coordinate(x1, y1), new Coordinate(x2, y2));
		segments.add(segment);
		LOG.noteCtrl(Ctrl.L5, "Processing contour segment %s at level %f", segment, level);
	}

	public Collection<?> getCutEdges() {
		return polygonizer.getCutEdges();
	}

	public Collection<?> getDangles() {
		return polygonizer.getDangles();
	}

	public Collection<?> getInvalidRingLines() {
		return polygonizer.getInvalidRingLines();
	}

	public Collection<?> getPolygons() {
		return polygonizer.getPolygons();
	}

	public Collection<LineString> getBorders() {
		return borders;
	}

	public void polygonize() {
		LOG.noteCtrl(Ctrl.L0, "polygonize() %d segments and %d borders", segments.size(), borders.size());

		for (LineString border : borders) {
			segments.add(border);
		}

		// Unioning the lines with a point taken from their own coordinates nodes them: JTS union
		// splits lines where they cross or touch and merges repeated pieces, which the Polygonizer
		// needs to find rings, while the point adds no new vertex.
		Geometry mls = gf.buildGeometry(segments);
		Point p = gf.createPoint(mls.getCoordinate());
		Geometry noded = mls.union(p);

		LOG.noteCtrl(Ctrl.L0, "polygonize() noding finished");

		polygonizer.add(noded);
	}

	public void polygonizeSimpl(boolean preserveTopo, double tolerance) {
		LOG.noteCtrl(Ctrl.L0, "polygonizeSimpl() %d segments and %d borders", segments.size(), borders.size());

		Geometry mls = gf.buildGeometry(segments);
		Point p = gf.createPoint(mls.getCoordinate());

		// The first union nodes the raw two-point segments; LineMerger then joins pieces that meet
		// end to end into longer lines, so simplification works on whole contour runs rather than
		// single segments.
		LineMerger lm = new LineMerger();
		lm.add(mls.union(p));

		@SuppressWarnings("unchecked")
		Collection<Geometry> merged = lm.getMergedLineStrings();
		final int contourCount = merged.size();

		LOG.noteCtrl(Ctrl.L0, "polygonizeSimpl() noded, %d contours", contourCount);

		List<Geometry> simplified = new ArrayList<Geometry>(contourCount + borders.size());
		for (Geometry geometryN : merged) {
			Geometry simplify;

			// The topology-preserving variant keeps lines from crossing each other; the
			// Douglas-Peucker variant only drops vertices within the tolerance and can introduce
			// crossings.
			if (preserveTopo) {
				simplify = TopologyPreservingSimplifier.simplify(geometryN, tolerance);
			}
			else {
				simplify = DouglasPeuckerSimplifier.simplify(geometryN, tolerance);
			}

			LOG.noteCtrl(
			   Ctrl.L0,
			   "polygonizeSimpl() simplification finished, %s, before %d, after %d",
			   simplify.getClass().getName(),
			   geometryN.getNumPoints(),
			   simplify.getNumPoints());
			// A simplified result can be empty, and such results are skipped.
			if (!simplify.isEmpty()) {
				simplified.add(simplify);
			}
		}

		LOG.noteCtrl(Ctrl.L0, "polygonizeSimpl() simplification finished, %d contours", simplified.size());

		// Borders are added after simplification, so they keep all their vertices.
		for (LineString border : borders) {
			simplified.add(border);
		}

		// Simplification moves vertices, so the lines are noded again before polygonizing.
		mls = gf.buildGeometry(simplified);
		p = gf.createPoint(mls.getCoordinate());
		Geometry noded = mls.union(p);

		LOG.noteCtrl(Ctrl.L0, "polygonizeSimpl() noding finished, %d points", noded.getNumPoints());

		polygonizer.add(noded);
	}

	protected LineString toLineString(final Coordinate p1, final Coordinate p2) {
		return gf.createLineString(new Coordinate[] { p1, p2 });
	}
}
