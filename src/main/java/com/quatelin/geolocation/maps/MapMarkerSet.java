package com.quatelin.geolocation.maps;

import com.quatelin.geolocation.LocationPoint;

import java.util.Vector;

/**
 * Points drawn on a map with one marker style. The style's type is the one the map it is added to
 * reads.
 */
public class MapMarkerSet extends Vector<LocationPoint>
{
	private static final long serialVersionUID = 1L;
	
	private Object styleSet = null;
	
	public MapMarkerSet(Object styleSet)
	{
		this.styleSet = styleSet;
	}
	
	public Object getStyleSet()
	{
		return styleSet;
	}
}
