package com.quatelin.utils;

import com.quatelin.gui.UpdateableObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * General helpers.
 */
public class Utils {

	/**
	 * A fresh random string, e.g. for a purchase's developer payload.
	 */
	public static String getRandomData() {
		return UUID.randomUUID().toString();
	}

	public static long streamCopy(InputStream in, OutputStream out) throws Exception {
		return streamCopy(in, out, null);
	}

	/**
	 * Copies in to its end into out, closing neither. The update, when given, is told the number
	 * of bytes copied so far after each read.
	 */
	public static long streamCopy(InputStream in, OutputStream out, UpdateableObject update) throws Exception {
		if (in == null || out == null) {
			throw new Exception("Null stream");
		}
		byte[] buffer = new byte[8192];
		long total = 0;
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			total += count;
			if (update != null) {
				update.setValue((int) total);
			}
		}
		out.flush();
		return total;
	}

	/**
	 * Asks the runtime to release unused memory.
	 */
	public static void freeMemory() {
		System.runFinalization();
		System.gc();
	}
}
