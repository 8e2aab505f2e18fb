/*
 * Stand-in for Facebook's Graph service (a sign-in and social host that cannot be had here): a plain
 * HTTP server on loopback that keeps one user, the tokens it issued, albums, wall posts, photo and
 * video uploads and friends in memory and answers the Graph paths the SDK stand-in calls from them.
 * Refusals are HTTP 400/404 with a Graph JSON error body {"error":{"message","type","code",
 * "error_subcode"}}. Friends come from addFriend; expireTokens ends every issued token's lifetime.
 */
package com.facebook.graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphServer implements HttpHandler {

	/** Lifetime of an issued token in seconds (60 days) */
	public static final long TOKEN_LIFETIME = 60L * 24 * 3600;

	private final String userId;

	private final String userName;

	/** Issued tokens and their expiry in ms */
	private final Map<String, Long> tokens = new HashMap<String, Long>();

	private final Map<String, JSONObject> albums = new LinkedHashMap<String, JSONObject>();

	/** Posts, photos and videos by id */
	private final Map<String, JSONObject> objects = new LinkedHashMap<String, JSONObject>();

	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	private final JSONArray friends = new JSONArray();

	private long nextId = 1000;

	private HttpServer server = null;

	private ExecutorService executor = null;

	/** A Graph refusal */
	private static class GraphException extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final int code;
		final int subcode;

		GraphException(int status, int code, int subcode, String message) {
			super(message);
			this.status = status;
			this.code = code;
			this.subcode = subcode;
		}
	}

	public GraphServer(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	/** Listens on loopback; port 0 picks a free port. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String getBaseUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public synchronized void addFriend(String id, String name) throws Exception {
		friends.put(new JSONObject().put("id", id).put("name", name));
	}

	public synchronized void expireTokens() {
		for (Map.Entry<String, Long> token : tokens.entrySet()) {
			token.setValue(System.currentTimeMillis() - 1);
		}
	}

	/** The stored album, post, photo or video with this id, or null */
	public synchronized JSONObject getObject(String id) {
		return albums.containsKey(id) ? albums.get(id) : objects.get(id);
	}

	/** The uploaded bytes of a photo or video, or null */
	public synchronized byte[] getUpload(String id) {
		return uploads.get(id);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object response;
		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			byte[] body = read(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
			} else {
				parseForm(new String(body, "UTF-8"), params);
			}
			synchronized (this) {
				response = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1),
						params, files, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
			}
		} catch (GraphException e) {
			status = e.status;
			try {
				JSONObject error = new JSONObject().put("message", e.getMessage())
						.put("type", e.code == 190 ? "OAuthException" : "GraphMethodException").put("code", e.code);
				if (e.subcode != 0) {
					error.put("error_subcode", e.subcode);
				}
				response = new JSONObject().put("error", error);
			} catch (Exception je) {
				response = "";
			}
		} catch (Exception e) {
			// A broken or canceled request body: nothing is stored.
			exchange.close();
			return;
		}

		byte[] bytes = response instanceof byte[] ? (byte[]) response : response.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type",
				response instanceof byte[] ? "image/jpeg" : "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object route(String method, String path, Map<String, String> p, Map<String, byte[]> files,
			String base) throws Exception {
		String[] parts = path.split("/");
		if (path.equals("oauth/authorize") && method.equals("POST")) {
			if (p.get("client_id") == null) {
				throw new GraphException(400, 101, 0, "Missing client_id parameter.");
			}
			return issueToken();
		}
		if (path.equals("oauth/access_token") && method.equals("GET")) {
			if (tokens.remove(p.get("fb_exchange_token")) == null) {
				throw new GraphException(400, 190, 467, "Invalid OAuth access token.");
			}
			return issueToken();
		}
		if (path.equals("oauth/access_token") && method.equals("DELETE")) {
			return tokens.remove(p.get("access_token")) != null;
		}
		if (parts.length == 2 && parts[1].equals("picture") && method.equals("GET")) {
			for (JSONObject photo : objects.values()) {
				if (parts[0].equals(photo.optString("album"))) {
					return uploads.get(photo.getString("id"));
				}
			}
			throw new GraphException(404, 100, 0, "(#100) No picture for " + parts[0]);
		}

		// The token is read only from the access_token parameter. An Authorization header is
		// ignored here, unlike the real service, which also accepts the token in that header.
		Long expiry = tokens.get(p.get("access_token"));
		if (p.get("access_token") == null) {
			throw new GraphException(400, 2500, 0, "An active access token must be used.");
		} else if (expiry == null) {
			throw new GraphException(400, 190, 467, "Invalid OAuth access token.");
		} else if (expiry < System.currentTimeMillis()) {
			throw new GraphException(400, 190, 463, "Session has expired.");
		}

		String owner = parts[0].equals("me") ? userId : parts[0];
		if (parts.length == 1 && method.equals("GET") && owner.equals(userId)) {
			return new JSONObject().put("id", userId).put("name", userName);
		}
		if (parts.length == 1 && method.equals("DELETE")) {
			// Any stored album, post, photo or video is removed for any valid token, with no check
			// of who owns it. The real service refuses to delete objects the token's user may not
			// delete.
			if (albums.remove(owner) == null && objects.remove(owner) == null) {
				throw new GraphException(400, 100, 0, "(#100) Unsupported delete request.");
			}
			uploads.remove(owner);
			return true;
		}
		if (path.equals("me/friends") && method.equals("GET")) {
			return new JSONObject().put("data", friends);
		}
		if (path.equals("me/albums") && method.equals("GET")) {
			JSONArray data = new JSONArray();
			for (JSONObject album : albums.values()) {
				JSONObject copy = new JSONObject(album.toString());
				for (JSONObject photo : objects.values()) {
					if (album.getString("id").equals(photo.optString("album"))) {
						copy.put("picture", base + album.getString("id") + "/picture");
					}
				}
				data.put(copy);
			}
			return new JSONObject().put("data", data);
		}
		if (path.equals("me/albums") && method.equals("POST")) {
			if (p.get("name") == null) {
				throw new GraphException(400, 100, 0, "(#100) Invalid parameter: name");
			}
			JSONObject album = new JSONObject().put("id", String.valueOf(nextId++)).put("name", p.get("name"))
					.put("description", p.get("message")).put("privacy", p.get("privacy"));
			albums.put(album.getString("id"), album);
			return new JSONObject().put("id", album.getString("id"));
		}
		if (path.equals("me/feed") && method.equals("POST")) {
			if (p.get("message") == null) {
				throw new GraphException(400, 100, 0, "(#100) Missing message");
			}
			JSONObject post = new JSONObject().put("id", userId + "_" + nextId++).put("message", p.get("message"));
			objects.put(post.getString("id"), post);
			return new JSONObject().put("id", post.getString("id"));
		}
		if (parts.length == 2 && (parts[1].equals("photos") || path.equals("me/videos")) && method.equals("POST")) {
			if (!owner.equals(userId) && !albums.containsKey(owner)) {
				throw new GraphException(400, 100, 0, "(#100) Invalid album id " + owner);
			}
			if (files.isEmpty()) {
				throw new GraphException(400, 324, 0, "(#324) Requires upload file");
			}
			JSONObject upload = new JSONObject().put("id", String.valueOf(nextId++)).put("type", parts[1]);
			if (!owner.equals(userId)) {
				upload.put("album", owner);
			}
			for (Map.Entry<String, String> param : p.entrySet()) {
				if (!param.getKey().equals("access_token")) {
					upload.put(param.getKey(), param.getValue());
				}
			}
			objects.put(upload.getString("id"), upload);
			uploads.put(upload.getString("id"), files.values().iterator().next());
			return new JSONObject().put("id", upload.getString("id"));
		}
		throw new GraphException(400, 2500, 0, "Unknown path components: /" + path);
	}

	private JSONObject issueToken() throws Exception {
		String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(nextId++);
		tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
		return new JSONObject().put("access_token", token).put("expires_in", TOKEN_LIFETIME);
	}

	private static void parseForm(String form, Map<String, String> params) throws IOException {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int split = pair.indexOf('=');
			if (split > 0) {
				params.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"),
						URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
			Map<String, byte[]> files) throws IOException {
		byte[] next = ("\r\n--" + boundary).getBytes("UTF-8");
		int pos = indexOf(body, ("--" + boundary).getBytes("UTF-8"), 0);
		while (pos >= 0) {
			int start = pos + boundary.length() + 2;
			if (start + 1 >= body.length || body[start] == '-') {
				return;
			}
			start += 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), start);
			int end = indexOf(body, next, headerEnd);
			if (headerEnd < 0 || end < 0) {
				throw new IOException("Truncated multipart body");
			}
			String headers = new String(body, start, headerEnd - start, "UTF-8");
			int nameAt = headers.indexOf("name=\"") + 6;
			String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, end);
			if (headers.contains("filename=\"")) {
				files.put(name, data);
			} else {
				params.put(name, new String(data, "UTF-8"));
			}
			pos = end + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
