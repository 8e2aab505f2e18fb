package com.quatelin.geolocation.maps.google;

import java.io.Serializable;

/**
 * The look of a set of markers on a Google map: an icon or a colored pin, its stacking index and a
 * label.
 */
public class StaticGoogleMapStyleSet implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String icon = null;
	private Color color = null;
	private int index = 0;
	private String label = null;
	
	/**
	 * @param icon URL of a custom marker image, or null
	 * @param color color of the pin, or null
	 * @param index stacking order of the markers, higher on top
	 * @param label text shown for the markers, or null
	 */
	public StaticGoogleMapStyleSet(String icon, Color color, int index, String label)
	{
		this.icon = icon;
		this.color = color;
		this.index = index;
		this.label = label;
	}
	
	public String getIcon()
	{
		return icon;
	}
	
	public Color getColor()
	{
		return color;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	/**
	 * A marker color, printed as the 6 hex digits RRGGBB that Google's marker URLs take.
	 */
	public static class Color implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private int rgb;
		
		public Color(int rgb)
		{
			this.rgb = rgb;
		}
		
		@Override
		public String toString()
		{
			return String.format("%06X", rgb & 0xFFFFFF);
		}
	}
}
