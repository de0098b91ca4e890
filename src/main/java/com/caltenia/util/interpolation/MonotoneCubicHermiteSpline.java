/*
 * Builds a piecewise cubic Hermite curve through the points that stays monotone wherever the data
 * rises or falls. setPoints computes secant slopes and starts the tangents from their averages. It
 * then zeroes or rescales tangents that would cause overshoot. interpolate finds the segment that
 * holds x and blends the end values and tangents with Hermite basis functions, so setPoints must
 * store points before interpolate is called.
 */
package com.caltenia.util.interpolation;

import java.util.List;

public class MonotoneCubicHermiteSpline extends Interpolation {
	public int n;
	public double[] m;

	@Override
	public void setPoints(List<Double> x, List<Double> y) {
		// With fewer than two points no segment can be formed, so any earlier state is left
		// unchanged.
		if (x.size() < 2) return;

		this.x = x;
		this.y = y;
		n = x.size() - 1;

		double[] delta = new double[n];
		for (int i = 0; i < n; i++) {
			delta[i] = (y.get(i + 1) - y.get(i)) / (x.get(i + 1) - x.get(i));
		}

		m = new double[n + 1];
		m[0] = delta[0];
		for (int i = 1; i < n; i++) {
			m[i] = (delta[i - 1] + delta[i]) / 2;
		}
		m[n] = delta[n - 1];

		// A flat segment gets zero tangents at both ends, so the curve stays flat across it.
		for (int i = 0; i < n; i++) {
			if (delta[i] == 0) {
				m[i] =  0;
				m[i + 1] = 0;
			}
		}

		double[] alpha = new double[n];
		double[] beta = new double[n];
		for (int i = 0; i < n; i++) {
			if (delta[i] != 0) {
				alpha[i] = m[i] / delta[i];
				beta[i] = m[i + 1] / delta[i];
				// A sign change between secant and tangent would break monotonicity, so that
				// tangent is zeroed.
				if (alpha[i] < 0) {
					m[i] = 0;
				}
				if (beta[i] < 0) {
					m[i + 1] = 0;
				}
			}
		}

		for (int i = 0; i < n; i++) {
			if (delta[i] != 0) {
				alpha[i] = m[i] / delta[i];
				beta[i] = m[i + 1] / delta[i];
				double circle = Math.pow(alpha[i], 2) + Math.pow(beta[i], 2);
				// Keeping alpha and beta inside a circle of radius 3 prevents overshoot. For
				// example, alpha=beta=3 gives 18, so tau=3/sqrt(18)≈0.707 and both values scale to
				// about 2.12.
				if (circle > 9) {
					 double tau = 3 / Math.sqrt(circle);
					 m[i] = tau * alpha[i] * delta[i];
					 m[i + 1] = tau * beta[i] * delta[i];
				}
			}
		}
	}

	@Override
	public Double interpolate(double x) {
		// Find what index to use.
		int i = 0;
		while (i < n && x >= this.x.get(i)) {
			i++;
		}
		// After the loop, i is one past the segment start. An x below the first point gives -1 and
		// returns null. An x at or beyond the last point uses the last segment, so the result
		// extrapolates that cubic.
		i--;
		if (i < 0) return null;
		if (i + 1 >= this.x.size()) return null;
		if (i + 1 >= y.size()) return null;
		if (i + 1 >= m.length) return null;

		// Calculate.
		double h = this.x.get(i + 1) - this.x.get(i);
		double t = (x - this.x.get(i)) / h;
		return y.get(i) * hermite00(t)
				+ h * m[i] * hermite10(t)
				+ y.get(i + 1) * hermite01(t)
				+ h * m[i + 1] * hermite11(t);
	}

	private static double hermite00(double t) {
		return (1 + 2 * t) * Math.pow(1 - t,2);
	}

	private static double hermite10(double t) {
		return t * Math.pow(1 - t,2);
	}

	private static double hermite01(double t) {
		return Math.pow(t,2) * (3 - 2 * t);
	}

	private static double hermite11(double t) {
		return Math.pow(t,2) * (t - 1);
	}
}
