/*
 * Mutable holder for one point's outcome: the image cut, its edge mask, match score, chosen shift,
 * final threshold and distance. Null shifts mean no non-empty window was scored.
 */
package com.caltenia.remoteObserver.visibility.automated;

import org.opencv.core.Mat;

public class PointVisibilityResults {
	public Mat cut = new Mat();
	public Mat edges = new Mat();
	public boolean isVisible = false;
	public Double match = null;
	public  Integer xShift = null;
	public Integer yShift = null;
	public Double floatingThr = null;
	public Double distance = null;
	
	
	@Override
	public String toString() {
		return String.format("Point results:\n" +
				"isVisible: %b,   match: %.2f,   floatinThr: %.2f", 
				isVisible, match, floatingThr);
	}

	
}
