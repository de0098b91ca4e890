/*
 * Supplies contour input data; the nested Basic loader returns the data object it was built with.
 */
package com.caltenia.util.contours;

public interface ConrecLoader {
	ConrecData load();

	public static class Basic implements ConrecLoader {

		private final ConrecData data;

		public Basic(ConrecData data) {
			this.data = data;
		}

		@Override
		public ConrecData load() {
			return data;
		}
	}
}
