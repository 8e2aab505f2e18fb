/*
 * Stand-in for Google's static map service (maps.googleapis.com/maps/api/staticmap) that
 * StaticGoogleMap.retrieve asks for a map image. Runs are not to reach it, so this small HTTP server
 * on loopback takes its place (StaticGoogleMap.BASE_URL set to http://127.0.0.1:getPort() and any
 * path): it answers each GET with a plain PNG image of the size its size=WIDTHxHEIGHT parameter
 * asks for, one flat map-background color, and a request without a valid size with 400.
 */
package com.google.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StaticMapServer {

	private static final Pattern SIZE = Pattern.compile("(?:^|&)size=(\\d{1,4})x(\\d{1,4})(?:&|$)");

	/** The flat color of every image, RGB */
	private static final int BACKGROUND = 0xE5E3DF;

	private final HttpServer server;

	/**
	 * Starts the server on a free loopback port.
	 */
	public StaticMapServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				Matcher size = SIZE.matcher(query == null ? "" : query);
				byte[] body = null;
				if ("GET".equals(exchange.getRequestMethod()) && size.find()) {
					int width = Integer.parseInt(size.group(1));
					int height = Integer.parseInt(size.group(2));
					if (width > 0 && height > 0) {
						body = png(width, height);
					}
				}
				if (body != null) {
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} else {
					exchange.sendResponseHeaders(400, -1);
				}
				exchange.close();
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

	/**
	 * A PNG of one color: 8-bit RGB, every row unfiltered.
	 */
	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (BACKGROUND >> 16);
			row[2 + x * 3] = (byte) (BACKGROUND >> 8);
			row[3 + x * 3] = (byte) BACKGROUND;
		}
		for (int y = 0; y < height; y++) {
			deflater.write(row);
		}
		deflater.close();

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream chunk = new DataOutputStream(out);
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		chunk.writeInt(data.length);
		chunk.write(name);
		chunk.write(data);
		chunk.writeInt((int) crc.getValue());
	}
}
