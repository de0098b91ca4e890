package com.caltenia.ims.cfg;

/**
 * The station (installation): its name and its organization, block c/Station.
 */
public class Station {
	/**
	 * The fields are public, and either may be null.
	 */
	public String stationName;
	public String organization;
}
