/*
 * Base for one-dimensional interpolators that store sample points and evaluate values between
 * them.
 */
package com.caltenia.util.interpolation;

import java.util.ArrayList;
import java.util.List;

public abstract class Interpolation {
	public List<Double> x, y;

	/**
	 * Uses list indices as x, so the values 5, 7, 4 become the points (0,5), (1,7), (2,4).
	 */
	public void setDoublePoints(List<Double> y) {
		List<Double> xs = new ArrayList<>(y.size());
		for (int i = 0; i < y.size(); ++i)
			xs.add((double) i);
		setPoints(xs, y);
	}
	
	public abstract void setPoints(List<Double> x, List<Double> y);

	public abstract Double interpolate(double x);
}
