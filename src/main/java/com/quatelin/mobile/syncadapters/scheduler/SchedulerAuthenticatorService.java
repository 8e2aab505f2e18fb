/*
 * Creates one SchedulerAuthenticator per service instance in onCreate and returns its binder on
 * each bind, so onBind needs onCreate to have run first.
 */
package com.quatelin.mobile.syncadapters.scheduler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the system binds to reach {@link SchedulerAuthenticator}.
 */
public class SchedulerAuthenticatorService extends Service {

	private SchedulerAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new SchedulerAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
