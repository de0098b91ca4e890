/*
 * Drives contour tracing over a grid and stitches the resulting segments into point lists. contour
 * reads values, axis coordinates and levels from a ConrecData and passes them to a Conrec instance
 * that was built with the render given to the constructor. The static helpers take ContourSegment
 * lists. mergeSegments walks segments end to end into open or closed lines, while
 * mergeSegmentsToComponents groups endpoints into connected components of a segment graph. Both
 * helpers build new lists on each call and share only the logger.
 */
package com.caltenia.util.contours;

import com.caltenia.log.Log;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConrecWrapper {

	/**
	 * Orders points by x, then y, ignoring the segment, so all segment ends at one coordinate sit
	 * next to each other in the sorted array and a binary search lands among them.
	 */
	private static class ContourPointComparator implements Comparator<ContourPoint>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(ContourPoint o1, ContourPoint o2) {
			int comp_x = Double.compare(o1.x, o2.x);
			if (comp_x == 0) {
				return Double.compare(o1.y, o2.y);
			}
			else {
				return comp_x;
			}
		}

	}

	/**
	 * With a zero tolerance, endpoints join only when their coordinates are exactly equal, and the
	 * neighbour scans stop at the first unused point with a different x.
	 */
	private static final double EPS = 0.0;

	private static final Log log = new Log("GribContourTest");

	private final Conrec conrec;

	public ConrecWrapper(ConrecRender render) {
		conrec = new Conrec(render);
	}

	public void contour(ConrecData data) {
		double[][] d = data.getValues();

		double[] x = data.getGridX();
		double[] y = data.getGridY();

		double[] z = data.getContours();
		// Index bounds run from 0 to the last index of each axis, so the whole grid is passed
		// along with every level in z.
		conrec.contour(d, 0, x.length - 1, 0, y.length - 1, x, y, z.length, z);
	}

	public static List<List<Point2D.Double>> mergeSegments(List<ContourSegment> segments_) {
		return mergeSegmentsToLines(segments_);
	}

	/**
	 * Сшивает сегменты изолиний в линии (замкнутые или открытые).
	 * 
	 * Концы сегментов сортируются по X, затем по Y. От текущего конца линии с помощью binary search
	 * ищется ещё не использованная точка, совпадающая с ним в пределах EPS; поиск в каждую сторону
	 * прерывается, как только расстояние по X превышает EPS. Найденный сегмент продолжает линию через
	 * свой другой конец. Если продолжения нет, линия разворачивается и наращивается от начальной точки,
	 * а затем, если её концы совпадают, замыкается.
	 */
	private static List<List<Point2D.Double>> mergeSegmentsToLines(List<ContourSegment> segments_) {
		log.note("l(5)", "mergeSegments entered.");

		List<List<Point2D.Double>> polys = new ArrayList<List<Point2D.Double>>();
		List<Point2D.Double> poly = new ArrayList<Point2D.Double>();

		if (segments_ == null) {
			return polys;
		}

		log.note("l(5)", "Segments: %s", segments_.toString());

		// Copying into a set drops repeated segments by ContourSegment equality and lets the walk
		// consume segments by removing them.
		HashSet<ContourSegment> segments = new HashSet<ContourSegment>(segments_);
		segments.remove(null);

		// Each segment contributes exactly two entries, its start and its end, each tagged with
		// that segment.
		ContourPoint points[] = new ContourPoint[segments.size() * 2];

		int i = 0;
		for (ContourSegment cs : segments) {
			if (cs == null) {
				continue;
			}

			points[i++] = new ContourPoint(cs.startX, cs.startY, cs);
			points[i++] = new ContourPoint(cs.endX, cs.endY, cs);
		}

		Arrays.sort(points, new ContourPointComparator());

		log.note("l(5)", "Points sorted: ");
		for (int m = 0; m < points.length; m++) {
			log.note("l(5)", "%s", points[m]);
		}

		// Holds segment ends already placed in a line; since ContourPoint equality includes the
		// segment, the ends of two segments that share a coordinate stay distinct here.
		HashSet<ContourPoint> done = new HashSet<ContourPoint>(points.length);

		ContourSegment cs;
		ContourPoint cpStart;
		ContourPoint cp;

		Iterator<ContourSegment> iter = segments.iterator();
		if (iter.hasNext()) {
			cs = iter.next();
		}
		else {
			log.note("l(5)", "Finish");
			return polys;
		}
		if (cs == null) {
			return polys;
		}

		// The seed is removed so that it is not picked again as a later seed.
		segments.remove(cs);

		cpStart = new ContourPoint(cs.startX, cs.startY, cs);
		poly.add(new Point2D.Double(cpStart.x, cpStart.y));
		done.add(cpStart);
		log.note("l(5)", "done adding %s", cpStart);

		cp = new ContourPoint(cs.endX, cs.endY, cs);

		// Each pass appends cp, then looks for an unused end of another segment at the same
		// coordinate. cp is never set to null inside the body, so the loop ends through the break
		// once no segment is left to seed.
		while (cp != null) {
			log.note("l(5)", "Searching for point: %s", cp);

			poly.add(new Point2D.Double(cp.x, cp.y));
			done.add(cp);
			log.note("l(5)", "done adding %s", cp);

			// The search uses the coordinate-only comparator, so it returns some index among the
			// entries at cp's position.
			int start = Arrays.binarySearch(points, cp, new ContourPointComparator());
			i = start;
			double distX = 0;
			int j = -1;
			// Scans downward from that index, skipping used ends; with EPS zero the scan stops
			// once it meets an unused point with a different x.
			while (i >= 0 && distX <= EPS) {
				log.note("l(5)", "checking smaller %s", points[i]);
				log.note("l(5)", "done contains %s: %s", points[i], done.contains(points[i]));
				if (done.contains(points[i])) {
					i--;
					continue;
				}
				double dx = points[i].x - cp.x;
				double dy = points[i].y - cp.y;
				double dist = Math.sqrt(dx * dx + dy * dy);
				distX = Math.abs(dx);
				log.note("l(5)", "dist %f", dist);
				if (dist <= EPS) {
					j = i;
					break;
				}
				else {
					i--;
				}
			}
			// The scan is repeated upward from the same start index only if nothing matched below.
			if (j < 0) {
				i = start++;
				distX = 0;
				while (i < points.length && distX <= EPS) {
					log.note("l(5)", "checking bigger %s", points[i]);
					log.note("l(5)", "done contains %s: %s", points[i], done.contains(points[i]));
					if (done.contains(points[i])) {
						i++;
						continue;
					}
					double dx = points[i].x - cp.x;
					double dy = points[i].y - cp.y;
					double dist = Math.sqrt(dx * dx + dy * dy);
					distX = Math.abs(dx);
					log.note("l(5)", "dist %f", dist);
					if (dist <= EPS) {
						j = i;
						break;
					}
					else {
						i++;
					}
				}
			}
			// A match continues the line through the other end of the matched segment; if that end
			// is already used, the segment would lead back into this line, so it counts as no
			// match.
			if (j >= 0) {
				log.note("l(5)", "Found %s", points[j]);
				cp = points[j].getOtherEnd();
				log.note("l(5)", "done contains %s: %s", cp, done.contains(cp));
				if (done.contains(cp))
					j = -1;
			}
			// The first miss means one direction is exhausted: the line is reversed and the walk
			// resumes from the seed's start point, so segments lying before the seed get appended
			// on the other side. The second miss finishes the line.
			if (j < 0) {
				log.note("l(5)", "Not found");
				// Example: with segments A (0,0)-(1,0) and B (1,0)-(1,1) and A as seed, the line
				// grows to [(0,0),(1,0),(1,1)]. The miss at (1,1) turns it into [(1,1),(1,0)] with
				// cp at (0,0), and the next pass appends (0,0). It then finds only A's own used
				// end there, so the line is stored as open.
				if (cpStart != null) {
					Collections.reverse(poly);
					// the starting point, now last, is added again as cp
					poly.remove(poly.size() - 1);
					cp = new ContourPoint(cpStart.x, cpStart.y, cpStart.cs);
					cpStart = null;
				}
				else {
					Point2D.Double cp1 = poly.get(0);
					Point2D.Double cp2 = poly.get(poly.size() - 1);
					// Ends that match exactly mean that the walk came back to its first point: the
					// ring is closed.
					if (cp1.distance(cp2) <= EPS) {
						log.note("l(5)", "Closed %s", poly);
					}
					else {
						log.note("l(5)", "Opened %s", poly);
					}
					// Lines are stored whether open or closed; the log message is the only
					// difference between the two cases.
					polys.add(poly);

					// The next seed is any segment not yet removed; segments the walk reaches are
					// removed in the else branch below.
					iter = segments.iterator();
					if (iter.hasNext()) {
						cs = iter.next();
					}
					else {
						log.note("l(5)", "Finish");
						break;
					}
					segments.remove(cs);
					poly = new ArrayList<Point2D.Double>();
					cpStart = new ContourPoint(cs.startX, cs.startY, cs);
					poly.add(new Point2D.Double(cpStart.x, cpStart.y));
					done.add(cpStart);
					log.note("l(5)", "done adding %s", cpStart);
					cp = new ContourPoint(cs.endX, cs.endY, cs);
				}
			}
			else {
				// Removing the matched segment keeps it from being chosen as a later seed.
				segments.remove(cp.cs);
			}
		}

		log.note("l(5)", "Polys:");
		log.note("l(5)", "%s", polys);

		return polys;
	}

	/**
	 * Возвращает список групп (связанных компонент) вершин полигонов изолиний.
	 * Каждая (возможная) группа формируется в циклы, которые можно использовать для построения изобар.
	 * Формируем граф, вершинами которого служат точки кривых изолиний, ребрами — отрезки кривых изолиний.
	 * Дальше ищем связные компоненты данного графа.
	 * 
	 */
	@SuppressWarnings("unused")
	public static List<List<Point2D.Double>> mergeSegmentsToComponents(List<ContourSegment> segments_) {
		log.note("l(5)", "mergeSegments entered.");

		List<List<Point2D.Double>> polys = new ArrayList<List<Point2D.Double>>();

		if (segments_ == null) {
			return polys;
		}

		log.note("l(5)", "Segments: %s", segments_.toString());

		// Maps each distinct endpoint to the set of endpoints it shares a segment with. Both
		// directions are added, so the graph is undirected, and Point2D equality on exact
		// coordinates merges only identical endpoints.
		Map<Point2D.Double, Set<Point2D.Double>> graph = new HashMap<Point2D.Double, Set<Point2D.Double>>();
		Set<Point2D.Double> vertices = new HashSet<Point2D.Double>();

		Point2D.Double start;
		Point2D.Double end;

		boolean first = true;

		for (ContourSegment cs : segments_) {
			if (cs == null) {
				continue;
			}
			if (first) {
				log.note("l(0)", "Level: %f", cs.contourLevel);
				first = false;
			}
			start = new Point2D.Double(cs.startX, cs.startY);
			end = new Point2D.Double(cs.endX, cs.endY);
			addToGraph(graph, start, end);
			addToGraph(graph, end, start);
			vertices.add(start);
			vertices.add(end);
		}

		Iterator<Set<Point2D.Double>> graphIter;
		Iterator<Point2D.Double> vertIter, neighIter;

		Collection<Set<Point2D.Double>> graphValues = graph.values();
		graphIter = graphValues.iterator();
		// A vertex with more than two neighbours cannot lie on one simple line, so such vertices
		// are only logged; the grouping below still includes them.
		while (graphIter.hasNext()) {
			Set<Point2D.Double> susedia = graphIter.next();
			if (susedia == null || susedia.size() <= 2) {
				continue;
			}
			log.note("l(0)", "Bad vertex degree %d:", susedia.size());
		}

		List<Point2D.Double> stack = new ArrayList<Point2D.Double>();
		Point2D.Double vert, vert2;
		Point2D.Double top;

		log.note("l(5)", "Searching for components: ");

		Set<Point2D.Double> neigh;

		// Depth-first search with an explicit stack: each round starts from any remaining vertex
		// and removes vertices from the set as they are first reached. Vertices go into poly in
		// discovery order, so a component is listed, not necessarily in ring order. Segments
		// (0,0)-(1,0) and (5,5)-(6,5) give two lists of two points each.
		while (vertices.size() > 0) {
			vertIter = vertices.iterator();
			List<Point2D.Double> poly = new ArrayList<Point2D.Double>();
			if (vertIter.hasNext()) {
				vert = vertIter.next();
				stack.add(vert);
				vertices.remove(vert);
				poly.add(vert);
				log.note("l(5)", "Searching for components from vertex %s: ", vert.toString());
			}
			while (stack.size() > 0) {
				top = stack.get(stack.size() - 1);
				log.note("l(5)", "From stack %s: ", top.toString());
				stack.remove(stack.size() - 1);
				neigh = graph.get(top);
				// Every vertex on the stack came from a segment, so graph has an entry for it and
				// neigh is non-null.
				neighIter = neigh.iterator();
				while (neighIter.hasNext()) {
					vert2 = neighIter.next();
					if (vertices.contains(vert2)) {
						vertices.remove(vert2);
						poly.add(vert2);
						stack.add(vert2);
						log.note("l(5)", "To stack %s: ", vert2.toString());
					}
				}
			}
			if (poly.size() > 0)
				polys.add(poly);
		}

		log.note("l(5)", "Finish");
		log.note("l(5)", "Polys:");
		log.note("l(5)", "%s", polys);

		return polys;
	}

	/**
	 * Creates the neighbour set the first time a vertex is seen; repeated edges collapse in the
	 * set.
	 */
	private static void addToGraph(Map<Point2D.Double, Set<Point2D.Double>> graph,
			Point2D.Double start, Point2D.Double end) {
		Set<Point2D.Double> neigh = graph.get(start);
		if (neigh == null) {
			Set<Point2D.Double> neighNew = new HashSet<Point2D.Double>(1);
			neighNew.add(end);
			graph.put(start, neighNew);
		}
		else {
			neigh.add(end);
		}
	}

	/**
	 * A segment end tagged with its segment; hashCode and equals cover x, y and the segment, so
	 * the same coordinate on two segments gives two distinct points.
	 */
	private static class ContourPoint {
		public final double x;
		public final double y;
		public final ContourSegment cs;

		public ContourPoint(double x, double y, ContourSegment cs) {
			this.x = x;
			this.y = y;
			this.cs = cs;
		}

		/**
		 * Decides which end this is by comparing to the segment's start coordinates; for a segment
		 * whose ends coincide, the result has the same coordinate.
		 */
		public ContourPoint getOtherEnd() {
			if (x == cs.startX && y == cs.startY) {
				return new ContourPoint(cs.endX, cs.endY, cs);
			}
			else {
				return new ContourPoint(cs.startX, cs.startY, cs);
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CP (");
			builder.append(String.format("%.2f", x));
			builder.append(", ");
			builder.append(String.format("%.2f", y));
			builder.append(", ");
			builder.append(cs);
			builder.append(")");
			return builder.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cs == null) ? 0 : cs.hashCode());
			long temp;
			temp = Double.doubleToLongBits(x);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(y);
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
			ContourPoint other = (ContourPoint) obj;
			if (cs == null) {
				if (other.cs != null)
					return false;
			}
			else if (!cs.equals(other.cs))
				return false;
			if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x))
				return false;
			if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y))
				return false;
			return true;
		}
	}

}
