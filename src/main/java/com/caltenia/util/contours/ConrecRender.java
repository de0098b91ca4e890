package com.caltenia.util.contours;

/**
 * Each call carries one straight segment. Joining segments into lines is left to the
 * implementation or to ConrecWrapper.mergeSegments.
 */
public interface ConrecRender {
	/**
	 * @param x1 Координата Х начала сегмента изолинии
	 * @param y1 Координата У начала сегмента изолинии
	 * @param x2 Координата Х конца сегмента изолинии
	 * @param y2 Координата У конца сегмента изолинии
	 * @param level значение изолинии (константа для всех вызовов в рамках
	 *           одной изолинии)
	 */
	void drawContour(double x1, double y1, double x2, double y2, double level);
}
