/*
 * Immutable contour request: a zoom level, the envelope of the requested sector, and flags
 * selecting whether isolines, isobands, labels and extrema are wanted.
 */
package com.caltenia.util.contours;

import com.vividsolutions.jts.geom.Envelope;

public class ContourQuery {

	public final ZoomLevel zoom;
	public final Envelope sector;
	
	public final boolean isolines;
	public final boolean isobands;
	public final boolean labels;
	public final boolean extrema;
	
	public ContourQuery(ZoomLevel zoom, Envelope sector,
					boolean isolines, boolean isobands, boolean labels, boolean extrema) {
		super();
		this.zoom = zoom;
		this.sector = sector;
		
		this.isolines = isolines;
		this.isobands = isobands;
		this.labels = labels;
		this.extrema = extrema;
	}
	
	
	
}
