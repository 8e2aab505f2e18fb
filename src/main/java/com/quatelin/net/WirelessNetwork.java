package com.quatelin.net;

import java.io.Serializable;

/**
 * A wireless network seen by an adapter: its name, its access point's hardware address and its
 * signal strength. Two networks are equal when both name and address match.
 */
public class WirelessNetwork implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String ssid = null;
	
	private String macAddress = null;
	
	private int signalStrengthInDbm = 0;
	
	public WirelessNetwork(String ssid, String macAddress, int signalStrengthInDbm)
	{
		this.ssid = ssid;
		this.macAddress = macAddress;
		this.signalStrengthInDbm = signalStrengthInDbm;
	}
	
	public String getSsid()
	{
		return ssid;
	}
	
	public String getMacAddress()
	{
		return macAddress;
	}
	
	public int getSignalStrengthInDbm()
	{
		return signalStrengthInDbm;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof WirelessNetwork))
			return false;
		
		WirelessNetwork other = (WirelessNetwork) o;
		
		return String.valueOf(ssid).equals(String.valueOf(other.ssid)) && String.valueOf(macAddress).equalsIgnoreCase(String.valueOf(other.macAddress));
	}
	
	@Override
	public int hashCode()
	{
		return String.valueOf(ssid).hashCode() * 31 + String.valueOf(macAddress).toLowerCase().hashCode();
	}
}
