/*
 * Tests NetworkManager and DownloadableFile against a loopback HTTP server that is started before
 * each test and stopped after it. The tests cover downloads with progress reporting, request
 * methods and headers, the connection gate that blocks waiters after a failed request, lookup of
 * the external IP through a proxy, local MAC and IP reporting, and the choice of subclass by OS.
 * All tests share the singleton in nm; the OS test swaps the static instance and then restores it.
 */
package com.quatelin.net;

import static org.junit.Assert.*;

import com.quatelin.gui.UpdateableObject;
import com.quatelin.net.NetworkManager.RequestType;
import com.quatelin.os.OS;
import com.sun.net.httpserver.HttpServer;
import com.whatismyip.ExternalIpProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NetworkManager and DownloadableFile against a loopback HTTP server. */
public class NetworkManagerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/**
	 * The shared singleton; localIdentityAndInstancePerOs puts this same object back after
	 * replacing it.
	 */
	private final NetworkManager nm = NetworkManager.getInstance();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the OS choose a free port; a backlog of 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The request body is read in full before replying, so the echo can include it.
			String req = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			String path = ex.getRequestURI().getPath();
			int status = 200;
			byte[] body;
			// /file serves the 11 bytes "hello world"; /echo replies with the method, the X-Test
			// header and the body, separated by spaces; any other path gets 404 "missing".
			if (path.equals("/file")) body = "hello world".getBytes("UTF-8");
			else if (path.equals("/echo")) body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " " + req).getBytes("UTF-8");
			else { status = 404; body = "missing".getBytes("UTF-8"); }
			// The fixed length equals the body size, so clients see an exact Content-Length.
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Built from the port actually bound, since 0 was requested.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadsWithProgress() throws Exception {
		// Slot 0 records the maximum and slot 1 the last value reported.
		final int[] progress = new int[2];
		UpdateableObject update = new UpdateableObject() {
			public void setMaximum(int maximum) { progress[0] = maximum; }
			public void setValue(int value) { progress[1] = value; }
		};
		File f = tmp.newFile();
		nm.downloadFile(new URL(base + "/file"), f, update);
		assertEquals("hello world", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		// {11, 11}: the maximum was set to the 11-byte content length, and the final value reached
		// all 11 bytes.
		assertArrayEquals(new int[] {11, 11}, progress);
		assertEquals("hello world", nm.downloadToString(new URL(base + "/file"), null));
		assertEquals(200, nm.downloadToBuffer(new URL(base + "/file"), new ByteArrayOutputStream(), null).responseCode);
		assertTrue(nm.isFileAvailable(new URL(base + "/file")));
		// A 404 counts as not available.
		assertFalse(nm.isFileAvailable(new URL(base + "/missing")));
	}

	@Test
	public void submitRequestAndConnectionGate() throws Exception {
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("X-Test", "yes");
		NetworkResponse r = nm.submitRequest(RequestType.POST, new URL(base + "/echo"), "data", header);
		assertEquals(200, r.responseCode);
		assertEquals("POST yes data", new String(r.getStream().readAllBytes(), "UTF-8"));
		r = nm.submitRequest(RequestType.GET, new URL(base + "/missing"), null);
		assertEquals(404, r.responseCode);
		// For a 404 the body can still be buffered and read, giving "missing".
		assertTrue(r.bufferStream());
		assertEquals("missing", new String(r.getStream().readAllBytes(), "UTF-8"));
		r = nm.submitRequest(RequestType.PUT, new URL(base + "/echo"), "data", header);
		assertEquals("PUT yes data", new String(r.getStream().readAllBytes(), "UTF-8"));
		r = nm.submitRequest(RequestType.DELETE, new URL(base + "/echo"), null);
		// With no header map, getFirst returns null and the server prints "null"; the empty body
		// leaves a trailing space.
		assertEquals("DELETE null ", new String(r.getStream().readAllBytes(), "UTF-8"));

		int refused;
		// Binds, notes the port and closes the socket, so nothing should be listening there and
		// the connection is expected to be refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			refused = s.getLocalPort();
		}
		try {
			nm.submitRequest(RequestType.GET, new URL("http://127.0.0.1:" + refused + "/"), null);
			fail("a refused connection must throw");
		} catch (IOException expected) {
		}
		// the failed request closed the gate; the next good one opens it
		Thread waiter = new Thread(nm::waitForConnection);
		waiter.start();
		waiter.join(300);
		// Still alive after 300 ms means waitForConnection is blocking while the gate is closed.
		assertTrue(waiter.isAlive());
		nm.submitRequest(RequestType.GET, new URL(base + "/file"), null);
		waiter.join(5000);
		// The successful request released the waiter within 5 seconds.
		assertFalse(waiter.isAlive());
	}

	@Test
	public void externalIpThroughProxyStandIn() throws Exception {
		ExternalIpProxy proxy = new ExternalIpProxy();
		// Routes plain HTTP through the local proxy, which answers so that the reported external
		// IP is 127.0.0.1.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(proxy.getPort()));
		try {
			assertEquals("127.0.0.1", nm.getExternalIP());
		} finally {
			// Cleared in finally so later tests do not route through a stopped proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop();
		}
	}

	@Test
	public void localIdentityAndInstancePerOs() throws Exception {
		// On this host getInstance returns the base class, not a subclass.
		assertSame(NetworkManager.class, nm.getClass());
		for (String mac : nm.getMacAddresses())
			assertTrue(mac, mac.matches("([0-9A-F]{2}:)+[0-9A-F]{2}"));
		InetAddress local = InetAddress.getLocalHost();
		// Compared only when the local host address is IPv4.
		if (local instanceof Inet4Address)
			assertEquals(local.getHostAddress(), nm.getInternalIP());

		// Nulling the private static instance makes getInstance choose again, here with OS.name
		// set to MAC, which yields PcNetworkManager.
		Field instance = NetworkManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		OS.OSType name = OS.name;
		try {
			OS.name = OS.OSType.MAC;
			instance.set(null, null);
			assertSame(PcNetworkManager.class, NetworkManager.getInstance().getClass());
		} finally {
			// Restores the OS name and the original singleton, so the other tests keep using nm.
			OS.name = name;
			instance.set(null, nm);
		}
	}

	@Test
	public void downloadableFileLeavesFileOrNothing() throws Exception {
		// a/b does not exist yet; the successful download creates the missing parent directories.
		File dir = new File(tmp.getRoot(), "a/b");
		DownloadableFile ok = new DownloadableFile(new File(dir, "f.txt").getPath(), new URL(base + "/file"));
		assertTrue(ok.download());
		assertTrue(ok.isDownloaded());
		assertEquals("hello world", new String(Files.readAllBytes(ok.toPath()), "UTF-8"));
		DownloadableFile bad = new DownloadableFile(new File(dir, "g.txt").getPath(), new URL(base + "/missing"));
		assertFalse(bad.download());
		assertFalse(bad.isDownloaded());
		// The failed download left neither g.txt nor any partial file in the directory.
		assertArrayEquals(new String[] {"f.txt"}, dir.list());
		// a destination that cannot be replaced is a failure
		File busy = new File(dir, "busy");
		// busy is a non-empty directory, so no downloaded file can take its place.
		assertTrue(new File(busy, "x").mkdirs());
		assertFalse(new DownloadableFile(busy.getPath(), new URL(base + "/file")).download());
	}
}
