package com.caltenia.ims.data.metar;

/**
 * The direction of a visibility in a METAR report, as its compass code (N, NE, E ...).
 */
public class MetarVisibilityDirection {
	/**
	 * The code is kept as text; its value is not checked.
	 */
	public String code;
}
