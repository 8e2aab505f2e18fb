/*
 * Keeps one SchedulerSyncAdapter for the whole process, made on the first onCreate under a static
 * lock, and returns its binder to each bind.
 */
package com.quatelin.mobile.syncadapters.scheduler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the system binds to run {@link SchedulerSyncAdapter}.
 */
public class SchedulerSyncAdapterService extends Service {

	private static final Object lock = new Object();
	private static SchedulerSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (lock) {
			if (syncAdapter == null) {
				// The application context is used because the adapter outlives this service
				// instance.
				syncAdapter = new SchedulerSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
