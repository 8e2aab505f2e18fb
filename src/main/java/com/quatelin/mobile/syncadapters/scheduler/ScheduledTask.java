package com.quatelin.mobile.syncadapters.scheduler;

import android.content.Context;

/**
 * A task that {@link SyncAdapterScheduler} runs in the background on each sync of its period.
 * Implementations need a public no-argument constructor: each run makes a new instance.
 */
public interface ScheduledTask {

	/**
	 * Runs the task on the sync adapter's thread.
	 * @param context the sync adapter's {@link Context}
	 * @throws Exception when the task fails; the sync is reported as failed
	 */
	void execute(Context context) throws Exception;
}
