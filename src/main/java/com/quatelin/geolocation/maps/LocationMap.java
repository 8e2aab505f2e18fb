package com.quatelin.geolocation.maps;

import java.io.InputStream;

/**
 * A map of location points that can be fetched as a stream: an image for a static map, a page for
 * an interactive one.
 */
public interface LocationMap
{
	public enum Type
	{
		STATIC, INTERACTIVE
	}
	
	Type getMapType();
	
	InputStream retrieve() throws Exception;
}
