/*
 * Stand-in for the external-IP service (automation.whatismyip.com) that NetworkManager.getExternalIP
 * asks for the caller's public address at a URL fixed in the code. Runs are not to reach it, so
 * this small HTTP server on loopback takes its place as the JVM's proxy (http.proxyHost/http.proxyPort
 * set to this machine and getPort()): it answers every GET, whatever host the request names, with
 * the address the request came from, as the service answers its caller's own address.
 */
package com.whatismyip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ExternalIpProxy {

	private final HttpServer server;

	/**
	 * Starts the server on a free loopback port.
	 */
	public ExternalIpProxy() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes("UTF-8");
				int status = "GET".equals(exchange.getRequestMethod()) ? 200 : 405;
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (status == 200) {
					out.write(body);
				}
				out.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
