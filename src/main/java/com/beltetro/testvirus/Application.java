/*
 * Sets up the app when its process starts: it stores itself as the static instance, turns library
 * debug output off, installs a crash handler that logs, and sets up the shared settings store. It
 * also creates one in-app billing helper the first time one is asked for, and every caller gets
 * that same object back.
 */
package com.beltetro.testvirus;

import android.app.Activity;
import android.util.Log;

import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.billing.InAppBilling;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;

import java.util.Vector;

public class Application extends AndroidApplication {

	/**
	 * Set in onCreate; getInAppBilling passes it to the billing constructor, so a request made
	 * before onCreate would build the helper with null.
	 */
	private static Application instance = null;

	private static Vector<Activity> activityStack = new Vector<Activity>();

	private static boolean trackerSessionStarted = false;

	private static InAppBilling billing = null;

	public static InAppBilling getInAppBilling() {
		// Created on first request and cached, so MainActivity and DonateActivity work with the
		// same billing object.
		if (billing == null) {
			billing = new InAppBilling(instance);
		}

		return billing;
	}

	@Override
	public void onCreate() {
		instance = this;

		initialize();
	}

	private void initialize() {

		Debug.enabled = false;

		registerUncaughtExceptionHandler();

		// Runs after the crash handler is installed, so an exception thrown while building the
		// settings is logged by that handler.
		Settings.setInstance(new Settings(this, Constants.CFG_SETTINGS_ID, 0));
	}

	private void registerUncaughtExceptionHandler() {
		// Uncaught exceptions are logged, then passed on to the previous default handler, which
		// ends the process.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				Log.e("ERROR", "UNCAUGHT EXCEPTION", throwable);
				if (previous != null) {
					previous.uncaughtException(thread, throwable);
				}
			}
		});
	}
}
