package com.quatelin.mobile.syncadapters.scheduler;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.quatelin.mobile.debug.Debug;

/**
 * Sync adapter for the {@link SyncAdapterScheduler} account. Each periodic sync carries its task id
 * in its extras; a sync runs the task scheduled under that id.
 */
public class SchedulerSyncAdapter extends AbstractThreadedSyncAdapter {

	public SchedulerSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		long id = extras.getLong(SyncAdapterScheduler.BUNDLE_KEY_ID, -1);
		try {
			SyncAdapterScheduler.getScheduledTaskById(getContext(), id).execute(getContext());
			Debug.log("Scheduled task ran for id: " + id);
		} catch (Exception e) {
			Debug.log("Scheduled task failed for id: " + id, e);
			syncResult.databaseError = true;
		}
	}
}
