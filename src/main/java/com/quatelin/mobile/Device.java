/*
 * Static Android helpers that read device facts through a Context: telephony ID, natural screen
 * orientation, account names that look like emails, and core count, plus two vibration calls. Each
 * call fetches its system service afresh, and the only stored state is a fixed list of lowercase
 * model identifiers.
 */
package com.quatelin.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Device {

	/**
	 * Returns defaultValue only when the lookup throws; if getDeviceId returns null, null is
	 * returned instead.
	 */
	public static String getDeviceId(Context context, String defaultValue) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			defaultValue = manager.getDeviceId();
		} catch (Exception e) {
		}

		return defaultValue;
	}


	/**
	 * Determine the natural orientation of a given device
	 * 
	 * @return Configuration.ORIENTATION_LANDSCAPE (2) if the device is naturally landscape,
	 *         otherwise Configuration.ORIENTATION_PORTRAIT (1)
	 */
	public static int getDeviceDefaultOrientation(Context context) {

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = context.getResources().getConfiguration();

		int rotation;
		// API level 8 and later use getRotation; older levels fall back to getOrientation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			rotation = windowManager.getDefaultDisplay().getRotation();
		else
			rotation = windowManager.getDefaultDisplay().getOrientation();

		// For example, rotation 90 with a portrait configuration means the unrotated screen is
		// wider than tall, so landscape is returned; rotation 0 with portrait falls through to the
		// manufacturer check.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
		// if rotation is 0 or 180 and orientation is landscape
		// or if rotation is 90 or 270 and orientation is portrait
				((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		else {
			// Amazon Kindle Fire devices are treated as landscape by default
			if (android.os.Build.MANUFACTURER.equals("Amazon") && android.os.Build.MODEL.startsWith("KF"))
				return Configuration.ORIENTATION_LANDSCAPE;
			else
				return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	public static void makeVibrate(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A single fixed 125 millisecond pulse.
		v.vibrate(125);
	}

	public static void makeVibrate(Context context, long[] pattern, int repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern alternates wait and vibrate durations in milliseconds; repeat is the index to
		// loop from, or -1 to play once.
		vibrator.vibrate(pattern, repeat);
	}

	public static List<String> getEmailAccounts(Context context) {
		List<String> data = new ArrayList<String>();
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			for (Account account : accounts) {
				// A name containing an at sign is kept; a bare username is dropped.
				if (account != null && account.name != null && account.name.contains("@")) {
					data.add(account.name);
				}
			}
		} catch (Exception e) {
			// Any failure returns the names gathered so far, possibly an empty list.
			Log.i("INFO", "Missing permissions to access user accounts");
		}
		return data;
	}

	public static int getNumberOfCores() {
		// Counts processors available to the VM now, which can be fewer than the hardware has.
		return Runtime.getRuntime().availableProcessors();
	}

	// Known Galaxy S3 model identifiers
	private static Vector<String>	GALAXY_S3	= new Vector<String>() {

													{
														// Double-brace initialization fills an anonymous
														// Vector subclass with sixteen lowercase model
														// strings.
														add("gt-i9300");
														add("gt-i9305");
														add("shv-e210k");
														add("shv-e210l");
														add("shv-3210s");
														add("sgh-t999");
														add("sgh-i747");
														add("sgh-n064");
														add("sgh-n035");
														add("sch-j021");
														add("sch-r530");
														add("sch-i535");
														add("sph-l710");
														add("gt-i9308");
														add("sch-i939");
														add("sph-l720");
													}														};
}
