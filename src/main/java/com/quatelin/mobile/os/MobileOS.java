package com.quatelin.mobile.os;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.net.WirelessAdapter;
import com.quatelin.net.WirelessNetwork;
import com.quatelin.os.OS;
import com.quatelin.os.SystemHardware;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android OS, which OS loads by name when it detects Android. Its hardware is the device's
 * wifi adapter, whose networks are the WifiManager's latest scan results.
 */
public class MobileOS extends OS
{
	public MobileOS() {}
	
	/**
	 * Android lets no ordinary application power the device off.
	 * @return always false
	 */
	@Override
	public boolean shutDown()
	{
		return false;
	}

	/**
	 * Asks the PowerManager to reboot the device, which needs the REBOOT permission.
	 * @return false if the reboot was refused
	 */
	@Override
	public boolean reboot()
	{
		try
		{
			((PowerManager) AndroidApplication.getContext().getSystemService(Context.POWER_SERVICE)).reboot(null);
			return true;
		}
		catch (Exception ex)
		{
			Debug.log("INFO", "Reboot refused", ex);
			return false;
		}
	}

	@Override
	public SystemHardware getSystemHardware() throws Exception
	{
		return new SystemHardware()
		{
			public List<WirelessAdapter> getWirelessAdapters() throws Exception
			{
				List<WirelessAdapter> adapters = new ArrayList<WirelessAdapter>();
				
				// A device without wifi (or without the permission to use it) has no adapter.
				final WifiManager wifi = (WifiManager) AndroidApplication.getContext().getSystemService(Context.WIFI_SERVICE);
				
				if (wifi != null)
					adapters.add(new WirelessAdapter()
					{
						public List<WirelessNetwork> getAvailableNetworks() throws Exception
						{
							List<WirelessNetwork> networks = new ArrayList<WirelessNetwork>();
							List<ScanResult> scans = wifi.getScanResults();
							
							// No scan has finished yet: no networks
							if (scans != null)
								for (ScanResult scan : scans)
									networks.add(new WirelessNetwork(scan.SSID, scan.BSSID, scan.level));
							
							return networks;
						}
					});
				
				return adapters;
			}
		};
	}
}
