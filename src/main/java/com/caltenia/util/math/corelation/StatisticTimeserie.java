/*
 * Holds timestamped measurement and simulation pairs that the filters and calculators read.
 */
package com.caltenia.util.math.corelation;

public class StatisticTimeserie {
	public static class Item {
		public long timestamp;
		public double measurement;
		public double simulation;
	}

	public Item[] data;
}
