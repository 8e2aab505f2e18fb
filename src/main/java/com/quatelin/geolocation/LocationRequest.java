/*
 * Describes a location query: the granularity, the address language, whether an address is wanted,
 * a timestamp, and the wireless networks seen at construction. Every constructor gathers those
 * networks before any setter can run.
 */
package com.quatelin.geolocation;

import com.quatelin.log.Log;
import com.quatelin.net.WirelessAdapter;
import com.quatelin.net.WirelessNetwork;
import com.quatelin.os.OS;
import com.quatelin.os.SystemHardware;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class LocationRequest implements Serializable
{
	private static final long serialVersionUID = -6150214755477147750L;
	
	/**
	 * Defaults are FINE granularity, the language code en, an address requested, and the
	 * construction time.
	 */
	private Granularity gran = Granularity.FINE;
	private String lang = "en";
	private boolean requestAddress = true;
	private Date requestDate = new Date();
	private Vector<WirelessNetwork> networksFound = new Vector<WirelessNetwork>();

	public LocationRequest()
	{
		populateNetworks();
	}

	public LocationRequest(Granularity gran, boolean requestAddress)
	{
		// this() runs first, so the network scan happens before the given granularity and address
		// flag replace the defaults.
		this();
		this.setGranularity(gran);
		this.setRequestAddress(requestAddress);
	}

	public String getLanguage()
	{
		return lang;
	}

	public void setLanguage(String lang)
	{
		this.lang = lang;
	}

	public Date getDate()
	{
		return requestDate;
	}

	public void setDate(Date date)
	{
		this.requestDate = date;
	}

	public Vector<WirelessNetwork> getNetworkList()
	{
		return this.networksFound;
	}

	public void setNetworkList(Vector<WirelessNetwork> networks)
	{
		this.networksFound = networks;
	}

	public Granularity getGranularity()
	{
		return this.gran;
	}
	
	public void setGranularity(Granularity gran)
	{
		this.gran = gran;
	}
	
	public boolean addressRequested()
	{
		return this.requestAddress;
	}
	
	public void setRequestAddress(boolean requestAddress)
	{
		this.requestAddress = requestAddress;
	}
	
	/**
	 * Walks each wireless adapter and each network it reports, and skips any network already
	 * present by equals, so a network reported by two adapters appears once.
	 */
	private void populateNetworks()
	{
		try
		{
			SystemHardware hardware = OS.getInstance().getSystemHardware();
			
			for (WirelessAdapter adapter : hardware.getWirelessAdapters())
			{
				for (WirelessNetwork network : adapter.getAvailableNetworks())
				{
					if (!this.networksFound.contains(network))
						this.networksFound.add(network);
				}
			}
		}
		catch(Exception ex)
		{
			// A failure anywhere in the hardware query is logged as a warning and ends the scan.
			// Networks added before the failure are kept, and the constructor still completes.
			Log.globalLog(Log.LogLevel.WARNING, ex);
		}
	}
	
	public enum Granularity
	{
		FINE, COARSE
	}
}
