/*
 * Decides whether one visible point is seen in an image by comparing Canny edges of windows around
 * the point with the point's reference edge image. For each threshold, from the configured start
 * down by a fixed step while positive, every shift within ±radius is scored. The best candidate is
 * kept across thresholds. The search stops at the first threshold whose best match exceeds the
 * minimum edge intersection. The class is Runnable so callers can run it on a pool, and the
 * outcome is left in the public pvr field.
 */
package com.caltenia.remoteObserver.visibility.automated;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PointVisibilityEstimator implements Runnable{
	public  VisiblePoint vp;
	public  Mat testedImg;
	public PointVisibilityResults pvr = new PointVisibilityResults();
	private VisibilitySettings visibSettings;
	
	public PointVisibilityEstimator(VisiblePoint vp, Mat testedImg, VisibilitySettings visibSettings) {
		this.vp = vp;
		this.testedImg = testedImg;
		this.visibSettings = visibSettings;
	}
	
	@Override
	public void run() {
		getVisibility();
	}
		
	public boolean getVisibility() {
		// The starting result has null shifts, so the first non-empty candidate always replaces
		// it.
		pvr = new PointVisibilityResults();
		pvr.cut = VisibilityUtils.cutImage(testedImg, vp.getX(), vp.getY(), vp.getWidth(), vp.getHeight());
		pvr.edges = Mat.zeros(pvr.cut.size(), CvType.CV_8UC1);
		pvr.match = 0.0;
		pvr.distance = vp.getDistance();
		boolean isVis = false;
		double step = visibSettings.getCannyThresholdStep();
		// For example, start 100 and step 20 tries 100, 80, 60, 40 and 20.
		for (double thr = visibSettings.getCannyThreshold(); thr > 0.0; thr-=step) {
			int radius = visibSettings.getCutRadius();
			// Tries (2r+1)^2 windows per threshold; radius 2 gives 25.
			for (int i = -radius; i <= radius; i ++) {
				for (int j = -radius; j <= radius; j++) {
					PointVisibilityResults pvrTemp = new PointVisibilityResults();
					pvrTemp.cut = VisibilityUtils.cutImage(testedImg, vp.getX() + i, vp.getY() + j, vp.getWidth(), vp.getHeight());		
					if (!pvrTemp.cut.empty()) {
						pvrTemp.edges = getEdges (pvrTemp.cut, thr);
						pvrTemp.match = compareEdges (pvrTemp.edges);
						pvrTemp.xShift = i;
						pvrTemp.yShift = j;
						if(isBetterResult(pvrTemp)) {
							// pvr is not reset between thresholds, so a candidate at a lower
							// threshold must beat the best from higher ones.
							pvr = pvrTemp;
						}
					}
				}
			}
			pvr.floatingThr = thr;
			isVis = isVisible();
			
			if (isVis) {
				break;
			}
		}
		// Counts as visible only when the passing threshold is still at or above the configured
		// minimum.
		if(isVis && pvr.floatingThr >= visibSettings.getMinCannyThreshold()) {
			pvr.isVisible = true;
			return true;
		}
		
		// Additional visibility estimation for objects with small amount of edges
		int nEdges = Core.countNonZero(pvr.edges);
		// Fallback for sparse objects: a perfect match is accepted when the edge count is within
		// 20% of the reference. For example, 50 reference pixels accept 40 to 60.
		int nVisEdges = Core.countNonZero(vp.edgeImg);
		
		if (pvr.match == 1.0 && nEdges <= nVisEdges * 1.2 && nEdges >= nVisEdges * 0.8) {
			pvr.isVisible = true;
			return true;
		}
		
		pvr.isVisible = false;
		return false;		
	}

	private Mat getEdges (Mat img, double thr) {
		Mat imgGr = new Mat();
		Imgproc.cvtColor(img, imgGr, Imgproc.COLOR_BGR2GRAY);
		
		Mat edges = new Mat();
		Imgproc.GaussianBlur(imgGr, edges, new Size(3, 3), -1);
		
		double upperthr = thr;
		
		// The lower hysteresis threshold is half the upper; for example, 100 gives 50 and 100.
		Imgproc.Canny(edges, edges, upperthr * 0.5, upperthr);

		return edges;
	}

	private double compareEdges (Mat edges) {
		Mat visEdgesDilation = new Mat();
		vp.edgeImg.copyTo(visEdgesDilation);
		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size (3, 3));
		// Dilating the reference with a 3x3 cross widens its edges, so candidate edges a little
		// off still count.
		for (int i = 0; i < visibSettings.getEdgeDilationIterations(); i++)
			Imgproc.dilate(visEdgesDilation, visEdgesDilation, element);
		
		Mat intersect = new Mat();
		
		Core.bitwise_and(edges, visEdgesDilation, intersect);
		int intersectPixels = Core.countNonZero(intersect);
		int visPixels = Core.countNonZero(vp.edgeImg); 
		
		// Counts candidate pixels inside the widened reference, which can exceed the reference's
		// own count, so the ratio is capped at 1. For example, 30/20 gives 1.0. With no reference
		// pixels the ratio is Infinity, capped to 1.0, or NaN when nothing intersects.
		return Math.min((double)intersectPixels / visPixels, 1.0);
	}
	
	private boolean isBetterResult (PointVisibilityResults pvrTemp) {
		// True only while nothing has been accepted yet.
		if (pvr.xShift == null && pvr.yShift == null) return true;
		
		// Scores within 1e-5 are treated as equal, and then the candidate nearer the unshifted
		// position wins. An equal distance keeps the existing result.
		if (Math.abs(pvrTemp.match - pvr.match) < 0.00001) {
			if (pvrTemp.xShift * pvrTemp.xShift + pvrTemp.yShift * pvrTemp.yShift < pvr.xShift * pvr.xShift + pvr.yShift * pvr.yShift) {
				return true;
			} else
				return false;
		} else return !(pvrTemp.match < pvr.match);
	}
	
	private boolean isVisible() {
	
		// A strict comparison: a match equal to the minimum is not visible.
		if (pvr.match > visibSettings.getMinEdgeIntersection()) return true;
		else return false;
	}
}
