package com.quatelin.mobile.syncadapters.scheduler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

import com.quatelin.date.Reoccurrence;
import com.quatelin.mobile.R;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.utils.TwoWayMap;

/**
 *  SyncAdapater Scheduler can be used to schedule any {@link ScheduledTask} to
 *  operate on a given period/interval.
 *  
 *  Each task will be assigned an ID which can be used to modify the task later.
 *  Only one task of any given type may be scheduled, adding another will cause
 *  the current task period to be modified, and returns the currently scheduled
 *  task ID.
 *  
 *  Use getScheduledTaskById to return an instance of a scheduled task.
 * 
 */
final public class SyncAdapterScheduler {
	public static final String BUNDLE_KEY_ID = "taskId";
	
	private static final String DEFAULT_PROVIDER = "DEFAULT";
	// Settings  identifiers
	private static final String SETTINGS_ID = "com.quatelin.mobile.syncadapter.scheduler.SyncScheduler";
	private static final String SETTINGS_KEY = "taskList";
    /**
     * MODE_MULTI_PROCESS exists only from API 11. Older builds pass MODE_PRIVATE, so the list
     * written by one process may not be reread by another there.
     */
    private static final int SETTINGS_MODE = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE); 
	
	private static final String ACCOUNT_NAME = "SyncScheduler";
	private static final String ACCOUNT_TYPE = "com.quatelin.mobile.syncadapters.scheduler.Account";
	
	private static Settings schedulerSettings = null;
	private static TwoWayMap<Long, String> taskList = null;
	
	// Private - static only
	private SyncAdapterScheduler() {}
	
	/**
	 * <p>
	 * Schedules a task of the supplied type to execute on a period of #reoccurrence.interval.
	 * Returns a unique identifier to represent the task
	 * 
	 * <p>
	 * If a task of the supplied type is already scheduled, it's period is
	 * updated on the new interval.
	 * 
	 *  @throws Exception Failure will occur if the app is not properly configured 
	 *  with a <b>ContentProvider</b>, or input is bad.
	 *  
	 * @param context Application {@link Context} or Activity that can produce it
	 * @param executionClass  A {@link ScheduledTask} class that will run in the background
	 * @param reoccurrence of how often the task will run
	 * @return {@link Long} unique identifer assigned for the task
	 * @throws Exception 
	 */
	public synchronized static long scheduleTask(Context context, Class<? extends ScheduledTask> executionClass, Reoccurrence reoccurrence) throws Exception {
		init(context);
		// A new task's id is its scheduling time in milliseconds. Two different classes scheduled
		// in the same millisecond would get the same key.
		long id = System.currentTimeMillis();
		
		// Re-scheduling a class keeps its old id. The bundle then matches the existing periodic
		// sync, so addPeriodicSync replaces its period instead of adding a second sync.
		if(taskList.values().contains(executionClass.getName())) {
			id = taskList.getKey(executionClass.getName());
		}
		
		// Add to tasklist and save
		taskList.put(id, executionClass.getName());
		// The entry is saved before the sync is registered. On failure the catch below removes it
		// again, including a task that was only being re-scheduled.
		save();
		
		// Add the sync account
		SyncAdapterScheduler.addSyncAccount(context);
		
		try {
			// This throws when the provider string was left at its placeholder, which sends
			// control to the rollback below.
			checkProvider(context);
			
			Bundle bundle = new Bundle();
			bundle.putLong(BUNDLE_KEY_ID, id);
			
			Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
			ContentResolver.setSyncAutomatically(account, context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider), true);
			// Reoccurrence.interval is in milliseconds but addPeriodicSync takes seconds, e.g.
			// 3600000 ms becomes 3600 s.
			ContentResolver.addPeriodicSync(account, context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider), bundle, reoccurrence.interval / 1000L);
			
			Debug.log("Periodic sync set for period: " + reoccurrence.interval / 1000L);
			return id;
		} catch (Exception e) {
			removeTask(context,id);
			Debug.log("Could not add periodic sync");
			// Only the message of the underlying failure is kept in the new exception.
			throw new Exception("Could not schedule task, period sync failed: " + e.getMessage());
		}
	}
	
	/**
	 * Removes all currently scheduled tasks
	 * @param context
	 */
	public static void removeAllTasks(Context context) throws Exception {
		init(context);
		for(Long id : new ArrayList<Long>(taskList.keySet())) {
			removeTask(context, id.longValue());
		}
	}
	
	/**
	 * Attempts to remove a scheduled task of supplied type if one exists
	 * @param context
	 * @param executionClass
	 */
	public static void removeTask(Context context, Class<? extends ScheduledTask> executionClass) throws Exception {
		init(context);
		// getKey gives null when no task of this class is scheduled, so this is then a no-op.
		Long id = taskList.getKey(executionClass.getName());
		if(id != null)
		{
			removeTask(context, id.longValue());
		}
	}
	
	
	/**
	 * Removes a scheduled task by its id
	 * @param context
	 * @param id
	 */
	public static void removeTask(Context context, long id) throws Exception {
		init(context);
		// Unknown ids are ignored without error.
		if(taskList.containsKey(id)) {
			// Remove from tasklist and save
			taskList.remove(Long.valueOf(id));
			save();
			
			// Make sure account exists
			SyncAdapterScheduler.addSyncAccount(context);
			
			try {	
				Bundle bundle = new Bundle();
				// The extras must equal the bundle given to addPeriodicSync, because a periodic
				// sync is matched by account, authority and extras.
				bundle.putLong(BUNDLE_KEY_ID, id);
				
				Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
				ContentResolver.setSyncAutomatically(account, context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider), true);
				ContentResolver.removePeriodicSync(account, context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider), bundle);
				Debug.log("Periodic sync removed for id: " + id);
			} catch (Exception e) {
				Debug.log("Could not remove periodic sync for id: " + id);
				// The task is already gone from the saved list when this is thrown.
				throw new Exception ("Could not remove task for id: " + id);
			}
		}
	}
	
	/**
	 * Returns an instance of the scheduled task
	 * @param context
	 * @param id
	 * @return ScheduledTask
	 * @throws Exception
	 */
	public static ScheduledTask getScheduledTaskById(Context context, long id) throws Exception {
		init(context);
		if(! taskList.containsKey(id)) {
			String msg = "Task id does not exist: " + id + " TaskList Size: " + taskList.size() + " Keys: " + taskList.keySet();
			throw new Exception(msg);
		}
		
		String className = taskList.get(id);
		if(className == null) {
			throw new Exception("No task specified for id: " + id);
		}
		// The stored class name must name a class with a public no-argument constructor.
		return (ScheduledTask) Class.forName(className).newInstance();
	}
	
	
	// ------------------------------------------------
	// Private methods
	
	private static void init(Context context) {
		// Init settings
		if(schedulerSettings == null) {
			// Settings and the task list are cached in statics after the first call, and later
			// contexts reuse them.
			schedulerSettings = new Settings(context, SETTINGS_ID, SETTINGS_MODE);
			schedulerSettings.setCommitType(Settings.CommitType.Synchronous);
		}
		
		// Get the list
		if(taskList == null) {
			// An empty map is used when nothing has been stored yet.
			taskList = (TwoWayMap<Long, String>) schedulerSettings.get(SETTINGS_KEY, new TwoWayMap<Long,String>());
		}
	}
	
	private static void save() throws Exception {
		if(taskList != null) {
			schedulerSettings.put(SETTINGS_KEY, taskList);
		}
	}
	
	private static void addSyncAccount(Context context) {
		Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		// This returns false when the account exists or could not be added. Either case is only
		// logged and the caller carries on.
		if (!accountManager.addAccountExplicitly(account, null, null)) {
			Debug.log("Could not add account, perhaps it already exists");
		} else {
			Debug.log("SyncScheduler Account added");
		}
	}

	private static void checkProvider(Context context) throws Exception {
		String provider = context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider);
		// The library ships the provider string as "DEFAULT". The app must override it with its
		// own authority.
		if(provider == null || provider.equals(DEFAULT_PROVIDER)) {
			Toast.makeText(context, "DEVELOPER: SyncAdapterScheduler string setting " +
					"fxr.syncadapter.scheduler.Provider NOT SET",Toast.LENGTH_LONG).show();
			throw new Exception("DEVELOPER: SyncAdapterScheduler string setting " +
					"fxr.syncadapter.scheduler.Provider NOT SET");
		}
	}
}
