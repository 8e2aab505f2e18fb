/*
 * Forwards messages to android.util.Log at debug level, under TAG unless a tag is given, only
 * while the static enabled flag is true; it starts false.
 */
package com.quatelin.mobile.debug;

import android.util.Log;

/**
 * Debug logging to android.util.Log, written only while enabled is set.
 */
public class Debug {

	public static final String TAG = "Debug";

	public static boolean enabled = false;

	public static void log(String message) {
		log(TAG, message, null);
	}

	public static void log(String message, Throwable throwable) {
		log(TAG, message, throwable);
	}

	public static void log(String tag, String message, Throwable throwable) {
		if (enabled) {
			// String.valueOf turns a null message into the text "null".
			Log.d(tag, String.valueOf(message), throwable);
		}
	}
}
