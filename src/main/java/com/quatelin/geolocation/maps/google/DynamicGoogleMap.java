/*
 * Produces an interactive map as a complete HTML page by filling a fixed template with the sensor
 * flag, a language code, a map options object and JavaScript that places markers. getMapData reads
 * the center, zoom, map type and marker sets held by the parent static map and writes its options
 * into the parent's parameters map. It then substitutes everything into the template, and retrieve
 * returns the page as a UTF-8 byte stream.
 */
package com.quatelin.geolocation.maps.google;

import com.quatelin.geolocation.LocationPoint;
import com.quatelin.geolocation.maps.LocationMap;
import com.quatelin.geolocation.maps.MapMarkerSet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DynamicGoogleMap extends StaticGoogleMap
{
	/**
	 * Placeholder tokens in DATA. getMapData replaces each one with String.replace, which
	 * substitutes every occurrence.
	 */
	private static final String VS_SENSOR = "::SENSOR::";
	private static final String VS_OPTIONS = "::OPTIONS::";
	private static final String VS_MARKERS = "::MARKERS::";
	private static final String VS_LANGUAGE = "::ISO::";
	private static final String OPTIONS_SEP = ",";
	private static final String OPTIONS_KV_SEP = ":";
	private static final String MAP_NAME = "map";
	private static final String MARKER_FUNCTIONS = "function getIcon(color){return new google.maps.MarkerImage(\"http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%E2%80%A2|\" + color,new google.maps.Size(21, 34),new google.maps.Point(0,0),new google.maps.Point(10, 34));}function getShadow(){return new google.maps.MarkerImage(\"http://chart.apis.google.com/chart?chst=d_map_pin_shadow\",new google.maps.Size(40, 37),new google.maps.Point(0, 0),new google.maps.Point(12, 35));}";
	/**
	 * The marker helper functions sit ahead of initialize in the script, so getIcon and getShadow
	 * already exist when the code inserted at ::MARKERS:: calls them.
	 */
	private static final String DATA = "<!DOCTYPE html><html><head><title></title><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"><meta charset=\"UTF-8\"><style type=\"text/css\">html, body, #map_canvas{margin: 0;padding: 0;height: 100%;}</style><script type=\"text/javascript\" src=\"http://maps.googleapis.com/maps/api/js?sensor=::SENSOR::&language=::ISO::\"></script><script type=\"text/javascript\">" + MARKER_FUNCTIONS + "var infowindow = new google.maps.InfoWindow();var bounds = new google.maps.LatLngBounds();var map;function initialize(){var myOptions = { ::OPTIONS:: };map = new google.maps.Map(document.getElementById('map_canvas'), myOptions);::MARKERS::if(bounds != undefined) map.fitBounds(bounds);}google.maps.event.addDomListener(window, 'load', initialize);</script></head><body><div id=\"map_canvas\"></div></body></html>";

	@Override
	public LocationMap.Type getMapType()
	{
		return LocationMap.Type.INTERACTIVE;
	}

	@Override
	public InputStream retrieve() throws Exception
	{
		return new ByteArrayInputStream(this.getMapData().getBytes("UTF-8"));
	}

	private String getMapData() throws Exception
	{
		String data = DATA;
		String options = "";
		String markerSet = "";

		// With neither a center nor any marker the map has no position to show, so generation
		// stops with an exception.
		if (this.center == null && (this.markers == null || this.markers.isEmpty()))
			throw new Exception("A center location point or at least one marker in a marker set must be present to generate a map");

		if (this.center != null)
			this.parameters.put("center", "new google.maps.LatLng(" + this.center.getLat() + "," + this.center.getLon() + ")");

		// Zoom is set only when it was explicitly flagged or there are no markers; otherwise the
		// page's fitBounds call sizes the view around the markers.
		if (this.zoomFlagSet || this.markers == null || this.markers.isEmpty())
			this.parameters.put("zoom", Integer.toString(this.zoom));

		MapType mType = MapType.roadmap;

		// Enum valueOf throws IllegalArgumentException when the stored name matches no MapType
		// constant.
		if (this.mapType != null)
			mType = MapType.valueOf(this.mapType);

		this.parameters.put("mapTypeId", mType.getGoogleEnum());

		// Builds key:value pairs joined by commas, for example center:new
		// google.maps.LatLng(1,2),zoom:10, in the map's iteration order. mapTypeId is always put
		// first, so options is never empty and the substring below cannot fail.
		for (String key : this.parameters.keySet())
			options += key + OPTIONS_KV_SEP + this.parameters.get(key) + OPTIONS_SEP;

		// Drop the trailing separator
		options =  options.substring(0, options.length() - 1);

		if (this.markers != null && !this.markers.isEmpty())
		{
			markerSet += "var marker;";

			for (int i = 0; i < this.getMapMarkers().size(); i++)
			{
				MapMarkerSet set = this.getMapMarkers().get(i);
				// The cast throws if a set carries a different style class. A null style skips the
				// icon, zIndex and label entries.
				StaticGoogleMapStyleSet style = (StaticGoogleMapStyleSet)set.getStyleSet();

				for (LocationPoint point : set)
				{
					markerSet += "marker = new google.maps.Marker({position: new google.maps.LatLng(" + point.getLat() + ","
							+ point.getLon() + "),"
							+ (style != null && style.getIcon() != null ? "icon:\"" + escapeJsString(style.getIcon()) + "\"," : "")
							+ (style != null && style.getColor() != null ? "icon:" + getMarker(style.getColor().toString()) + "," + "shadow:" + getMarkerShadow() + "," : "")
							+ (style != null ? "zIndex:" + style.getIndex() + "," : "")
							+ "map: " + MAP_NAME + "});";

					// The wrapping function captures the current marker, because the shared marker
					// variable is reassigned for the next point before any click can happen.
					if (style != null && (style.getLabel() != null && style.getLabel().length() > 0))
						markerSet += "google.maps.event.addListener(marker, 'click', (function(marker){return function(){infowindow.setContent(\"" + escapeJsString(style.getLabel()) + "\");infowindow.open(" + MAP_NAME + ",marker);}})(marker));";
		
					// Each marker widens bounds, and initialize passes bounds to fitBounds after
					// all markers exist.
					markerSet += "bounds.extend(marker.getPosition());";
				}
			}
		}

		data = data.replace(VS_SENSOR, Boolean.toString(this.usedSensor));
		
		// Without an explicit language, the JVM's user.language property fills the language
		// placeholder.
		if (this.language != null)
			data = data.replace(VS_LANGUAGE, this.language);
		else
			data = data.replace(VS_LANGUAGE, System.getProperty("user.language"));
	
		return data.replace(VS_OPTIONS, options).replace(VS_MARKERS, markerSet);
	}

	private static final String getMarker(String color)
	{
		return "getIcon(\"" + escapeJsString(color) + "\")";
	}

	private static String escapeJsString(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());

		for (char c : value.toCharArray())
		{
			if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04X", (int)c));
			else
				sb.append(c);
		}

		return sb.toString();
	}
	
	private static final String getMarkerShadow()
	{
		return "getShadow()";
	}
}
