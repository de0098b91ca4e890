/*
 * Builds an ordered chain of points from two-point segments that must each touch one end of the
 * chain, and splices two chains into one. The first segment seeds the list. Each later segment
 * extends whichever end it shares a point with, and a new point the colinear test accepts moves
 * that end point instead of adding one. The cached first, second, beforeLast and last points are
 * the same objects held in the list, so moving them edits the list in place. join walks both
 * chains with forward or reverse iterators and copies their points into a new Polyline.
 */
package com.caltenia.util.contours;

import com.caltenia.util.math.MathUtil;

import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Polyline {
	private final List<Point2D.Double> points = new LinkedList<Point2D.Double>();

	/**
	 * Always equals points.size(); ReverseIterator relies on it to start its list iterator at the
	 * end.
	 */
	private int size = 0;
	private Point2D.Double first = null;
	/**
	 * Neighbour of first, the reference point for the colinear test when the chain grows at the
	 * start.
	 */
	private Point2D.Double second = null;
	private Point2D.Double last = null;
	/**
	 * Neighbour of last, the reference point for the colinear test when the chain grows at the
	 * end.
	 */
	private Point2D.Double beforeLast = null;

	public void addSegment(double x1, double y1, double x2, double y2) {
		Point2D.Double p1 = new Point2D.Double(x1, y1);
		Point2D.Double p2 = new Point2D.Double(x2, y2);

		if (this.size == 0) {
			this.first = p1;
			this.second = p2;
			this.last = p2;
			this.beforeLast = p1;
			this.size = 2;
			this.points.add(this.first);
			this.points.add(this.last);
			return;
		}

		// The shared endpoint is dropped and the other point extends that end; first is tested
		// before last, so a segment touching both ends grows the start.
		if (this.first.equals(p1)) {
			prepend(p2);
		} else if (this.first.equals(p2)) {
			prepend(p1);
		} else if (this.last.equals(p1)) {
			append(p2);
		} else if (this.last.equals(p2)) {
			append(p1);
		} else
			throw new IllegalArgumentException("Unable to add segment ["
					+ p1 + " to " + p2 + "] (polyline endpoints are "
					+ this.first + " and " + this.last + ")");
	}

	public int getSize() {
		return this.size;
	}

	public Point2D.Double getStart() {
		return this.first;
	}

	public Point2D.Double getEnd() {
		return this.last;
	}

	/**
	 * The list is copied but the Point2D objects are shared, so changing a returned point changes
	 * this polyline.
	 */
	public List<Point2D.Double> getPoints() {
		return new LinkedList<Point2D.Double>(this.points);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Polyline [size=");
		builder.append(this.size);
		builder.append(", first=");
		builder.append(this.first);
		builder.append(", second=");
		builder.append(this.second);
		builder.append(", last=");
		builder.append(this.last);
		builder.append(", beforeLast=");
		builder.append(this.beforeLast);
		builder.append("]");
		return builder.toString();
	}

	private void append(Point2D.Double point) {
		// Example: with beforeLast (0,0), last (1,1) and a new point (2,2) that the test accepts,
		// last is moved to (2,2) and size stays the same.
		if (colinear(this.beforeLast, this.last, point)) {
			this.last.x = point.x;
			this.last.y = point.y;
			return;
		}
		appendUnchecked(point);
	}

	private void appendUnchecked(Point2D.Double point) {
		this.beforeLast = this.last;
		this.last = point;

		this.points.add(point);
		this.size++;
	}

	private void prepend(Point2D.Double point) {
		if (colinear(this.second, this.first, point)) {
			this.first.x = point.x;
			this.first.y = point.y;
			return;
		}

		this.second = this.first;
		this.first = point;

		this.points.add(0, point);
		this.size++;
	}

	public static Polyline join(Polyline a, Polyline b,
			Point2D.Double q1, Point2D.Double q2) {
		Point2D.Double a1 = a.getStart();
		Point2D.Double a2 = a.getEnd();
		Point2D.Double b1 = b.getStart();
		Point2D.Double b2 = b.getEnd();

		// q1 and q2 are the ends of the connecting segment, one on each polyline; each branch
		// orders the iterators so the first sequence ends at one of them and the second starts at
		// the other. Example: q1 = a1 and q2 = b1 gives a reversed, ending at a1, then b forward,
		// starting at b1.
		if (q1.equals(a1)) {
			if (q2.equals(b1)) {
				return join(new ReverseIterator(a), new ForwardIterator(b));
			}
			// q2 is not b's start, so it is taken as b's end: b forward ends at b2 and a forward
			// then starts at a1.
			return join(new ForwardIterator(b), new ForwardIterator(a));
		}

		if (q1.equals(a2)) {
			if (q2.equals(b1)) {
				return join(new ForwardIterator(a), new ForwardIterator(b));
			}
			return join(new ForwardIterator(a), new ReverseIterator(b));
		}

		if (q1.equals(b1)) {
			if (q2.equals(a1)) {
				return join(new ReverseIterator(a), new ForwardIterator(b));
			}
			return join(new ForwardIterator(a), new ForwardIterator(b));
		}

		if (q1.equals(b2)) {
			if (q2.equals(a1)) {
				return join(new ForwardIterator(b), new ForwardIterator(a));
			}
			return join(new ForwardIterator(a), new ReverseIterator(b));
		}

		throw new IllegalArgumentException("Unable to add segment ["
				+ q1 + " to " + q2
				+ "] (polyline A endpoints are " + a1 + " and " + a2
				+ "; polyline B endpoints are " + b1 + " and " + b2 + ")");
	}

	/**
	 * Each iterator must yield at least two points. addSegment on the empty Polyline seeds it with
	 * a's first two points, and the rest of a is added without the colinear test, while b's first
	 * two points go through append, so points at the junction can be merged into the end.
	 */
	private static Polyline join(Iterator a, Iterator b) {
		Polyline joined = new Polyline();

		Point2D.Double p1 = a.next();
		Point2D.Double p2 = a.next();
		joined.addSegment(p1.x, p1.y, p2.x, p2.y);
		while (a.hasNext()) {
			p1 = a.next();
			joined.appendUnchecked(p1);
		}

		p1 = b.next();
		p2 = b.next();
		joined.append(p1);
		joined.append(p2);
		while (b.hasNext()) {
			p2 = b.next();
			joined.appendUnchecked(p2);
		}

		return joined;
	}

	private static boolean colinear(Point2D.Double p1, Point2D.Double p2,
			Point2D.Double p) {
		return MathUtil.colinearApprox(p1, p2, p, 0, 0);
	}

	private static final class ForwardIterator extends Iterator {
		private ForwardIterator(Polyline p) {
			super(p.points.listIterator(0));
		}

		@Override
		boolean hasNext() {
			return this.it.hasNext();
		}

		@Override
		Point2D.Double next() {
			return this.it.next();
		}
	}

	private static final class ReverseIterator extends Iterator {
		private ReverseIterator(Polyline p) {
			// Index size puts the cursor after the last element, so previous() walks from the end
			// back to the start.
			super(p.points.listIterator(p.size));
		}

		@Override
		boolean hasNext() {
			return this.it.hasPrevious();
		}

		@Override
		Point2D.Double next() {
			return this.it.previous();
		}
	}

	private abstract static class Iterator {
		protected final ListIterator<Point2D.Double> it;

		protected Iterator(ListIterator<Point2D.Double> it) {
			this.it = it;
		}

		abstract boolean hasNext();

		abstract Point2D.Double next();
	}
}
