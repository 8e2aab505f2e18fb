package com.quatelin.geolocation.maps.google;

import com.quatelin.geolocation.LocationPoint;
import com.quatelin.geolocation.maps.LocationMap;
import com.quatelin.geolocation.maps.MapMarkerSet;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A map image from Google's static map service, centered on a point or fitted to its markers.
 */
public class StaticGoogleMap implements LocationMap
{
	/**
	 * The static map service. A run may point it at another host.
	 */
	public static String BASE_URL = "http://maps.googleapis.com/maps/api/staticmap";
	
	private static final String ENCODING = "UTF-8";
	
	protected LocationPoint center = null;
	protected List<MapMarkerSet> markers = new Vector<MapMarkerSet>();
	/**
	 * Extra map options by name
	 */
	protected Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * True once a zoom is set: without it, a map with markers is fitted to them.
	 */
	protected boolean zoomFlagSet = false;
	protected int zoom = 15;
	/**
	 * The name of a MapType; null gives a road map.
	 */
	protected String mapType = null;
	protected boolean usedSensor = false;
	/**
	 * The labels' language; null leaves the choice to the service.
	 */
	protected String language = null;
	protected int width = 512;
	protected int height = 512;
	
	public enum MapType
	{
		roadmap, satellite, terrain, hybrid;
		
		/**
		 * @return the Maps JavaScript API constant of this type
		 */
		public String getGoogleEnum()
		{
			return "google.maps.MapTypeId." + name().toUpperCase();
		}
	}
	
	public StaticGoogleMap() {}
	
	public void setCenter(LocationPoint center)
	{
		this.center = center;
	}
	
	public void setZoom(int zoom)
	{
		this.zoom = zoom;
		this.zoomFlagSet = true;
	}
	
	public void setMapType(MapType type)
	{
		this.mapType = type.name();
	}
	
	public void setLanguage(String language)
	{
		this.language = language;
	}
	
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	/**
	 * @return the live list of marker sets
	 */
	public List<MapMarkerSet> getMapMarkers()
	{
		return markers;
	}
	
	public LocationMap.Type getMapType()
	{
		return LocationMap.Type.STATIC;
	}
	
	/**
	 * Fetches the map image from BASE_URL.
	 * @return the image stream
	 * @throws Exception if the service refuses the request or cannot be reached
	 */
	public InputStream retrieve() throws Exception
	{
		return new URL(getMapUrl()).openStream();
	}
	
	private String getMapUrl() throws Exception
	{
		StringBuilder url = new StringBuilder(BASE_URL).append("?size=").append(width).append('x').append(height);
		
		if (center != null)
			url.append("&center=").append(center.getLat()).append(',').append(center.getLon());
		
		if (zoomFlagSet || markers == null || markers.isEmpty())
			url.append("&zoom=").append(zoom);
		
		url.append("&maptype=").append(mapType != null ? MapType.valueOf(mapType) : MapType.roadmap);
		url.append("&sensor=").append(usedSensor);
		
		if (language != null)
			url.append("&language=").append(URLEncoder.encode(language, ENCODING));
		
		if (markers != null)
			for (MapMarkerSet set : markers)
			{
				StaticGoogleMapStyleSet style = (StaticGoogleMapStyleSet) set.getStyleSet();
				StringBuilder value = new StringBuilder();
				
				if (style != null && style.getColor() != null)
					value.append("color:0x").append(style.getColor()).append('|');
				if (style != null && style.getLabel() != null && style.getLabel().length() > 0)
					value.append("label:").append(style.getLabel()).append('|');
				if (style != null && style.getIcon() != null)
					value.append("icon:").append(style.getIcon()).append('|');
				
				for (LocationPoint point : set)
					value.append(point.getLat()).append(',').append(point.getLon()).append('|');
				
				// Drop the trailing separator
				if (value.length() > 0)
					url.append("&markers=").append(URLEncoder.encode(value.substring(0, value.length() - 1), ENCODING));
			}
		
		return url.toString();
	}
}
