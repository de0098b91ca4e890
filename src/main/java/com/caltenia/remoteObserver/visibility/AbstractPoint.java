/*
 * Holds a point's screen coordinates, distance, geographic position, id, type tags and two flags,
 * exposed through getters.
 */
package com.caltenia.remoteObserver.visibility;

import com.caltenia.ims.data.Length;

public class AbstractPoint
{
	public Double x;
	public Double y;
	public Length dist;
	public Double latitude;
	public Double longitude;

	public String id;
	public String types[];
	public Boolean processAI;
	public Boolean output;
	
	public Double getX()
	{
		return x;
	}
	
	public Double getY()
	{
		return y;
	}
	
	public Length getDist()
	{
		return dist;
	}
	
	/**
	 * Requires dist to be set; a null dist throws here.
	 */
	public Double getDistVal()
	{
		return dist.value;
	}
	
	public Double getLatitude()
	{
		return latitude;
	}
	
	public Double getLongitude()
	{
		return longitude;
	}
	
	public String[] getTypes()
	{
		return types;
	}
}
