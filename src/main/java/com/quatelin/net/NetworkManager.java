/*
 * Provides a process-wide network helper: getInstance picks a subclass by OS.name through
 * reflection and caches it, and other systems get this base class. Downloads run through
 * downloadToBuffer, which the file and string variants wrap. It uses the static DEFAULT_TIMEOUT
 * and the optional user agent, and reports progress to an UpdateableObject. submitRequest opens
 * raw HTTP requests and reports success or IOException through notifyConnection. notifyConnection
 * shares a static lock and flag with waitForConnection, so any thread can block until a connection
 * is recorded. Interface queries list hardware and local addresses, while the Wi-Fi and firewall
 * methods throw in this class.
 */
package com.quatelin.net;

import com.quatelin.gui.UpdateableObject;
import com.quatelin.os.OS;
import com.quatelin.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class NetworkManager
{
	protected final static String RAW_SIZE = "rawSize";
	
	public static boolean DEBUG = false;

	public static String ENCODING = "UTF-8";
	
	/**
	 * Built once in the static block below; if URL construction failed it would stay null, since
	 * the exception is ignored.
	 */
	public static URL testUrl = null;
	
	static
	{
		try
		{
			testUrl = new URL("http://www.google.com");
		}
		catch (Exception e) {	}
	}
	
	public enum RequestType
	{
		POST, GET, PUT, DELETE
	}

	private static NetworkManager instance = null;
	
	/**
	 * Read timeout for downloadToBuffer, shared by every instance because it is static.
	 */
	protected static int DEFAULT_TIMEOUT = 10000;
	
	protected static Object connectionLock = new Object();
	
	/**
	 * Guarded by connectionLock; in this class it is written only by notifyConnection and read by
	 * waitForConnection.
	 */
	protected static boolean hasConnection = false;

	/**
	 * Increases the timeout by a quarter of its current value
	 */
	public static void increaseTimeout()
	{
		// Integer division drops the fraction: 10000 becomes 12500, but any value from 0 to 3
		// stays unchanged because a quarter of it is 0.
		DEFAULT_TIMEOUT += (DEFAULT_TIMEOUT / 4);
	}
	
	public static int getTimeout()
	{
		return DEFAULT_TIMEOUT;
	}
	
	public static void setTimeout(int timeout)
	{
		DEFAULT_TIMEOUT = timeout;
	}
	
	public static NetworkManager getInstance()
	{
		NetworkManager instance = null;
		
		// Once a singleton exists it is returned without checking the OS again.
		if (NetworkManager.instance != null)
		{
			return NetworkManager.instance;
		}
		
		// Android, Windows and Mac load their subclass by name through reflection; every other OS
		// gets a plain NetworkManager.
		switch (OS.name)
		{
			case ANDROID:
				try
				{
					final Class selectedClass = Class.forName("com.quatelin.mobile.net.MobileNetworkManager");
					NetworkManager.instance = (NetworkManager) selectedClass.newInstance();
				}
				catch (Exception e)
				{
					// The local instance is still null here, so a failed load returns null and
					// leaves the singleton unset; the next call tries again.
					return instance;
				}
				break;
			case WINDOWS:
			case MAC:
				try
				{
					final Class selectedClass = Class.forName("com.quatelin.net.PcNetworkManager");
					NetworkManager.instance = (NetworkManager) selectedClass.newInstance();
				}
				catch (Exception e)
				{
					return instance;
				}
				break;
			default:
				NetworkManager.instance = new NetworkManager();
				break;
		}

		return NetworkManager.instance;
	}

	private String userAgent = null;

	public void setUserAgent(String agent)
	{
		this.userAgent = agent;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public boolean disconnect() throws Exception
	{
		throw new Exception("Not currently supported");
	}

	public boolean enableWifi() throws Exception
	{
		throw new Exception("Not currently supported");
	}

	public boolean disableWifi() throws Exception
	{
		throw new Exception("Not currently supported");
	}

	public List<Firewall> detectFirewalls() throws Exception
	{
		return detectFirewalls(false);
	}
	
	public List<Firewall> detectFirewalls(boolean againstWL) throws Exception
	{
		throw new Exception("Not currently supported");
	}
	
	public String getFirstRawMac() throws Exception
	{
		// Returns the first non-loopback interface that reports a hardware address, in enumeration
		// order.
		Enumeration<NetworkInterface> net = NetworkInterface.getNetworkInterfaces();
		NetworkInterface tnet;
		
		while (net.hasMoreElements())
		{
			tnet = net.nextElement();
			
			if (!tnet.isLoopback() && tnet.getHardwareAddress() != null)
				return NetworkUtils.formatRawAddress(tnet.getHardwareAddress());
		}
		
		// Reached only when no interface qualifies.
		throw new Exception("No mac address found");
	}

	public String[] getMacAddresses() throws Exception
	{
		ArrayList<String> macs = new ArrayList<String>(5);
		Enumeration<NetworkInterface> net = NetworkInterface.getNetworkInterfaces();
		NetworkInterface tnet;
		
		while (net.hasMoreElements())
		{
			tnet = net.nextElement();
			
			if (!tnet.isLoopback() && tnet.getHardwareAddress() != null)
				macs.add(NetworkUtils.formatAddress(tnet.getHardwareAddress()));
		}

		// With no qualifying interface the result is an empty array rather than an exception,
		// unlike getFirstRawMac.
		String[] m = new String[macs.size()];

		macs.toArray(m);
		
		return m;
	}
	
	public boolean isFileAvailable(URL url)
	{
		HttpURLConnection con = null;
		
		boolean isAvailable;
		
		int responseCode;
		
		try
		{
			con = (HttpURLConnection) url.openConnection();
			
			// getResponseCode performs the request; only an exact 200 counts as available, so 204
			// or 404 both yield false.
			responseCode = con.getResponseCode();
			
			if (responseCode == 200)
			{
				if (con != null)
					con.disconnect();
				
				isAvailable = true;
			}
			else
			{
				if (con != null)
					con.disconnect();
				
				isAvailable = false;
			}
		}
		catch (Exception e)
		{
			// Network and cast failures, such as a URL that does not open an HttpURLConnection,
			// report the file as unavailable.
			isAvailable = false;
			
			if (con != null)
				con.disconnect();
		}
		catch (Throwable e)
		{
			// Errors are not swallowed: the connection is released and the throwable is rethrown.
			if (con != null)
				con.disconnect();
			
			throw e;
		}
		
		return isAvailable;
	}
	
	public void downloadFile(URL url, File loc) throws Exception
	{
		downloadFile(url, loc, null);
	}

	public void downloadFile(URL url, File loc, UpdateableObject update) throws Exception
	{
		// The file is created or truncated before any download starts, and it is closed in the
		// finally even when the download throws.
		FileOutputStream out = new FileOutputStream(loc);
		
		try
		{
			downloadToBuffer(url, out, update);
			
			out.flush();
		}
		finally
		{
			out.close();
		}
	}

	public String downloadToString(URL url, UpdateableObject update) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		downloadToBuffer(url, out, update);
		
		out.flush();
		out.close();
		
		// toString decodes the bytes with the platform default charset, not ENCODING.
		return out.toString();
	}
	
	public BasicNetworkResponse downloadToBuffer(URL url, OutputStream out, UpdateableObject update) throws Exception
	{
		URLConnection con;

		InputStream in = null;
		
		BasicNetworkResponse res = new BasicNetworkResponse();
		
		try
		{
			con = url.openConnection();
			
			if (userAgent != null)
			{
				con.setRequestProperty("User-Agent", userAgent);
			}

			// Only the read timeout is set; connecting uses the connection's own default.
			con.setReadTimeout(DEFAULT_TIMEOUT);
			con.setDoInput(true);
			con.setDoOutput(false);

			in = con.getInputStream();
			
			// The input stream is opened before the 303 check. A See Other answer restarts the
			// download at the Location header into the same stream, and this call's finally still
			// closes its own input.
			if (con instanceof HttpURLConnection && ((HttpURLConnection)con).getResponseCode() == 303) 
			{
				res = downloadToBuffer(new URL(con.getHeaderField("Location")), out, update);
				
				return res;
			}

			String rawSize;
			
			// A rawSize header wins over Content-Length as the progress maximum; if it does not
			// parse as an int the maximum is left unset rather than falling back to
			// Content-Length.
			if (update != null && (rawSize = con.getHeaderField(RAW_SIZE)) != null)
			{
				try
				{
					update.setMaximum(Integer.parseInt(rawSize));
				}
				catch (Exception e) {}
			}
			else if (update != null && con.getContentLength() != -1)
			{
				update.setMaximum(con.getContentLength());
			}

			Utils.streamCopy(in, out, update);
			
			if (con instanceof HttpURLConnection)
			{
				// Status is read after the body is copied; for a 303 the returned response comes
				// from the recursive call and carries the Location URL.
				res.responseCode = ((HttpURLConnection)con).getResponseCode();
				res.responseMessage = ((HttpURLConnection)con).getResponseMessage();
			}
			
			res.url = url.toExternalForm();
		}
		finally
		{
			// The caller's stream is flushed but not closed here; closing it is left to the
			// caller.
			if (out != null)
				out.flush();
			
			if (in != null)
				in.close();
		}
		
		return res;
	}
	
	public String getInternalIP()
	{
		String s = "No Connection";

		try
		{
			// Only the first four bytes are formatted, giving a dotted IPv4 form; any failure
			// leaves the "No Connection" text.
			byte[] rawIp = InetAddress.getLocalHost().getAddress();

			// bytes are masked so each octet prints unsigned
			s = new StringBuilder()

			.append(Integer.toString(rawIp[0] & 0xFF)).append(".")

			.append(Integer.toString(rawIp[1] & 0xFF)).append(".")

			.append(Integer.toString(rawIp[2] & 0xFF)).append(".")

			.append(Integer.toString(rawIp[3] & 0xFF))

			.toString();
		}
		catch (Exception e)
		{

		}

		return s;
	}

	public String getExternalIP() throws Exception
	{
		URL url = null;

		InputStream in = null;

		BufferedReader br = null;

		try
		{
			// Only the first line of the reply is returned, or null if the reply is empty; the
			// stream is closed in the finally whether or not reading succeeds.
			url = new URL("http://automation.whatismyip.com/n09230945.asp");

			in = url.openStream();

			br = new BufferedReader(new InputStreamReader(in));

			return br.readLine();
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}

			if (br != null)
			{
				br.close();
			}
		}
	}

	public String getHostName()
	{
		String s = "Host could not be resolved";

		try
		{
			// Despite the method name, this yields the local host's textual IP address; a
			// resolution failure returns the fallback text.
			s = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{

		}

		return s;
	}

	public void disableCertificateValidation(HttpsURLConnection con) throws Exception
	{
		// Use the platform's default trust managers for certificate chains
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		TrustManager[] trustManagers = tmf.getTrustManagers();

		// Install the trust managers
		SSLContext sc = SSLContext.getInstance("TLS");
		// A fresh SecureRandom seeds this context, and the resulting factory is set on the given
		// connection only, not as the global default.
		sc.init(null, trustManagers, new SecureRandom());

		con.setSSLSocketFactory(sc.getSocketFactory());
	}

	public void disableHostVerification(HttpsURLConnection con) throws Exception
	{
		// Use the platform's default HostnameVerifier
		HostnameVerifier hostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		// Sets the verifier on this connection only, leaving the class-wide default unchanged.
		con.setHostnameVerifier(hostVerifier);
	}

	/**
	 * Blocks until a connection has been reported through notifyConnection.
	 */
	public void waitForConnection()
	{
		try
		{
			synchronized (connectionLock)
			{
				// The loop re-checks after every wakeup. An interrupt ends the wait, even with no
				// connection, and stays set on the thread.
				while (!hasConnection)
				{
					connectionLock.wait();
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Records the connection state and wakes threads blocked in waitForConnection.
	 */	
	public void notifyConnection(boolean val)
	{
		try
		{
			synchronized (connectionLock)
			{
				// Passing false also wakes waiters, but they loop back to waiting since the flag
				// is still false.
				hasConnection = val;
				connectionLock.notifyAll();
			}
		}
		catch (Exception e) {}
	}
	
	public NetworkResponse submitRequest(RequestType type, URL url, Object request) throws IOException, Exception
	{
		return submitRequest(type, url, request, null);
	}

	public NetworkResponse submitRequest(RequestType type, URL url, Object request, HashMap<String, String> header) throws IOException, Exception
	{
		// Requests sent without an explicit content type are labelled binary/octet-stream.
		return submitRequest(type, url, "binary/octet-stream", request, header);
	}
	
	/**
	 * 
	 * @param type the type of request
	 * @param url the associated url
	 * @param contentType the appropriate content type (ex : binary/octet-stream)
	 * @param request the request data, written as its string form
	 * @param header additional request headers, applied to POST and PUT requests
	 * @return the response for the opened connection
	 */
	public NetworkResponse submitRequest(RequestType type, URL url, String contentType, Object request, Map<String, String> header) throws IOException, Exception
	{
		HttpURLConnection hc;

		OutputStream out = null;

		try
		{
			hc = (HttpURLConnection) url.openConnection();

			// Content-Type is set for every method, including GET and DELETE, which send no body.
			hc.setRequestProperty("Content-Type", contentType);
			hc.setDoInput(true);

			switch (type)
			{
				case POST:
				case PUT:
					hc.setRequestMethod(type.name());
					hc.setDoOutput(true);
	
					if (header != null)
					{
						for (String key : header.keySet())
						{
							// addRequestProperty appends, so a key already set, such as
							// Content-Type, gets a second value rather than being replaced.
							hc.addRequestProperty(key, header.get(key));
						}
					}
	
					// Headers must be in place before connect, since the connection rejects
					// property changes once connected.
					hc.connect();
	
					if (request != null)
					{
						out = hc.getOutputStream();				
						// The body is the object's toString encoded with ENCODING; a null request
						// sends no body.
						out.write(request.toString().getBytes(ENCODING));
						out.flush();
						out.close();
					}
					break;
				case GET:
				case DELETE:
					// GET and DELETE are handed on without connect being called here.
					hc.setRequestMethod(type.name());
					hc.setDoOutput(false);
					break;
			}
			
			NetworkResponse response = new NetworkResponse(hc);
			
			try
			{
				// Success is reported through the static singleton so waiting threads wake; any
				// exception from this report is ignored.
				instance.notifyConnection(true);
			}
			catch (Exception e) {}
			
			return response;
		}
		catch (IOException e)
		{
			try
			{
				// An IOException marks the network as down before being rethrown; other exceptions
				// leave the connection state alone.
				instance.notifyConnection(false);
			}
			catch (Exception ex) {}
			
			throw e;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Covers failures between getOutputStream and the explicit close.
			if (out != null)
				out.close();
		}
	}
}
