/*
 * Checks contour tracing on made-up grids. hill() samples a round bump on a 21 x 21 integer grid,
 * grid() wraps any value matrix and level list as ConrecData, and segments() runs ConrecWrapper
 * and keeps the segments of a single level. The first tests feed those segments to
 * ConrecWrapper.mergeSegments and check ring closure and segment counts. The later tests run the
 * full Contours and SimpleMergedContours queries on the hill, then send one result through its XML
 * config with X2O and back.
 */
package com.caltenia.util.contours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ContoursTest {

	/** A round hill of height 10 at (10, 10) on a 21 x 21 grid of step 1. */
	static ConrecData hill() {
		// An odd size with the peak at index 10 puts the top in the exact centre, so every contour
		// is a circle about (10, 10).
		final int n = 21;
		final double[][] values = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				// Value = 10 * exp(-r^2 / 20): 10 at the centre and about 0.067 at r = 10, the
				// middle of each edge. Level 2.5 is reached at r = sqrt(20 ln 4), about 5.27, well
				// inside the grid, so its line closes.
				values[i][j] = 10 * Math.exp(-((i - 10) * (i - 10) + (j - 10) * (j - 10)) / 20.0);
			}
		}
		// Level 12.5 lies above the peak of 10, so only three of the four levels can ever give
		// lines.
		return grid(values, 2.5, 5.0, 7.5, 12.5);
	}

	/** The values on a square grid 0, 1, 2 ..., with the levels given. */
	static ConrecData grid(final double[][] values, final double... levels) {
		// Coordinates equal indices, and one array serves for both x and y, so the matrix is taken
		// to be square with as many columns as rows.
		final double[] grid = new double[values.length];
		for (int i = 0; i < grid.length; i++) {
			grid[i] = i;
		}
		return new ConrecData() {
			public double[][] getValues() { return values; }
			public double[] getGridX() { return grid; }
			public double[] getGridY() { return grid; }
			public double[] getContours() { return levels; }
		};
	}

	/** The segments that CONREC draws for the level. */
	static List<ContourSegment> segments(ConrecData data, final double level) {
		final List<ContourSegment> segments = new ArrayList<ContourSegment>();
		// The render callback receives segments of every level; exact equality keeps only those
		// whose z equals the requested level bit for bit.
		new ConrecWrapper(new ConrecRender() {
			public void drawContour(double x1, double y1, double x2, double y2, double z) {
				if (z == level)
					segments.add(new ContourSegment(x1, y1, x2, y2, z));
			}
		}).contour(data);
		return segments;
	}

	@Test
	public void conrecSegmentsMeetExactlyIntoClosedRings() {
		List<ContourSegment> segments = segments(hill(), 5.0);
		assertFalse(segments.isEmpty());
		List<List<Point2D.Double>> lines = ConrecWrapper.mergeSegments(segments);
		// One list means every segment chained into a single line, with no gap where two cells
		// meet.
		assertEquals(1, lines.size());
		List<Point2D.Double> ring = lines.get(0);
		assertEquals(ring.get(0), ring.get(ring.size() - 1));
		// n segments joined end to end give n + 1 points with the start repeated, so no segment
		// was dropped or used twice.
		assertEquals(segments.size() + 1, ring.size());
		// Radius sqrt(20 ln 2) is about 3.72; the 0.15 tolerance allows for linear interpolation
		// along cell edges.
		for (Point2D.Double p : ring) {
			// on the level 5 circle: r^2 = 20 ln 2
			assertEquals(Math.sqrt(20 * Math.log(2)), p.distance(10, 10), 0.15);
		}
	}

	@Test
	public void levelOnGridLinesIsDrawnOnce() {
		// z = x on a 5 x 5 grid: level 2 runs along the grid line x = 2; z = x + y: level 4 along a diagonal
		for (int diagonal : new int[] { 0, 1 }) {
			double[][] values = new double[5][5];
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					values[i][j] = i + diagonal * j;
				}
			}
			double level = 2.0 + 2 * diagonal;
			List<ContourSegment> segments = segments(grid(values, level), level);
			// The level passes exactly through grid points; the expected counts, 4 along the
			// straight line and 8 on the diagonal, show that neighbouring cells do not each emit
			// the same piece.
			assertEquals(diagonal == 0 ? 4 : 8, segments.size());
			assertEquals(1, ConrecWrapper.mergeSegments(segments).size());
		}
	}

	@Test
	public void maxExtentLabelerCutsIntoEqualParts() {
		GeometryFactory gf = new GeometryFactory();
		List<Label> labels = new ArrayList<Label>();
		MaxExtentLabeler labeler = new MaxExtentLabeler(new Envelope(0, 10, 0, 10), gf);
		// The line is about 35.01 units long against a 10 x 10 envelope, and four labels are
		// expected.
		LineString line = gf.createLineString(new com.vividsolutions.jts.geom.Coordinate[] {
				new com.vividsolutions.jts.geom.Coordinate(0, 0), new com.vividsolutions.jts.geom.Coordinate(35, 1) });
		// The level travels as user data, the same way contour results carry it in
		// contoursOfAHill.
		line.setUserData(5.0);
		labeler.label(line, labels::add);
		assertEquals(4, labels.size());
	}

	@Test
	public void mergeSegmentsJoinsTouchingSegments() {
		// The list is out of order, so merging must join segments by matching endpoints, not by
		// position; the segment at (5,5) touches nothing and stays alone.
		List<ContourSegment> segments = Arrays.asList(
				new ContourSegment(1, 0, 2, 0, 1),
				new ContourSegment(0, 0, 1, 0, 1),
				new ContourSegment(5, 5, 6, 6, 1),
				new ContourSegment(2, 0, 2, 1, 1));
		List<List<Point2D.Double>> lines = ConrecWrapper.mergeSegments(segments);
		assertEquals(2, lines.size());
		Set<Integer> sizes = new HashSet<Integer>();
		for (List<Point2D.Double> line : lines) {
			sizes.add(line.size());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 4)), sizes);   // (0,0)-(1,0)-(2,0)-(2,1) and (5,5)-(6,6)
		// Null input gives an empty list, not an exception.
		assertTrue(ConrecWrapper.mergeSegments(null).isEmpty());
	}

	@Test
	public void contoursOfAHill() {
		// PrecisionModel(1e6) is a fixed model with scale 1e6, so coordinates are rounded to a
		// grid of 1e-6.
		Contours contours = new Contours(new ConrecLoader.Basic(hill()), new PrecisionModel(1e6), new Log("contours"));
		Envelope sector = new Envelope(0, 20, 0, 20);
		ContourResult result = contours.query(new ContourQuery(ZoomLevel.ZOOM5, sector, true, true, true, true));

		assertEquals(3, result.isolines.size());
		Set<Object> levels = new HashSet<Object>();
		for (LineString line : result.isolines) {
			assertTrue(line.isClosed());
			levels.add(line.getUserData());
			assertTrue(sector.contains(line.getEnvelopeInternal()));
		}
		assertEquals(new HashSet<Object>(Arrays.asList(2.5, 5.0, 7.5)), levels);

		Set<Object> bands = new HashSet<Object>();
		for (Polygon band : result.isobands) {
			// Bands whose user data is a Double are kept by value; all others collapse into one
			// placeholder entry.
			bands.add(band.getUserData() instanceof Double ? band.getUserData() : "top or edge");
		}
		// 3.75 = (2.5 + 5) / 2 and 6.25 = (5 + 7.5) / 2: a band between two levels is expected to
		// carry their midpoint.
		assertTrue(bands.toString(), bands.containsAll(Arrays.asList(3.75, 6.25)));

		assertFalse(result.labels.isEmpty());
		for (Point label : result.labels) {
			assertTrue(sector.contains(label.getCoordinate()));
		}
		boolean top = false;
		for (Point extremum : result.extrema) {
			// At least one extremum must lie within 2 units of the peak.
			top |= extremum.distance(new GeometryFactory().createPoint(new com.vividsolutions.jts.geom.Coordinate(10, 10))) < 2;
		}
		assertTrue(result.extrema.toString(), top);

		// The query on a quarter of the sector must return only isolines inside that quarter.
		ContourResult part = contours.query(new ContourQuery(ZoomLevel.ZOOM5, new Envelope(0, 10, 0, 10), true, false, false, false));
		for (LineString line : part.isolines) {
			assertTrue(new Envelope(0, 10, 0, 10).contains(line.getEnvelopeInternal()));
		}
	}

	@Test
	public void simpleMergedContours() {
		GeometryFactory gf = new GeometryFactory(new PrecisionModel(1e6));
		ContourResult result = new SimpleMergedContours(new ConrecLoader.Basic(hill()), gf)
				.query(new ContourQuery(ZoomLevel.ZOOM5, new Envelope(0, 20, 0, 20), true, false, true, false));
		assertEquals(3, result.isolines.size());
		for (LineString line : result.isolines) {
			assertTrue(line.isClosed());
		}
		assertFalse(result.labels.isEmpty());
	}

	@Test
	public void resultRoundTripsThroughItsConfig() throws Exception {
		Contours contours = new Contours(new ConrecLoader.Basic(hill()), new PrecisionModel(1e3), new Log("contours"));
		ContourResult result = contours.query(new ContourQuery(ZoomLevel.ZOOM3, new Envelope(0, 20, 0, 20), true, true, true, true));
		ContourResult.ResultConfig config = (ContourResult.ResultConfig) X2O.mapFromXML(X2O.mapToDocument(result.getConfig()));
		ContourResult back = ContourResult.resultFromConfig(config);
		// This assertSame is the private helper below, not JUnit's reference check.
		assertSame(result.isolines, back.isolines);
		assertSame(result.isobands, back.isobands);
		assertSame(result.labels, back.labels);
		assertSame(result.extrema, back.extrema);
	}

	/**
	 * Compares two collections pair by pair in iteration order, so order must also survive the
	 * round trip. Geometries must match within 1e-9, and only Double user data is compared; any
	 * other user data counts as null.
	 */
	private static void assertSame(java.util.Collection<? extends Geometry> a, java.util.Collection<? extends Geometry> b) {
		assertEquals(a.size(), b.size());
		java.util.Iterator<? extends Geometry> ib = b.iterator();
		for (Geometry g : a) {
			Geometry h = ib.next();
			assertTrue(g + " / " + h, g.equalsExact(h, 1e-9));
			assertEquals(g.getUserData() instanceof Double ? g.getUserData() : null, h.getUserData() instanceof Double ? h.getUserData() : null);
		}
	}
}
