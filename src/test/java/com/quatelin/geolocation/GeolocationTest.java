/*
 * Checks that the OS layer reports Android inside Robolectric, and that a GoogleGeolocationRequest
 * turns the shadowed Wi-Fi scan into the expected JSON. android() runs once per class and briefly
 * sets java.runtime.name so the OS detection sees Android. Each test calls proxy() before it
 * builds a request, and noProxy() clears those system properties afterwards. The first test serves
 * the external-IP lookup through a local ExternalIpProxy and checks the host, the language and the
 * towers. The second points the lookup at a closed port and expects the fallback host and no
 * towers.
 */
package com.quatelin.geolocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;
import com.quatelin.geolocation.google.GoogleGeolocationRequest;
import com.quatelin.mobile.net.ConnectingWifiManager;
import com.quatelin.mobile.os.MobileOS;
import com.quatelin.os.OS;
import com.whatismyip.ExternalIpProxy;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

/** Android's OS feeds the location request's network scan, which goes out as Google's JSON request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectingWifiManager.class)
public class GeolocationTest {

	/** OS detects Android from java.runtime.name when it first loads, here in this sandbox. */
	@BeforeClass
	public static void android() {
		// The real value is saved so the finally block can put it back.
		String name = System.getProperty("java.runtime.name");
		System.setProperty("java.runtime.name", "Android Runtime");
		try {
			// Reading OS.name here must happen between the two setProperty calls, because that is
			// when detection sees the Android value; the tests below rely on the ANDROID result.
			assertEquals(OS.OSType.ANDROID, OS.name);
		} finally {
			// Restored in finally so the rest of the JVM sees the real runtime name even if the
			// assertion fails.
			System.setProperty("java.runtime.name", name);
		}
	}

	/** Routes the external-IP lookup through a proxy on the given port. */
	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/**
	 * Runs after every test, so a later test never sends requests to a port that has stopped
	 * listening.
	 */
	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void scannedNetworksMakeTheJsonRequest() throws Exception {
		// The ANDROID type fixed in android() is expected to select the MobileOS implementation.
		assertTrue(OS.getInstance() instanceof MobileOS);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The first result is a named WPA2 network at -55 dBm on 2412 MHz. The second has an empty
		// SSID and no capabilities at -80 dBm on 5180 MHz, which tests how a missing name is
		// handled.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -55, 2412),
				ShadowScanResult.newInstance("", "66:77:88:99:aa:bb", "", -80, 5180)));
		ExternalIpProxy whatIsMyIp = new ExternalIpProxy();
		JSONObject json;
		GoogleGeolocationRequest request;
		// Both construction and serialisation happen while the proxy runs, and the proxy is
		// stopped in finally even if either step throws.
		try {
			proxy(whatIsMyIp.getPort());
			request = new GoogleGeolocationRequest();
			json = request.toJsonRequest();
		} finally {
			whatIsMyIp.stop();
		}
		assertEquals("127.0.0.1", json.getString("host"));
		assertEquals("en", json.getString("address_language"));
		assertTrue(json.getBoolean("request_address"));
		// Towers keep scan order: index 0 is "home" with its MAC and -55 strength. Index 1 has no
		// ssid key at all, because its SSID was empty.
		JSONArray towers = json.getJSONArray("wifi_towers");
		assertEquals(2, towers.length());
		assertEquals("00:11:22:33:44:55", towers.getJSONObject(0).getString("mac_address"));
		assertEquals("home", towers.getJSONObject(0).getString("ssid"));
		assertEquals(-55, towers.getJSONObject(0).getInt("signal_strength"));
		assertFalse(towers.getJSONObject(1).has("ssid"));

		// Cloning into an empty point is expected to copy the coordinates and the two-entry
		// network list taken from the request.
		LocationPoint point = new LocationPoint(new BigDecimal("51.5"), new BigDecimal("-0.125"));
		point.setNetworkList(request.getNetworkList());
		LocationPoint copy = new LocationPoint();
		copy.clone(point);
		assertEquals(new BigDecimal("-0.125"), copy.getLon());
		assertEquals(2, copy.getNetworkList().size());
		// The check includes the exact padding that toString places after the "Latitude:" label.
		assertTrue(copy.toString().contains("Latitude:     51.5"));
	}

	@Test
	public void noScanResultsAndNoIpService() throws Exception {
		// Binding to port 0 gives a free loopback port; closing the socket right away leaves a
		// port that refuses connections.
		int refused;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			refused = socket.getLocalPort();
		}
		// With the proxy on the refused port, the external-IP lookup cannot succeed.
		proxy(refused);
		GoogleGeolocationRequest request = new GoogleGeolocationRequest();
		assertTrue(request.getNetworkList().isEmpty());
		JSONObject json = request.toJsonRequest();
		// After a failed lookup the host falls back to 0.0.0.0. With no scan results the
		// wifi_towers key is left out, not sent as an empty array.
		assertEquals("0.0.0.0", json.getString("host"));
		assertFalse(json.has("wifi_towers"));
	}
}
