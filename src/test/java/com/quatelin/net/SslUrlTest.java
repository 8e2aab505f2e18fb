/*
 * Tests key stores and socket factories built by SSL, SSID's text round trip, and URL resolution
 * in URLFactory. A self-signed server certificate is loaded from test resources and served by a
 * local TLS server. That server is trusted only through a store built from its PEM, and the
 * default trust store refuses it.
 */
package com.quatelin.net;

import static org.junit.Assert.*;

import com.quatelin.io.VerifiableDataObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

/** SSID, SSL key stores and socket factories, URLFactory. */
public class SslUrlTest {
	private InputStream res(String name) {
		// Names are resolved relative to this class's package, com/quatelin/net.
		return getClass().getResourceAsStream(name);
	}

	@Test
	public void keyStoresAndSocketFactories() throws Exception {
		// the PKCS12 store is kept as base64 text (test resources are filtered)
		byte[] p12 = Base64.getMimeDecoder().decode(res("server.p12.b64").readAllBytes());
		KeyStore keys = SSL.getKeyStore(new ByteArrayInputStream(p12), "PKCS12", "secret".toCharArray());
		byte[] pem = res("server.pem").readAllBytes();
		// Supplies the same PEM twice in one stream, to show how several certificates under one
		// alias are stored.
		VerifiableDataObject twoCerts = () -> new ByteArrayInputStream((new String(pem, "UTF-8") + new String(pem, "UTF-8")).getBytes("UTF-8"));
		KeyStore trust = SSL.createKeyStore(Collections.singletonList(new CertificateEntry<VerifiableDataObject>("server", twoCerts)));
		List<String> aliases = Collections.list(trust.aliases());
		Collections.sort(aliases);
		// The first certificate takes the entry's alias, and the second gets the alias with a "-1"
		// suffix.
		assertEquals(Arrays.asList("server", "server-1"), aliases);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "secret".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port, and the backlog of 2 matches the two client attempts.
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress());
		// Serves exactly two connections and writes byte 42 to each; an exception from a failed
		// handshake is swallowed, so the loop goes on to the second connection.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 2; i++) {
				try {
					server.accept().getOutputStream().write(42);
				} catch (Exception e) {
				}
			}
		});
		t.start();
		try {
			// trusted only through the created store
			SSLSocketFactory trusting = SSL.getSocketFactory(keys, trust, "secret");
			// Reading 42 shows that the handshake succeeded with the store built from the PEM.
			assertEquals(42, trusting.createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort()).getInputStream().read());
			try {
				// The naive factory uses default trust, so the self-signed certificate makes the
				// read throw an SSLException.
				SSL.getNaiveSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort()).getInputStream().read();
				fail("the default trust store must refuse the self-signed server");
			} catch (SSLException expected) {
			}
		} finally {
			// Closing the server socket also ends an accept call that is still waiting.
			server.close();
		}
		try {
			// A null stream must fail instead of returning a store.
			SSL.getKeyStore(null, "x".toCharArray());
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void ssidAndUrls() throws Exception {
		// The string form parses back to the same name and strength; a name given without a
		// strength gets 0.0.
		SSID ssid = new SSID(new SSID("home", 4.5).toString());
		assertEquals("home", ssid.getName());
		assertEquals(4.5, ssid.getStrength(), 0);
		assertEquals(0.0, new SSID("plain").getStrength(), 0);

		// res:/name is looked up next to the class, then from the class path's root
		assertNotNull(URLFactory.getURL("res:/server.pem", SslUrlTest.class).openStream());
		assertNotNull(URLFactory.getURL("res:/com/quatelin/net/server.pem", SslUrlTest.class).openStream());
		// "this:" resolves to where the class's code lives, which exists on disk.
		assertTrue(new File(URLFactory.getURL("this:", SslUrlTest.class).toURI()).exists());
		// With a string base, res:/a/b becomes the base followed by the path.
		assertEquals(new URL("http://h/a/b"), URLFactory.getURL("res:/a/b", "http://h"));
		URL dynamic = URLFactory.generateDynamicURL("x", new ByteArrayInputStream("abc".getBytes("UTF-8")));
		// A dynamic URL is "dynamic:" plus the given name, and opening it streams the supplied
		// bytes.
		assertEquals("dynamic:x", dynamic.toString());
		assertEquals("abc", new String(dynamic.openStream().readAllBytes(), "UTF-8"));
	}
}
