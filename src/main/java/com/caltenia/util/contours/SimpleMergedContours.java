/*
 * Turns gridded data into labelled isolines. The data is loaded and contoured through
 * ConrecWrapper into two-point line strings grouped by level. Each level's pieces are then merged
 * with JTS LineMerger into longer lines. Every merged line carries its level as user data and is
 * passed to a MaxExtentLabeler, and the label positions are collected with the lines in one
 * ContourResult. The labeler is rebuilt for each query from the loaded grid's extent.
 */
package com.caltenia.util.contours;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.operation.linemerge.LineMerger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ContourProvider which constructs isolines and labels in single-threaded fashion
 * with help of JTS functionality
 */
public class SimpleMergedContours implements ContourProvider {
	private final ConrecLoader loader;
	private final GeometryFactory gf;

	/**
	 * Replaced at the start of every query and read by addLevelToResult during it.
	 */
	private MaxExtentLabeler labeler;

	private static final int EXTENT_WIDTH_FRACTION = 4;
	private static final int EXTENT_HEIGHT_FRACTION = 3;

	public SimpleMergedContours(ConrecLoader loader, GeometryFactory gf) {
		this.loader = loader;
		this.gf = gf;
	}

	@Override
	public ContourResult query(ContourQuery q) {
		ConrecData data = loader.load();

		this.labeler = createLabeler(data);

		MapRender render = new MapRender(gf);
		ConrecWrapper cw = new ConrecWrapper(render);

		cw.contour(data);

		final ContourResult result = new ContourResult();
		result.isolines = new ArrayList<LineString>();
		result.labels = new ArrayList<>();

		// Levels come from a HashMap, so their order in the result is unspecified.
		for (Map.Entry<Double, List<LineString>> e : render.contours.entrySet()) {
			addLevelToResult(result, e.getKey(), e.getValue());
		}

		return result;
	}

	private void addLevelToResult(final ContourResult result,
			Double level,
			List<LineString> segments) {
		// create a geometry collection from conrec render output
		LineString[] collected = segments.toArray(new LineString[segments.size()]);
		MultiLineString mls = new MultiLineString(collected, gf);

		// combine contour lines into less pieces
		LineMerger lm = new LineMerger();
		lm.add(mls);
		@SuppressWarnings("unchecked")
		Collection<Object> merged = lm.getMergedLineStrings();

		Labelable labelable = new Labelable() {
			@Override
			public void addLabel(Label label) {
				result.labels.add(label.position());
			}

		};
		// remember contour level, add label
		for (Object o : merged) {
			LineString ls = (LineString) o;
			// The level is kept as user data because the result's isoline list holds no level
			// otherwise.
			ls.setUserData(level);
			result.isolines.add(ls);
			labeler.label(ls, labelable);
		}
	}

	private MaxExtentLabeler createLabeler(ConrecData data) {
		double[] gridX = data.getGridX();
		double[] gridY = data.getGridY();
		// Example: gridX from 0 to 100 and gridY from 0 to 90 give w = 25 and h = 30, a quarter of
		// the grid width and a third of its height; both grids must be non-empty.
		double w = (gridX[gridX.length - 1] - gridX[0])/(double)EXTENT_WIDTH_FRACTION;
		double h = (gridY[gridY.length - 1] - gridY[0])/(double)EXTENT_HEIGHT_FRACTION;
		return new MaxExtentLabeler(new Envelope(0, w, 0, h), gf);
	}

	protected static class MapRender implements ConrecRender {
		final GeometryFactory gf;
		final Map<Double, List<LineString>> contours;

		public MapRender(GeometryFactory gf) {
			this.gf = gf;
			this.contours = new HashMap<Double, List<LineString>>();
		}

		public void drawContour(double x1, double y1, double x2, double y2, double l) {
			// Each level gets its own list the first time a segment at that level arrives.
			if (!contours.containsKey(l))
				contours.put(l, new ArrayList<LineString>());

			contours.get(l).add(contour(x1, y1, x2, y2, l));
		}

		protected LineString contour(double x1, double y1,
				double x2, double y2,
				double l) {
			Coordinate p1 = new Coordinate(x1, y1);
			Coordinate p2 = new Coordinate(x2, y2);
			// Snapping both ends to the factory's precision model makes endpoints shared by
			// neighbouring segments equal, which LineMerger needs to join them.
			gf.getPrecisionModel().makePrecise(p1);
			gf.getPrecisionModel().makePrecise(p2);
			LineString ls = gf.createLineString(new Coordinate[] { p1, p2 });
			return ls;
		}
	}
}
