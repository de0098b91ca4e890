package com.caltenia.agentspace;

/**
 * The space of this program.
 */
public final class SpaceFactory {

	private SpaceFactory() {
	}

	/**
	 * Every caller gets the one LocalSpace.
	 */
	public static Space getInstance() {
		return LocalSpace.getInstance();
	}
}
