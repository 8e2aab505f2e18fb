package com.quatelin.mobile.application;

import android.app.Application;
import android.content.Context;

/**
 * Base application that makes its context reachable from library code that has none at hand.
 * The context is captured in attachBaseContext, so subclasses need not call super.onCreate().
 */
public class AndroidApplication extends Application {

	private static Context context = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		context = this;
	}

	public static Context getContext() {
		return context;
	}
}
