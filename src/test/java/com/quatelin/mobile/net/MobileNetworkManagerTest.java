/*
 * Tests drive MobileNetworkManager through NetworkManager.getInstance() on Robolectric's wifi and
 * connectivity shadows, with ConnectingWifiManager installed in place of the wifi shadow. A class
 * hook makes OS detect Android, and setUp points the manager's static service fields at the
 * current test's application. The tests cover the wifi lock and the order in which
 * connectToBestNetwork tries networks. They also cover HTTP requests against a loopback HttpServer
 * and the enable-wifi dialog flow.
 */
package com.quatelin.mobile.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quatelin.net.NetworkManager;
import com.quatelin.net.NetworkManager.RequestType;
import com.quatelin.net.NetworkResponse;
import com.quatelin.os.OS;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

/** MobileNetworkManager on Robolectric's wifi and connectivity, reached as Android's NetworkManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectingWifiManager.class)
public class MobileNetworkManagerTest {
	private MobileNetworkManager nm;
	private WifiManager wifi;

	/** OS detects Android from java.runtime.name when it first loads, here in this sandbox. */
	@BeforeClass
	public static void android() {
		// The real runtime name is saved and restored in finally, so only the detection done here
		// sees the changed property.
		String name = System.getProperty("java.runtime.name");
		System.setProperty("java.runtime.name", "Android Runtime");
		try {
			assertEquals(OS.OSType.ANDROID, OS.name);
		} finally {
			System.setProperty("java.runtime.name", name);
		}
	}

	@Before
	public void setUp() {
		// The cast expects getInstance to return the Android implementation.
		nm = (MobileNetworkManager) NetworkManager.getInstance();
		Context context = RuntimeEnvironment.getApplication();
		// the class keeps the services of the first test's application
		wifi = MobileNetworkManager.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		MobileNetworkManager.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void wifiLockRefusesDisable() {
		// Wifi is enabled first so that the refusal to disable it can be seen.
		assertTrue(nm.enableWifi());
		MobileNetworkManager.registerWifiLock();
		try {
			assertFalse(nm.disableWifi());
			assertTrue(wifi.isWifiEnabled());
		} finally {
			// Removing the lock in finally means a failed assertion cannot leave later tests with
			// a lock still held.
			MobileNetworkManager.removeWifiLock();
		}
		// Once the lock is removed, the same call is expected to succeed and turn wifi off.
		assertTrue(nm.disableWifi());
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void connectToBestNetworkTriesConfiguredThenOpenStrongestFirst() throws Exception {
		// The active network starts disconnected, so the manager starts from a disconnected state.
		shadowOf(MobileNetworkManager.connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Configured networks hold quoted SSIDs, as WifiConfiguration stores them, while the scan
		// results below carry bare names.
		for (String ssid : new String[] {"\"home\"", "\"work\""}) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			wifi.addNetwork(config);
		}
		// Resets the shared shadow state and makes "lib" the only network that connects.
		ConnectingWifiManager.tried.clear();
		ConnectingWifiManager.reachable = "\"lib\"";

		// no scan results: nothing to connect to
		shadowOf(wifi).setScanResults(Collections.emptyList());
		assertFalse(nm.connectToBestNetwork());
		// An empty list means enableNetwork was never called.
		assertTrue(ConnectingWifiManager.tried.isEmpty());

		String wpa = "[WPA2-PSK-CCMP]";
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "00:00:00:00:00:01", wpa, -80, 2412),
				ShadowScanResult.newInstance("corp", "00:00:00:00:00:02", wpa, -30, 2412),
				ShadowScanResult.newInstance("lib", "00:00:00:00:00:03", "", -60, 2412),
				ShadowScanResult.newInstance("work", "00:00:00:00:00:04", wpa, -50, 2412),
				ShadowScanResult.newInstance("cafe", "00:00:00:00:00:05", "", -40, 2412),
				// an open network as scans report it: flags, but no security
				ShadowScanResult.newInstance("inn", "00:00:00:00:00:06", "[WPS][ESS]", -55, 2412)));
		assertTrue(nm.connectToBestNetwork());
		// Configured networks in range come first, strongest signal first: work at -50, then home
		// at -80. Secured corp at -30 is not configured, so it is never tried. Open networks
		// follow by signal: cafe at -40, inn at -55 (open despite its flags), then lib at -60. Lib
		// connects, and the attempts end there.
		assertEquals(Arrays.asList("\"work\"", "\"home\"", "\"cafe\"", "\"inn\"", "\"lib\""), ConnectingWifiManager.tried);
		// the failed open networks were removed, the connected one kept
		assertEquals(3, wifi.getConfiguredNetworks().size());
		assertNotNull(wifi.getConfiguredNetworks().stream().filter(c -> c.SSID.equals("\"lib\"")).findAny().orElse(null));
	}

	@Test
	public void submitRequestThroughHttpClient() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Echoes the method, the X-Test header and the body, so each assertion sees exactly what
		// the manager sent. A missing header prints as "null".
		server.createContext("/", ex -> {
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
					+ new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			// A 201 status shows that the real response code is passed through.
			ex.sendResponseHeaders(201, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			HashMap<String, String> header = new HashMap<>();
			header.put("X-Test", "yes");
			NetworkResponse response = nm.submitRequest(RequestType.POST,
					new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo"), "caf\u00e9", header);
			assertEquals(201, response.responseCode);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getStream().transferTo(out);
			assertEquals("POST yes caf\u00e9", out.toString("UTF-8"));
			URL echo = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
			assertEquals("PUT yes data", new String(nm.submitRequest(RequestType.PUT, echo, "data", header).getStream().readAllBytes(), "UTF-8"));
			// The three-argument overload sends no header map and a null body: the header echoes
			// as "null" and the body as nothing.
			assertEquals("DELETE null ", new String(nm.submitRequest(RequestType.DELETE, echo, null).getStream().readAllBytes(), "UTF-8"));
		} finally {
			// stop(0) in finally frees the port even when an assertion fails.
			server.stop(0);
		}

		int refused;
		// Binds a free port and closes it at once, so the port is expected to have no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			refused = socket.getLocalPort();
		}
		try {
			nm.submitRequest(RequestType.GET, new URL("http://127.0.0.1:" + refused + "/"), null);
			// The test expects a ConnectException to be thrown, not an error response to be
			// returned.
			fail("a refused port gave a response");
		} catch (java.net.ConnectException expected) {
		}
	}

	@Test
	public void enableWifiDialogEnablesWifi() throws Exception {
		// Wifi starts off so that turning it on can be observed.
		wifi.setWifiEnabled(false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CountDownLatch answered = new CountDownLatch(1);
		// One-element arrays let the callback lambda write its results back to the test.
		int[] which = {0};
		Exception[] error = {null};
		nm.showEnableWifiDialog(activity, "No network", "Enable", "Connect", "Cancel", "Wifi", "Enabling", "Connecting",
				(button, ex) -> {
					which[0] = button;
					error[0] = ex;
					answered.countDown();
				});
		// Presses the positive button of the newest alert, which is the dialog shown by the call
		// above.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to 10 s, since the callback may come from another thread.
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
		assertNull(error[0]);
		assertTrue(wifi.isWifiEnabled());
		// the progress dialog shown meanwhile is closed again
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog being a ProgressDialog means it was the last dialog created, after the
		// alert.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
