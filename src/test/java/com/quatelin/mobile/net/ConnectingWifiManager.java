/*
 * Robolectric shadow of WifiManager used by the network manager tests. Each enableNetwork call
 * appends the configured SSID to the static list tried. When that SSID equals the static
 * reachable, the call also sets a connected wifi network as the active network of
 * MobileNetworkManager's connectivity manager, and then defers to the base shadow. Both statics
 * outlive a test, so tests clear and set them themselves.
 */
package com.quatelin.mobile.net;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Robolectric's wifi, where enabling the network named reachable connects it; it notes each SSID tried. */
@Implements(WifiManager.class)
public class ConnectingWifiManager extends ShadowWifiManager {
	static final List<String> tried = new ArrayList<>();
	static String reachable;

	@Implementation
	@Override
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		String ssid = getWifiConfiguration(netId).SSID;
		tried.add(ssid);
		// The SSID is compared as it is stored, with its quotes, for example "\"lib\"".
		if (ssid.equals(reachable))
			shadowOf(MobileNetworkManager.connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return super.enableNetwork(netId, attemptConnect);
	}
}
