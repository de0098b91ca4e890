/*
 * Places labels for one contour line onto a labelable target.
 */
package com.caltenia.util.contours;

import com.vividsolutions.jts.geom.LineString;

public interface ContourLabeler {
	
	void label(LineString contour, Labelable labelable);

}
