package com.quatelin.mobile.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quatelin.gui.DialogResponseListener;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.net.NetworkManager;
import com.quatelin.net.NetworkResponse;
import com.quatelin.net.NetworkUtils;
import com.quatelin.utils.CollectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**!
 * This class contains utility methods for managing the device's network state
 * mainly through the use of WifiManager. This class extends the @see
 * NetworkManager class.
 */
public class MobileNetworkManager extends NetworkManager {
	// --Fields--
	/** Handle of the class which manages the wifi network adapter */
	public static WifiManager wifiManager = null;
	/** Handle of the class which manages the network connection */
	public static ConnectivityManager connectivityManager = null;
	/** Keeps track of the number of wifi locks */
	private static int wifiLocks = 0;
	/** Keeps track of the number of connection locks */
	private static int connectionLocks = 0;
	/** Progress dialog for auto connect */
	private static ProgressDialog autoConnectProgress = null;
	/** represents the no connections state */
	public static final int NO_CONNECTION = -1;
	/** The time out of the wifi state change after a enable/disable call to the
	 * wifi adapter in ms*/
	private static int STATE_TIMEOUT = 15000;
	/** Used for all HTTP helper methods */
	private static HttpClient client = new DefaultHttpClient();

	/* State Monitor */
	private static Object stateMonitor = new Object();
	private static Object connectionMonitor = new Object();
	private static Object scanMonitor = new Object();
	/** Internal attributes */
	private static IntentFilter internalIntentFilter;
	private static IntentFilter scanFilter;
	// --Initializer
	// -------------------------------------------------------------------
	// ------------------------------------------------------
	static {
		// the system services may be unavailable, e.g. without permission
		try {
			// If the lookup fails, wifiManager stays null and the failure is only logged.
			wifiManager = (WifiManager) AndroidApplication.getContext()
					.getSystemService(Context.WIFI_SERVICE);
		} catch (Exception ex) {
			Debug.log("INFO",
					"Could not obtain the wifiManager, do we have permission to do so?",
					ex);
		}
		try {
			// If the lookup fails, connectivityManager stays null and the failure is only logged.
			connectivityManager = (ConnectivityManager) AndroidApplication
					.getContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
		} catch (Exception ex) {
			Debug.log("INFO", "Could not obtain the connectivityManager, do we "
					+ "have permission to do so?", ex);
		}

		internalIntentFilter = new IntentFilter() {
			{
				addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			}
		};

		// Scan broadcasts are filtered separately, so only waitForScanResults receives them.
		scanFilter = new IntentFilter() {
			{
				addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			}
		};
	}
	// --Internal Receiver
	// ---------------------------------------------------------------------------------------------
	private static class InternalReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// detect a change in the wifi state
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				synchronized (stateMonitor) {
					stateMonitor.notifyAll();
				}
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// detect a change in the connection state
				NetworkInfo info = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Only settled states, or a broadcast with no NetworkInfo, wake waiters.
				// Intermediate states such as CONNECTING are ignored, so
				// waitForNetworkStabilization keeps blocking through them.
				if (info == null
						|| info.getState() == NetworkInfo.State.CONNECTED
						|| info.getState() == NetworkInfo.State.DISCONNECTED) {
					synchronized (connectionMonitor) {
						connectionMonitor.notifyAll();
					}
				}
			} else if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				synchronized (scanMonitor) {
					scanMonitor.notifyAll();
				}
			}
		}
	}

	// --Lifecycle
	// -------------------------------------------------------------------
	// ------------------------------------------------------
	public MobileNetworkManager() {
	}

	// --Accessors and set
	// -------------------------------------------------------------
	// ------------------------------------------------------
	public static void registerWifiLock() {
		// Counters only. A lock blocks disconnect() and disableWifi() without override, but does
		// not stop other calls from touching the adapter.
		wifiLocks++;
	}

	public static void removeWifiLock() {
		// Clamped at zero, so extra removals cannot make the count negative.
		if (wifiLocks > 0)
			wifiLocks--;
	}

	public static void registerConnectionLock() {
		connectionLocks++;
	}

	public static void removeConnectionLock() {
		if (connectionLocks > 0)
			connectionLocks--;
	}

	// --Public Methods
	// -------------------------------------------------------------------
	// ------------------------------------------------------
	public boolean disconnect() throws Exception {
		boolean rtn = false;
		// Connection locks are checked first, so the log reports them even when wifi locks are
		// also held. Returns false while any lock remains.
		if (connectionLocks > 0)
			Log.i("INFO", "Disconnect denied, " + connectionLocks
					+ " connection locks remain");
		else if (wifiLocks > 0)
			Log.i("INFO", "Disconnect denied, " + wifiLocks
					+ " wifi locks remain");
		else
			rtn = wifiManager.disconnect();
		return rtn;
	}

	/**!
	 * Determines if the wifi network is connected or connecting.
	 * @return returns true if connected, false otherwise
	 */
	public boolean isWifiConnected() {
		ConnectivityManager conMan = (ConnectivityManager) AndroidApplication
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		// CONNECTING counts as connected here, unlike hasActiveNetworkConnection().
		return wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING;
	}

	/**!
	 * Enables the wifi adapter or waits for the wifi adapter to be enabled. It
	 * blocks the thread until the wifi adapter is enabled or a predetermined
	 * time limit is reached.
	 * @return Returns true if the wifi adapter is enabled, false otherwise
	 */
	public boolean enableWifi() {
		Log.i("INFO", "Enabling wifi");
		BroadcastReceiver receiver = new InternalReceiver();
		AndroidApplication.getContext().registerReceiver(receiver,
				internalIntentFilter);
		try {
			if (wifiManager.setWifiEnabled(true)) {
				synchronized (stateMonitor) {
					// The wait is skipped when the adapter already reports ENABLED or DISABLED. In
					// that case no further state broadcast would come to wake it. Any wifi state
					// broadcast ends the wait, not only the target state, so the result is read
					// again from isWifiEnabled().
					if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED
							&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
						try {
							stateMonitor.wait(STATE_TIMEOUT);
						} catch (Exception ex) {
						}
				}
			} else
				return false;
		} finally {
			if (wifiManager.isWifiEnabled())
				Log.i("INFO", "Wifi enabled");
			else
				Log.i("INFO", "Could not enable wifi");
			AndroidApplication.getContext().unregisterReceiver(receiver);
		}
		return wifiManager.isWifiEnabled();
	}

	/**!
	 * Disables the wifi adapter by disabling the wifi adapter or waiting for
	 * the wifi adapter to be disabled. It blocks the thread until the wifi
	 * adapter is disabled or a predetermined time limit is reached. This method
	 * will NOT disable the wifi adapter if there is an existing wifi lock or
	 * connection lock.
	 * @return Returns true if the wifi adapter is disabled (or in the process
	 *         of disabling), false otherwise.
	 */
	public boolean disableWifi() {
		return disableWifi(false);
	}

	/**!
	 * Disables the wifi adapter by disabling the wifi adapter or waiting for
	 * the wifi adapter to be disabled. It blocks the thread until the wifi
	 * adapter is disabled or a predetermined time limit is reached.
	 * @param override True to override any wifi state locks
	 * @return Returns true if the wifi adapter is disabled (or in the process
	 *         of disabling), false otherwise.
	 */
	public boolean disableWifi(boolean override) {
		// Without override, any connection lock or wifi lock makes this return false before the
		// adapter is touched.
		boolean rtn = false;
		if (!override) {
			if (connectionLocks > 0) {
				Log.i("INFO", "Disable wifi denied, " + connectionLocks
						+ " connection locks remain");
				return rtn;
			} else if (wifiLocks > 0) {
				Log.i("INFO", "Disable wifi denied, " + wifiLocks
						+ " wifi locks remain");
				return rtn;
			}
		}

		Log.i("INFO", "Disabling wifi");
		BroadcastReceiver receiver = new InternalReceiver();
		AndroidApplication.getContext().registerReceiver(receiver,
				internalIntentFilter);
		try {
			if (wifiManager.setWifiEnabled(false)) {
				synchronized (stateMonitor) {
					if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED
							&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
						try {
							stateMonitor.wait(STATE_TIMEOUT);
						} catch (Exception ex) {
						}
				}
			} else
				return false;
		} finally {
			if (!wifiManager.isWifiEnabled())
				Log.i("INFO", "Wifi disabled");
			else
				Log.i("INFO", "Could not disable wifi");
			AndroidApplication.getContext().unregisterReceiver(receiver);
		}
		return !wifiManager.isWifiEnabled();
	}

	/**!
	 * Retrieves the current internal IP address using the WifiInfo of the
	 * application
	 * @return Internal IP Address of the current network connection
	 */
	public String getInternalIP() {
		String rtn = null;
		try {
			rtn = NetworkUtils.formatIpAddress(wifiManager.getConnectionInfo()
					.getIpAddress());
		} catch (Exception e) {
			// Failures come back as a string starting with "ERROR: " instead of an exception.
			rtn = "ERROR: " + e.getMessage();
		}
		return rtn;
	}

	/**!
	 * Retrieves the current external IP address using a WhatIsMyIP service.
	 * @return @see java.lang.String<p>External IP Address of the current network connection
	 */
	public String getExternalIP() throws Exception {
		String rtn = null;
		URL url = null;
		InputStream in = null;
		BufferedReader br = null;
		try {
			url = new URL("http://automation.whatismyip.com/n09230945.asp");
			in = url.openStream();
			br = new BufferedReader(new InputStreamReader(in));
			// Only the first line of the response is returned. The result is null if the stream is
			// empty.
			rtn = br.readLine();
		} finally {
			if (in != null)
				in.close();
			if (br != null)
				br.close();
		}
		return rtn;
	}

	public NetworkResponse submitRequest(RequestType type, URL url,
			Object request) throws IOException, Exception {
		return submitRequest(type, url, request, null);
	}

	public NetworkResponse submitRequest(RequestType type, URL url,
			Object request, HashMap<String, String> header) throws IOException,
			Exception {
		HttpUriRequest myRequest = null;
		try {
			// construct and execute request
			switch (type) {
			case POST:
				// The POST body is request.toString() encoded with ENCODING.
				myRequest = new HttpPost(url.toURI());
				((HttpPost) myRequest).setEntity(new ByteArrayEntity(request
						.toString().getBytes(ENCODING)));
				break;
			case PUT:
				myRequest = new HttpPut(url.toURI());
				((HttpPut) myRequest).setEntity(new ByteArrayEntity(request
						.toString().getBytes(ENCODING)));
				break;
			case GET:
				myRequest = new HttpGet(url.toURI());
				break;
			case DELETE:
				myRequest = new HttpDelete(url.toURI());
				break;
			}

			// add header to the request
			if (header != null)
				for (String key : header.keySet())
					myRequest.addHeader(key, header.get(key));

			HttpResponse response = client.execute(myRequest);
			StatusLine status = response.getStatusLine();

			NetworkResponse rtn = new NetworkResponse(status
					.getStatusCode(), status.getReasonPhrase(),
					response.getEntity().getContent());

			// consume contents
			rtn.bufferStream();
			response.getEntity().consumeContent();
			return rtn;
		} catch (Exception ex) {
			// Aborting releases the connection held by the shared client before the exception is
			// rethrown.
			if (myRequest != null)
				myRequest.abort();
			throw ex;
		}
	}

	/**!
	 * Connects to the best network using the signal level. It will give priority
	 * to previously configured networks.
	 * @return Returns true if a network is connected, false otherwise
	 * @throws Exception
	 */
	public boolean connectToBestNetwork() throws Exception {
		// Returns true at once when any network type is already connected, wifi or not. Each
		// candidate below costs up to one 15 s stabilization wait. With 3 configured and 1 open
		// network that is up to 5 × 15 s = 75 s, plus the enable and scan waits.
		if (hasActiveNetworkConnection() == NO_CONNECTION) {
			BroadcastReceiver receiver = new InternalReceiver();
			AndroidApplication.getContext().registerReceiver(receiver,
					internalIntentFilter);
			try {
				if (!wifiManager.isWifiEnabled())
					enableWifi();

				// wait for wifi manager to finish setting up
				waitForNetworkStabilization();

				if (hasActiveNetworkConnection() == NO_CONNECTION) {
					List<WifiConfiguration> myWifiConfiguration = getBestConfiguredNetworkList();
					List<ScanResult> myUnconfigured = getBestOpenNetworkList();

					// Eliminate previously configured networks from
					// unconfigured networks
					for (WifiConfiguration config : myWifiConfiguration) {
						ScanResult temp = CollectionUtils
								.fieldContains(myUnconfigured, "BSSID",
										config.BSSID, 0);
						if (temp != null)
							myUnconfigured.remove(temp);
					}

					// try the configured networks first
					for (WifiConfiguration network : myWifiConfiguration) {
						try {
							Log.i("INFO", "Attempting to connect to "
									+ network.SSID);
							// enable the selected network and try to connect
							if (wifiManager.enableNetwork(network.networkId,
									true)) {
								waitForNetworkStabilization();
								if (hasActiveNetworkConnection() != NO_CONNECTION) {
									Log.i("INFO", network.SSID
											+ " connected");
									return true;
								}
								Log
										.i("INFO", network.SSID
												+ " connected but cannot communicate");
							} else
								throw new Exception();
						} catch (Exception ex) {
							Log.i("INFO", "Could not connect to "
									+ network.SSID, ex);
						}
					}

					// then try the open networks
					for (ScanResult result : myUnconfigured) {
						WifiConfiguration network = new WifiConfiguration();
						// WifiConfiguration expects the SSID wrapped in double quotes. The
						// configured-network lookup in getBestConfiguredNetworkList compares
						// against the same quoted form.
						network.SSID = "\"" + result.SSID + "\"";
						network.BSSID = result.BSSID;
						network.status = WifiConfiguration.Status.ENABLED;
						network.allowedKeyManagement
								.set(WifiConfiguration.KeyMgmt.NONE);
						network.networkId = wifiManager
								.addNetwork(network);
						try {
							if (network.networkId != -1) {
								Log.i("INFO", "Attempting to connect to "
										+ network.SSID);
								if (wifiManager.enableNetwork(
										network.networkId, true)) {
									waitForNetworkStabilization();
									if (hasActiveNetworkConnection() != NO_CONNECTION) {
										Log.i("INFO", network.SSID
												+ " connected");
										// On success the newly added open network stays in the
										// device's network list. Only failed attempts reach the
										// removal below.
										return true;
									}
									Log
											.i("INFO", network.SSID
													+ " connected but cannot communicate");
								} else
									throw new Exception();
							} else
								throw new Exception(
										"Failed to get network id for newly added network");
						} catch (Exception ex) {
							Log.i("INFO", "Could not connect to "
									+ network.SSID, ex);
						}

						// remove network from list
						try {
							// A networkId of -1 means addNetwork failed, so there is nothing to
							// disable or remove.
							if (network.networkId != -1) {
								Log.i("INFO", "Removing open network from network list");
								wifiManager.disableNetwork(network.networkId);
								wifiManager.removeNetwork(network.networkId);
							}
						} catch (Exception e) {
							Log.w("WARNING", "Could not disable or remove attempted open network");
						}
					}
					// no good network is available if we get here
					return false;
				}
			} finally {
				AndroidApplication.getContext().unregisterReceiver(receiver);
			}
		}
		return true;
	}

	/**!
	 * Creates a best to worst configured network using the scan results and
	 * previously configured networks
	 * @return List of configured and scanned wifi networks, organized from
	 *         best to worst networks. Returns an empty list if no networks have
	 *         been scanned.
	 * @throws Exception any exception that occurred during the creation of this
	 *         array
	 */
	@SuppressWarnings("unchecked")
	public List<WifiConfiguration> getBestConfiguredNetworkList()
			throws Exception {
		List<WifiConfiguration> configuredNetworks = wifiManager
				.getConfiguredNetworks();
		List<ScanResult> availableNetworks = waitForScanResults();
		Vector<Integer> correspondingSignalList = new Vector<Integer>();
		Vector<WifiConfiguration> bestNetworkList = new Vector<WifiConfiguration>();

		if (availableNetworks != null && !availableNetworks.isEmpty())
			for (ScanResult scan : availableNetworks) {
				WifiConfiguration config;
				boolean addedToList = false;
				// A non-empty BSSID is matched first, falling back to the quoted SSID. Scans
				// without a BSSID are matched by SSID only.
				if (scan.BSSID != null && scan.BSSID.length() != 0) {
					config = CollectionUtils
							.fieldContains(configuredNetworks, "BSSID",
									scan.BSSID, 0);
					if (config == null)
						config = CollectionUtils
								.fieldContains(configuredNetworks, "SSID", "\""
										+ scan.SSID + "\"", 0);
				} else
					config = CollectionUtils
							.fieldContains(configuredNetworks, "SSID", "\""
									+ scan.SSID + "\"", 0);

				// Insertion sort keyed on scan.level, with correspondingSignalList kept
				// index-for-index parallel to bestNetworkList. A new entry goes before the first
				// entry with a lower level; equal levels go after existing ones. Example: levels
				// -70, -50 and then -60 give the order -50, -60, -70. When several scan results
				// match the same configuration, for example two BSSIDs sharing one SSID, that
				// configuration appears more than once.
				if (config != null) {
					if (bestNetworkList.size() == 0) {
						bestNetworkList.add(config);
						correspondingSignalList.add(scan.level);
					} else {
						int size = correspondingSignalList.size();
						for (int i = 0; i < size; i++)
							if (scan.level > correspondingSignalList.get(i)) {
								addedToList = true;
								bestNetworkList.add(i, config);
								correspondingSignalList.add(i, scan.level);
								break;
							}

						// if we are at the end of the array and still
						// haven't added then do so now
						if (!addedToList) {
							bestNetworkList.add(config);
							correspondingSignalList.add(scan.level);
						}
					}
				}
			}
		return bestNetworkList;
	}

	/**!
	 * Creates a array list of possible open networks to connect. It sorts the networks from best
	 * to worst signal based upon the results of wifiManager.startScan(). It only manages the
	 * networks as the android.net.wifi.ScanResult objects.
	 * @return Array List of scanned and available wifi networks, organized from
	 *         best to worst networks
	 * @throws Exception throws any exception that occurs during the creation of this
	 *         array
	 */
	@SuppressWarnings("unchecked")
	public List<ScanResult> getBestOpenNetworkList() throws Exception {
		List<ScanResult> availableNetworks = waitForScanResults();
		Vector<ScanResult> bestNetworkList = new Vector<ScanResult>();

		if (availableNetworks != null && !availableNetworks.isEmpty())
			for (ScanResult scan : availableNetworks) {
				// A scan whose capabilities name no security (WEP, PSK, EAP, SAE or OWE) is treated
				// as an open network. Flags such as [ESS] or [WPS] alone still count as open.
				if (scan.capabilities == null || !scan.capabilities.matches(".*(WEP|PSK|EAP|SAE|OWE).*")) {
					boolean addedToList = false;
					if (bestNetworkList.size() == 0)
						bestNetworkList.add(scan);
					else {
						int size = bestNetworkList.size();
						for (int i = 0; i < size; i++)
							if (scan.level > bestNetworkList.get(i).level) {
								addedToList = true;
								bestNetworkList.add(i, scan);
								break;
							}

						// if we are at the end of the array and still
						// haven't added then do so now
						if (!addedToList)
							bestNetworkList.add(scan);
					}
				}
			}
		return bestNetworkList;
	}

	/**!
	 * Determines if the application contains an active network connection
	 * using the ConnectionManager
	 * @return returns int representing a NetworkInfo.getType().
	 */
	public int hasActiveNetworkConnection() {
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();

		// Returns a ConnectivityManager type constant for a connected network. NO_CONNECTION (-1)
		// is returned otherwise.
		if (network != null && network.isConnected())
			return network.getType();
		else
			return NO_CONNECTION;
	}

	/**!
	 * Shows the connect to network dialog with specified strings and context
	 * @param context Handle of the current activity which this dialog is called
	 * @param message message of the body of the dialog
	 * @param enableOnlyButton label of the enable button, which only enables the wifi adapter
	 * @param enableAndConnectButton label of the enable-and-connect button
	 * @param doNothingButton label of the do-nothing button
	 * @param enablingTitle title to be displayed during the enabling action
	 * @param enablingWifiBody message body to be displayed during enabling of wifi
	 * @param enablingConnectionBody message body to be displayed during enabling of connection
	 * @param listener listener to be called upon completing the identified action the user chose
	 */
	public synchronized void showEnableWifiDialog(final Context context,
			final String message, final String enableOnlyButton,
			final String enableAndConnectButton, final String doNothingButton,
			final String enablingTitle, final String enablingWifiBody,
			final String enablingConnectionBody,
			final DialogResponseListener listener) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				// The work runs on a new thread because enableWifi, connectToBestNetwork and the
				// stabilization wait block for seconds. The progress dialog is posted to the UI
				// thread only when the context is an Activity. The listener is then called on this
				// worker thread, with any caught exception.
				new Thread() {
					@Override
					public void run() {
						Exception ex = null;
						// The negative button matches no case, so it only reaches the listener
						// with a null exception.
						switch (which) {
						case DialogInterface.BUTTON_NEUTRAL:
							// Enable and connect button
							try {
								if (context instanceof Activity) {
									((Activity) context)
											.runOnUiThread(new Runnable() {
												public void run() {
													// show a waiting to connect
													// dialog
													autoConnectProgress = ProgressDialog
															.show(
																	context,
																	enablingTitle,
																	enablingConnectionBody,
																	true);
												}
											});
								}
								connectToBestNetwork();
							} catch (Exception e) {
								Log.w("WARNING", e);
								ex = e;
							}
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// enable only button
							BroadcastReceiver receiver = new InternalReceiver();
							try {
								if (context instanceof Activity) {
									((Activity) context)
											.runOnUiThread(new Runnable() {
												public void run() {
													// show a waiting to enable
													// dialog
													autoConnectProgress = ProgressDialog
															.show(
																	context,
																	enablingTitle,
																	enablingWifiBody,
																	true);
												}
											});
								}
								AndroidApplication.getContext()
										.registerReceiver(receiver,
												internalIntentFilter);
								enableWifi();
								waitForNetworkStabilization();
							} catch (Exception e) {
								Log.w("WARNING", e);
								ex = e;
							}
							AndroidApplication.getContext().unregisterReceiver(
									receiver);
							break;
						}
						// The dismiss is posted after the show, so it runs once the dialog is up.
						if (context instanceof Activity) {
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									if (autoConnectProgress != null) {
										autoConnectProgress.dismiss();
										autoConnectProgress = null;
									}
								}
							});
						}
						listener.onDialogResponse(which, ex);
					}
				}.start();
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener
						.onDialogResponse(
								DialogInterface.BUTTON_NEGATIVE, null);
			}
		};

		// show the dialog box to prompt the user to enable wifi
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// The neutral and positive buttons are shown only when their labels are non-null. The
		// negative button is always added. Cancelling reports BUTTON_NEGATIVE with a null
		// exception.
		if (enableAndConnectButton != null)
			builder.setNeutralButton(enableAndConnectButton, dialogClickListener);
		if (enableOnlyButton != null)
			builder.setPositiveButton(enableOnlyButton, dialogClickListener);
		builder.setNegativeButton(doNothingButton, dialogClickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**!
	 * Gets the scan results from the wifi manager. If none are available yet,
	 * it toggles the wifi adapter, starts a scan and waits for the results.
	 * @return Returns the List of found scan results. Returns null or empty list if none
	 *         were found or could be found.
	 */
	@SuppressWarnings("unchecked")
	public List<ScanResult> waitForScanResults() {
		List<ScanResult> rtn = wifiManager.getScanResults();
		// Only a null result triggers the rescan. An empty list is returned as is. The adapter
		// toggle passes override=true, so wifi and connection locks are ignored here. It blocks
		// for up to three 15 s waits before the scan wait.
		if (rtn == null) {
			// object didn't exist, wait for it to be retrieved
			BroadcastReceiver receiver = new InternalReceiver();
			AndroidApplication.getContext().registerReceiver(receiver,
					scanFilter);
			try {
				try {
					// toggle the wifi adapter off and on before scanning
					Log.d("DEBUG", "Performing Android bug workaround for scanning networks...");
					disableWifi(true);
					enableWifi();
					waitForNetworkStabilization();
				} catch (Exception ex){}
				// If startScan() refuses, null is returned without waiting.
				if (wifiManager.startScan()) {
					synchronized (scanMonitor) {
						try {
							// wait for the scan results to return from the
							// wifiManager
							scanMonitor.wait(STATE_TIMEOUT);
						} catch (Exception ex) {
						}
					}
					// retrieve scan results
					rtn = wifiManager.getScanResults();
				} else
					return rtn;
			} finally {
				AndroidApplication.getContext().unregisterReceiver(receiver);
			}
		}
		return rtn;
	}

	// --Private Methods
	// -------------------------------------------------------------------
	// ------------------------------------------------------
	private void waitForNetworkStabilization() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null
				|| (info.getState() != NetworkInfo.State.CONNECTED && info
						.getState() != NetworkInfo.State.DISCONNECTED)) {
			Log.i("INFO", "Waiting for network stabilization...");
			// Waits at most STATE_TIMEOUT (15 s) and only when there is no active network or it
			// sits between CONNECTED and DISCONNECTED. There is a single wait and no loop, so the
			// first CONNECTED or DISCONNECTED broadcast, a null-info broadcast or the timeout ends
			// it. Callers register an InternalReceiver on internalIntentFilter first; without one,
			// nothing here notifies the monitor and the wait always runs the full timeout.
			synchronized (connectionMonitor) {
				try {
					// instead of a receiver for this hold state, we use a
					// monitor and blocking method, but we don't use it with
					// conditional statements
					connectionMonitor.wait(STATE_TIMEOUT);
				} catch (Exception ex) {
				}
			}
			Log.i("INFO", "Network stabilized");
		}

	}

}
