package com.quatelin.geolocation;

import java.io.Serializable;

/**
 * The postal address of a location point. A new point holds an empty one, which prints as no
 * lines.
 */
public class LocationAddress implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public LocationAddress() {}
	
	@Override
	public String toString()
	{
		return "";
	}
}
