/*
 * Stand-in for the old Facebook Android SDK's Util (com.facebook.android), which no package registry
 * serves: its log switch and the pause, resume and cancel controls of uploads, plus the HTTP calls to
 * the Graph service. The Graph base URL is the system property com.facebook.android.graph_url (a run
 * points it at a stand-in on this machine); without it, Facebook's own address is used.
 */
package com.facebook.android;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class Util {

	/** System property holding the Graph service's base URL */
	public static final String GRAPH_URL_PROPERTY = "com.facebook.android.graph_url";

	public static boolean ENABLE_LOG = false;

	private static final Object lock = new Object();

	private static boolean paused = false;

	private static final Set<Long> canceled = new HashSet<Long>();

	private Util() {
	}

	/** Thrown inside an upload whose task id was canceled. */
	static class CanceledException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	public static void pauseUploads() {
		synchronized (lock) {
			paused = true;
		}
	}

	public static void resumeUploads() {
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
	}

	public static void cancelUpload(long taskId) {
		synchronized (lock) {
			canceled.add(taskId);
			lock.notifyAll();
		}
	}

	static String graphUrl() {
		String url = System.getProperty(GRAPH_URL_PROPERTY, "https://graph.facebook.com/");
		return url.endsWith("/") ? url : url + "/";
	}

	static void log(String message) {
		if (ENABLE_LOG) {
			Log.d("Facebook-Util", message);
		}
	}

	/**
	 * Sends one Graph request. Strings go in the query (GET, DELETE) or a form body (POST); File and
	 * byte[] values make the body multipart. With a DataListener the body is an upload with the given
	 * task id: it is written in chunks, waits while uploads are paused and stops when canceled.
	 *
	 * @return the response body
	 * @throws FacebookError with the body as its message when the service refuses the request
	 */
	static String request(String graphPath, String method, Map<String, Object> params, long taskId,
			DataListener listener) throws IOException {
		String boundary = "----fbstub" + Long.toHexString(System.nanoTime());
		boolean multipart = false;
		for (Object value : params.values()) {
			multipart |= value instanceof File || value instanceof byte[];
		}

		Vector<InputStream> pieces = new Vector<InputStream>();
		long total = 0;
		String form = null;
		if (multipart) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"');
				if (value instanceof File) {
					head.append("; filename=\"").append(((File) value).getName())
							.append("\"\r\nContent-Type: application/octet-stream");
					total += ((File) value).length();
				} else if (value instanceof byte[]) {
					head.append("; filename=\"").append(entry.getKey())
							.append("\"\r\nContent-Type: application/octet-stream");
					total += ((byte[]) value).length;
				}
				total += add(pieces, head.append("\r\n\r\n").toString());
				if (value instanceof File) {
					pieces.add(new FileInputStream((File) value));
				} else if (value instanceof byte[]) {
					pieces.add(new ByteArrayInputStream((byte[]) value));
				} else {
					total += add(pieces, String.valueOf(value));
				}
				total += add(pieces, "\r\n");
			}
			total += add(pieces, "--" + boundary + "--\r\n");
		} else {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}
			}
			form = query.toString();
		}

		String url = graphUrl() + graphPath;
		boolean hasBody = multipart || "POST".equals(method);
		if (!hasBody && form.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + form;
		} else if (!multipart) {
			total += add(pieces, form);
		}
		log(method + " " + url);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			if (hasBody) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode((int) total);
				connection.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary="
						+ boundary : "application/x-www-form-urlencoded");
				InputStream in = new SequenceInputStream(pieces.elements());
				OutputStream out = connection.getOutputStream();
				try {
					write(in, out, total, taskId, listener);
				} finally {
					in.close();
				}
				out.close();
			}

			int status = connection.getResponseCode();
			String response = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			log(status + " " + response);
			if (status >= 400) {
				throw new FacebookError(response);
			}
			return response;
		} finally {
			connection.disconnect();
			if (listener != null) {
				synchronized (lock) {
					canceled.remove(taskId);
				}
			}
		}
	}

	private static long add(Vector<InputStream> pieces, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		pieces.add(new ByteArrayInputStream(bytes));
		return bytes.length;
	}

	private static void write(InputStream in, OutputStream out, long total, long taskId, DataListener listener)
			throws IOException {
		byte[] chunk = new byte[listener == null ? 8192 : Math.max(1, listener.getWriteChunkSize())];
		long completed = 0;
		while (true) {
			int length = 0;
			int read;
			while (length < chunk.length && (read = in.read(chunk, length, chunk.length - length)) > 0) {
				length += read;
			}
			if (length == 0) {
				break;
			}
			if (listener != null) {
				waitForUpload(taskId);
			}
			out.write(chunk, 0, length);
			completed += length;
			if (listener != null) {
				listener.onDataUploaded(completed, total);
			}
		}
	}

	private static void waitForUpload(long taskId) throws IOException {
		synchronized (lock) {
			while (paused && !canceled.contains(taskId)) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			if (canceled.contains(taskId)) {
				throw new CanceledException();
			}
		}
	}

	static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

}
