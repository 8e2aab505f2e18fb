/*
 * Stand-in for a Sendy newsletter server's subscribe API (an outside PHP host). It serves POST
 * /subscribe on loopback, keeps its lists and their subscribers in memory, and answers "1" or the
 * refusal text Sendy gives for what it was sent.
 */
package sendy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SendyServer {

	private final Map<String, Set<String>> lists = new HashMap<String, Set<String>>();
	private HttpServer server;

	/**
	 * A server knowing the given list ids, each with no subscribers yet.
	 */
	public SendyServer(String... listIds) {
		for (String id : listIds) {
			lists.put(id, new HashSet<String>());
		}
	}

	/**
	 * Starts listening on a free loopback port.
	 */
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/subscribe", this::subscribe);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The base URL, to which the API's paths are appended.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized Set<String> getSubscribers(String listId) {
		return new HashSet<String>(lists.get(listId));
	}

	private void subscribe(HttpExchange exchange) throws java.io.IOException {
		String reply;
		int status = 200;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			reply = "Method not allowed.";
		} else {
			reply = answer(readForm(exchange.getRequestBody()));
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String answer(Map<String, String> form) {
		String email = form.get("email");
		String list = form.get("list");
		if (email == null || email.isEmpty() || list == null || list.isEmpty()) {
			return "Some fields are missing.";
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "Invalid email address.";
		}
		Set<String> subscribers = lists.get(list);
		if (subscribers == null) {
			return "Invalid list ID.";
		}
		if (!subscribers.add(email.toLowerCase())) {
			return "Already subscribed.";
		}
		return "1";
	}

	private static Map<String, String> readForm(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1) {
			body.write(buffer, 0, count);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}
}
