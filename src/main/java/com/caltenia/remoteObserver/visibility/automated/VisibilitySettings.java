/*
 * Exposes the edge-matching values of an ImagePrevailingVisibilityCfg through getters. The
 * constructor takes the config from getCfg for the path, and each getter reads its field on every
 * call, so any later change to that object's fields shows through.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.remoteObserver.visibility.automated.ImagePrevailingVisibility.ImagePrevailingVisibilityCfg;

/**
 * Edge matching settings read from the prevailing visibility config (see
 * ImagePrevailingVisibilityCfg.getCfg, which loads it once per process).
 */
public class VisibilitySettings {
	/**
	 * Assigned only in the constructor.
	 */
	private ImagePrevailingVisibilityCfg cfg;

	public VisibilitySettings(String cfgPath) {
		cfg = ImagePrevailingVisibilityCfg.getCfg(cfgPath);
	}

	public double getCannyThreshold() {
		return cfg.cannyThreshold;
	}

	public double getCannyThresholdStep() {
		return cfg.cannyThresholdStep;
	}

	public double getMinCannyThreshold() {
		return cfg.minCannyThreshold;
	}

	public int getCutRadius() {
		return cfg.cutRadius;
	}

	public int getEdgeDilationIterations() {
		return cfg.edgeDilationIterations;
	}

	public double getMinEdgeIntersection() {
		return cfg.minEdgeIntersection;
	}

	public int getNumThreads() {
		return cfg.numThreads;
	}
}
