/*
 * Holds one location result: coordinates, altitude and accuracies as BigDecimal, a provider name,
 * a timestamp, an address, a granularity, nearby wireless networks and a free-form extras map. The
 * getters and setters read and replace each field with no checks. clone copies another point's
 * main fields into this one, and toString renders the fields as labelled lines followed by the
 * address's own text.
 */
package com.quatelin.geolocation;

import com.quatelin.net.WirelessNetwork;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class LocationPoint implements Serializable, Cloneable
{
	private static final long serialVersionUID = 2659175545863033863L;
	
	private String provider = null;
	/**
	 * Defaults to the moment the point is constructed, not when a fix is obtained; setDate
	 * replaces it.
	 */
	private Date date = new Date();
	/**
	 * Coordinates and accuracies start null, and toString prints Uninitialized for each one that
	 * is still null.
	 */
	private BigDecimal latitude = null;
	private BigDecimal longitude = null;
	private BigDecimal altitude = null;
	private BigDecimal accuracy = null;
	private BigDecimal altitudeAccuracy = null;
	/**
	 * Address and network list start as empty objects, so getAddress and getNetworkList return
	 * non-null values until a setter passes null.
	 */
	private LocationAddress address = new LocationAddress();
	/**
	 * Defaults to COARSE, while LocationRequest defaults to FINE.
	 */
	private LocationRequest.Granularity granularity = LocationRequest.Granularity.COARSE;
	private Vector<WirelessNetwork> networks = new Vector<WirelessNetwork>();
	private boolean useAddress = false;
	private HashMap<String, Object> extras = new HashMap<String, Object>();
	/**
	 * These three start at -1 rather than null or zero, and this class only stores and returns
	 * them.
	 */
	private BigDecimal alternateProviderAccuracy = new BigDecimal(-1);
	private long resultTime = -1;
	private long alternateResultTime = -1;
	
	public LocationPoint() {}
	
	public LocationPoint(BigDecimal lat, BigDecimal lon)
	{
		setLat(lat);
		setLon(lon);
	}
	
	/**
	 * new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
	 * 0.1000000000000000055511151231257827021181583404541015625, and getLat, getLon and toString
	 * show that full expansion.
	 */
	public LocationPoint(double lat, double lon)
	{
		this(new BigDecimal(lat), new BigDecimal(lon));
	}
	
	public HashMap<String, Object> getExtras() 
	{
		return extras;
	}
	
	public void setExtras(HashMap<String, Object> extras)
	{
		this.extras = extras;
	}
	
	public String getProvider() 
	{
		return provider;
	}

	public void setProvider(String provider) 
	{
		this.provider = provider;
	}

	public Date getDate() 
	{
		return date;
	}

	public void setDate(Date date) 
	{
		this.date = date;
	}

	public BigDecimal getLat() 
	{
		return latitude;
	}

	public void setLat(BigDecimal latitude) 
	{
		this.latitude = latitude;
	}

	public BigDecimal getLon() 
	{
		return longitude;
	}

	public void setLon(BigDecimal longitude) 
	{
		this.longitude = longitude;
	}

	public BigDecimal getAltitude() 
	{
		return altitude;
	}
	
	public void setAltitude(BigDecimal altitude) 
	{
		this.altitude = altitude;
	}
	
	public BigDecimal getAccuracy() 
	{
		return accuracy;
	}
	
	public void setAccuracy(BigDecimal accuracy) 
	{
		this.accuracy = accuracy;
	}
	
	public BigDecimal getAltitudeAccuracy() 
	{
		return altitudeAccuracy;
	}

	public void setAltitudeAccuracy(BigDecimal altitudeAccuracy) 
	{
		this.altitudeAccuracy = altitudeAccuracy;
	}
	
	public LocationAddress getAddress() 
	{
		return address;
	}

	public void setAddress(LocationAddress address) 
	{
		this.address = address;
	}
	
	public void setGranularity(LocationRequest.Granularity gran)
	{
		this.granularity= gran;
	}

	public LocationRequest.Granularity getGranularity() 
	{
		return granularity;
	}
	
	public BigDecimal getAlternateProviderAccuracy()
	{
		return this.alternateProviderAccuracy;
	}
	
	public void setAlternateProviderAccuracy(BigDecimal accuracy)
	{
		this.alternateProviderAccuracy = accuracy;
	}

	public long getAlternateProviderResultTime()
	{
		return this.alternateResultTime;
	}
	
	public void setAlternateProviderResultTime(long time)
	{
		this.alternateResultTime = time;
	}
	
	public long getResultTime()
	{
		return this.resultTime;
	}
	
	public void setResultTime(long time)
	{
		this.resultTime = time;
	}
	
	public void setNetworkList(Vector<WirelessNetwork> networkList) 
	{
		this.networks = networkList;
	}

	public Vector<WirelessNetwork> getNetworkList() 
	{
		return this.networks;
	}
	
	/**
	 * Overloaded: with an argument it sets the flag and without one it reads it. This class stores
	 * the flag but does not act on it.
	 */
	public void useAddressOverCoords(boolean val)
	{
		this.useAddress = val;
	}

	public boolean useAddressOverCoords()
	{
		return this.useAddress;
	}
	
	@Override
	public String toString()
	{
		String NL = System.getProperty("line.separator");
		String uninitialized = "Uninitialized";
		
		// A null provider, date or granularity is appended by StringBuilder as the text null,
		// while null coordinates and accuracies show Uninitialized.
		return new StringBuilder()
			.append("Provider:     ").append(getProvider()).append(NL)
			.append("Date:         ").append(getDate()).append(NL)
			.append("Latitude:     ").append(getLat() == null ? uninitialized : getLat()).append(NL)
			.append("Longitude:    ").append(getLon() == null ? uninitialized : getLon()).append(NL)
			.append("Altitude:     ").append(getAltitude() == null ? uninitialized : getAltitude()).append(NL)
			.append("Alt Accuracy: ").append(getAltitudeAccuracy() == null ? uninitialized : getAltitudeAccuracy()).append(NL)
			.append("Accuracy:     ").append(getAccuracy() != null ? getAccuracy() : uninitialized).append(NL)
			.append("Granularity:  ").append(getGranularity()).append(NL)
			.append("Address:      ").append(NL)
			.append(getAddress().toString()).toString();
	}
	
	/**
	 * Copies by assignment, so afterwards this point shares the same Date, LocationAddress and
	 * network Vector objects with the source, and a change to one of them through either point
	 * shows in both. Extras, the result times and the alternate accuracy keep this point's own
	 * values.
	 */
	public void clone(LocationPoint point)
	{
		this.setProvider(point.getProvider());
		this.setAccuracy(point.getAccuracy());
		this.setAddress(point.getAddress());
		this.setAltitude(point.getAltitude());
		this.setAltitudeAccuracy(point.getAltitudeAccuracy());
		this.setDate(point.getDate());
		this.setGranularity(point.getGranularity());
		this.setLat(point.getLat());
		this.setLon(point.getLon());
		this.setNetworkList(point.getNetworkList());
		this.useAddressOverCoords(point.useAddressOverCoords());
	}
}
