/*
 * Answers a contour query with the matching contour result.
 */
package com.caltenia.util.contours;

public interface ContourProvider {
	
	ContourResult query(ContourQuery query);

}
