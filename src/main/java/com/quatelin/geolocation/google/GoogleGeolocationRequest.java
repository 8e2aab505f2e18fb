package com.quatelin.geolocation.google;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;
import com.quatelin.geolocation.LocationRequest;
import com.quatelin.net.NetworkManager;
import com.quatelin.net.WirelessNetwork;

import java.io.Serializable;

/**
 * <code>GoogleGeolocationRequest</code> is used to create Google-compliant
 * JSON location requests.
 *
 */
public class GoogleGeolocationRequest extends LocationRequest implements Serializable
{
	private static final long serialVersionUID = 6481113090506341545L;

	/**
	 * Create a JSON request for Google from this object
	 * @return JSON object of the request
	 * @throws Exception If the request could not be properly encoded
	 */
	public JSONObject toJsonRequest() throws Exception
	{
		// Sent as the host when the external IP lookup throws.
		String host = "0.0.0.0";

		try { host = NetworkManager.getInstance().getExternalIP(); }
		catch(Exception ex){}

		JSONObject request = new JSONObject();

		request.put("version", "1.1.0");
		request.put("host", host);
		request.put("request_address", this.addressRequested());
		request.put("address_language", this.getLanguage());

		// Wi-Fi data is sent only for FINE. A COARSE request carries just the version, host and
		// address fields.
		if (this.getGranularity() == Granularity.FINE)
		{
			JSONArray wifiTowers = new JSONArray();

			for (WirelessNetwork network : this.getNetworkList())
			{
				JSONObject tower = new JSONObject();

				// A null or empty MAC or SSID is left out. Signal strength is always sent.
				if (network.getMacAddress() != null && network.getMacAddress().length() != 0)
					tower.put("mac_address", network.getMacAddress());

				if (network.getSsid() != null && network.getSsid().length() != 0)
					tower.put("ssid", network.getSsid());

				tower.put("signal_strength", network.getSignalStrengthInDbm());

				wifiTowers.put(tower);
			}

			// wifi_towers is left out entirely when no networks were found.
			if  (wifiTowers.length() > 0)
				request.put("wifi_towers", wifiTowers);
		}

		return request;
	}
}
