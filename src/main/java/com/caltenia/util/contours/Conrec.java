package com.caltenia.util.contours;

/**
 * CONREC contouring: each grid cell is split by its centre point (the mean of its four corners)
 * into four triangles, and each triangle that a level crosses gives one straight segment, handed to
 * the {@link ConrecRender}.
 * 
 * A crossing on a cell edge is interpolated by a formula that does not depend on the order of the
 * edge's two ends, so the two cells beside an edge give the very same point there. A level that
 * runs along an edge is drawn once: a centre edge by the triangle that follows it, a cell edge by
 * the cell above or to the right of it (its bottom and left edges, and the grid's top and right).
 */
public class Conrec {

	private final ConrecRender render;

	public Conrec(ConrecRender render) {
		this.render = render;
	}

	/**
	 * @param d data, indexed [i][j]
	 * @param ilb first index of i
	 * @param iub last index of i
	 * @param jlb first index of j
	 * @param jub last index of j
	 * @param x coordinates of the columns i
	 * @param y coordinates of the rows j
	 * @param nc number of levels
	 * @param z the levels, in ascending order
	 */
	public void contour(double[][] d, int ilb, int iub, int jlb, int jub, double[] x, double[] y, int nc,
			double[] z) {
		// vertex 0 is the centre, 1..4 the corners counter-clockwise from (i, j)
		final int[] di = { 0, 0, 1, 1, 0 };
		// Entry 0 is never read for the corners; the centre's height and position are computed
		// separately below.
		final int[] dj = { 0, 0, 0, 1, 1 };
		double[] h = new double[5];
		double[] xh = new double[5];
		double[] yh = new double[5];
		// Each cell also reads index i + 1 and j + 1, so cells stop one before iub and jub, and d,
		// x and y must reach those indices.
		for (int j = jlb; j < jub; j++) {
			for (int i = ilb; i < iub; i++) {
				double dmin = Double.POSITIVE_INFINITY;
				double dmax = Double.NEGATIVE_INFINITY;
				for (int m = 1; m <= 4; m++) {
					dmin = Math.min(dmin, d[i + di[m]][j + dj[m]]);
					dmax = Math.max(dmax, d[i + di[m]][j + dj[m]]);
				}
				// Skips cells that no level crosses; this test needs z in ascending order.
				if (dmax < z[0] || dmin > z[nc - 1]) {
					continue;
				}
				for (int k = 0; k < nc; k++) {
					// A level equal to a corner value is kept, so contours through grid points are
					// drawn.
					if (z[k] < dmin || z[k] > dmax) {
						continue;
					}
					for (int m = 1; m <= 4; m++) {
						// Heights relative to the level: the sign gives the side, and zero means
						// on the level.
						h[m] = d[i + di[m]][j + dj[m]] - z[k];
						xh[m] = x[i + di[m]];
						yh[m] = y[j + dj[m]];
					}
					// The centre height is the mean of the corners; e.g. corner heights 1, 1, -1,
					// -1 put the centre exactly on the level.
					h[0] = 0.25 * (h[1] + h[2] + h[3] + h[4]);
					xh[0] = 0.5 * (x[i] + x[i + 1]);
					yh[0] = 0.5 * (y[j] + y[j + 1]);
					for (int m = 1; m <= 4; m++) {
						// Triangle m holds the cell edge from corner m to corner m % 4 + 1. The
						// bottom edge (m 1) and left edge (m 4) are always this cell's. The right
						// and top edges are drawn only at the last column or row; elsewhere the
						// neighbouring cell draws them as its left or bottom edge.
						boolean owned = m == 1 || m == 4 || (m == 2 && i + 1 == iub) || (m == 3 && j + 1 == jub);
						// m % 4 + 1 wraps 4 to 1, so the triangles go round the centre; e.g. m 4
						// spans corners 4 and 1, the left edge.
						triangle(m, 0, m % 4 + 1, owned, h, xh, yh, z[k]);
					}
				}
			}
		}
	}

	/**
	 * Draws the segment where the level crosses the triangle a, b, c, if it does. A level along
	 * the edge b-c is left to the next triangle, along a-c to the cell beside it unless owned.
	 */
	private void triangle(int a, int b, int c, boolean owned, double[] h, double[] xh, double[] yh, double level) {
		int[] v = { a, b, c };
		int zeros = 0;
		int above = 0;
		for (int m : v) {
			if (h[m] == 0) {
				zeros++;
			} else if (h[m] > 0) {
				above++;
			}
		}
		// A triangle lying flat on the level gives no segment.
		if (zeros == 3) {
			return;
		}
		if (zeros == 2) {
			// the level runs along the edge between the two vertices on it
			int p = -1;
			int q = -1;
			for (int m : v) {
				if (h[m] == 0) {
					if (p < 0) {
						p = m;
					} else {
						q = m;
					}
				}
			}
			// q is the later of the two in a, b, c order. If q is not c, the edge is a-b and is
			// always drawn. If p is b, the edge b-c is left to the next triangle. If p is a, the
			// cell edge a-c is drawn only if owned.
			if (q != c || (p == a && owned)) {
				render.drawContour(xh[p], yh[p], xh[q], yh[q], level);
			}
			return;
		}
		if (zeros == 1) {
			// from the vertex on the level across to the opposite edge, if its ends differ in sign
			for (int n = 0; n < 3; n++) {
				int p = v[n];
				int q = v[(n + 1) % 3];
				int r = v[(n + 2) % 3];
				// Opposite ends on the same side mean the triangle only touches the level at p, so
				// no segment.
				if (h[p] == 0 && h[q] * h[r] < 0) {
					render.drawContour(xh[p], yh[p], xsect(q, r, h, xh), xsect(q, r, h, yh), level);
				}
			}
			return;
		}
		// No vertex on the level and all on one side: the level misses the triangle.
		if (above == 0 || above == 3) {
			return;
		}
		// the vertex alone on its side joins the crossings of its two edges
		for (int n = 0; n < 3; n++) {
			int p = v[n];
			int q = v[(n + 1) % 3];
			int r = v[(n + 2) % 3];
			// Exactly one vertex differs in side from both others, so one segment is drawn.
			if ((h[p] > 0) != (h[q] > 0) && (h[p] > 0) != (h[r] > 0)) {
				render.drawContour(xsect(p, q, h, xh), xsect(p, q, h, yh), xsect(p, r, h, xh),
						xsect(p, r, h, yh), level);
			}
		}
	}

	/**
	 * The coordinate where the level crosses the edge p-q; the same whichever end comes first.
	 */
	private static double xsect(int p, int q, double[] h, double[] c) {
		// Called only across a sign change, so the divisor is never zero. Swapping p and q negates
		// top and bottom alike. E.g. h -1 and 3 at coordinates 0 and 4 give (3*0 + 1*4) / 4 = 1.
		return (h[q] * c[p] - h[p] * c[q]) / (h[q] - h[p]);
	}
}
