/*
 * Robolectric tests for SyncAdapterScheduler and SchedulerSyncAdapter. Scheduling a ScheduledTask
 * class registers one periodic sync on the account type and authority declared by the app's
 * sync-adapter meta-data, and the task's id travels in that sync's extras. When the sync adapter
 * performs a sync, it looks that id up and runs the task. newProcess clears the scheduler's two
 * static caches between steps, so every later lookup has to come from state the scheduler stored
 * rather than from memory.
 */
package com.quatelin.mobile.syncadapters.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.SystemClock;

import com.quatelin.date.Reoccurrence;
import com.quatelin.date.Reoccurrence.Interval;
import com.quatelin.mobile.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterSchedulerTest {

	/**
	 * Counts executions in a static field so the test can see that onPerformSync really ran it;
	 * setUp resets the count because statics outlive a single test.
	 */
	public static class TaskA implements ScheduledTask {
		static int runs;

		public void execute(Context context) {
			runs++;
		}
	}

	/**
	 * Does nothing; it exists as a second, distinct class, so scheduling it yields a second id and
	 * a second periodic sync.
	 */
	public static class TaskB implements ScheduledTask {
		public void execute(Context context) {
		}
	}

	private Context context;
	/**
	 * Read from the same string resource that the scheduler reads through Context.getResources(),
	 * as the overriding wrapper in refusesDefaultProviderAndKeepsNoTask shows.
	 */
	private String authority;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		authority = context.getString(R.string.fxr_syncadapter_scheduler_Provider);
		// Cleared first so that a task list cached by an earlier test in the same JVM cannot
		// satisfy this test's lookups.
		newProcess();
		TaskA.runs = 0;
	}

	/** Drops the scheduler's cached list, as a fresh process (the sync's) starts without it. */
	private static void newProcess() throws Exception {
		for (String name : new String[] { "schedulerSettings", "taskList" }) {
			Field field = SyncAdapterScheduler.class.getDeclaredField(name);
			field.setAccessible(true);
			// Both fields are static, so the instance argument is null, and null empties each
			// cache.
			field.set(null, null);
		}
	}

	/** Reads one android: attribute of the root of the xml resource that a service's meta-data names. */
	private String syncAdapterAttribute(ServiceInfo service, int attr) throws Exception {
		XmlResourceParser xml = service.loadXmlMetaData(context.getPackageManager(), "android.content.SyncAdapter");
		// Skips START_DOCUMENT and any other events up to the root element, whose attributes carry
		// contentAuthority and accountType.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		// With a one-element attribute array, the requested attribute lands at index 0.
		return context.getResources().obtainAttributes(xml, new int[] { attr }).getString(0);
	}

	private List<PeriodicSync> syncs(Account account) {
		// Queried afresh on every use, because each schedule or remove call changes the
		// ContentResolver state behind it.
		return ContentResolver.getPeriodicSyncs(account, authority);
	}

	@Test
	public void schedulesRunsAndRemovesTasks() throws Exception {
		// The system finds the sync adapter through its service's meta-data.
		ServiceInfo service = context.getPackageManager().queryIntentServices(new Intent("android.content.SyncAdapter"),
				PackageManager.GET_META_DATA).get(0).serviceInfo;
		// Ties the resource string to the authority the manifest declares; the accountType read
		// next is the type under which the scheduler's account is looked up.
		assertEquals(authority, syncAdapterAttribute(service, android.R.attr.contentAuthority));
		String accountType = syncAdapterAttribute(service, android.R.attr.accountType);

		long id = SyncAdapterScheduler.scheduleTask(context, TaskA.class, new Reoccurrence(Interval.HOURS, 1));
		Account account = AccountManager.get(context).getAccountsByType(accountType)[0];
		assertTrue(ContentResolver.getSyncAutomatically(account, authority));
		assertEquals(1, syncs(account).size());
		// The id in the extras under BUNDLE_KEY_ID is the only thing the sync adapter receives to
		// find the task.
		assertEquals(id, syncs(account).get(0).extras.getLong(SyncAdapterScheduler.BUNDLE_KEY_ID));
		// PeriodicSync.period is in seconds, so Interval.HOURS with 1 gives 3600.
		assertEquals(3600, syncs(account).get(0).period);

		// Scheduling the class again keeps its id and replaces the period.
		SystemClock.sleep(10);
		assertEquals(id, SyncAdapterScheduler.scheduleTask(context, TaskA.class, new Reoccurrence(Interval.MINUTES, 30)));
		assertEquals(1, syncs(account).size());
		// 30 minutes gives 1800 seconds, and the count stays at 1, so the old periodic sync was
		// replaced rather than a second one added.
		assertEquals(1800, syncs(account).get(0).period);

		// The sync runs in its own process, with the provider the system acquires for the authority.
		newProcess();
		ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(authority);
		// A null here would mean no provider is registered for the authority in this environment.
		assertNotNull(provider);
		SyncResult result = new SyncResult();
		// The extras come from the stored periodic sync, and the caches are empty at this point,
		// so the task can only be found through persisted state.
		new SchedulerSyncAdapter(context, true).onPerformSync(account, syncs(account).get(0).extras, authority, provider, result);
		assertEquals(1, TaskA.runs);
		// hasError covers both soft and hard errors.
		assertFalse(result.hasError());

		SystemClock.sleep(10);
		long idB = SyncAdapterScheduler.scheduleTask(context, TaskB.class, new Reoccurrence(Interval.DAYS, 1));
		// A different class gets a new id, and both periodic syncs then coexist.
		assertNotEquals(id, idB);
		assertEquals(2, syncs(account).size());
		SyncAdapterScheduler.removeTask(context, TaskA.class);
		assertEquals(1, syncs(account).size());
		// Removing by class dropped only TaskA's sync; the one left carries TaskB's id.
		assertEquals(idB, syncs(account).get(0).extras.getLong(SyncAdapterScheduler.BUNDLE_KEY_ID));

		SystemClock.sleep(10);
		SyncAdapterScheduler.scheduleTask(context, TaskA.class, new Reoccurrence(Interval.DAYS, 1));
		// Clears every periodic sync, including the TaskA sync just scheduled again.
		SyncAdapterScheduler.removeAllTasks(context);
		assertEquals(0, syncs(account).size());
		// With the cache dropped, the lookup of idB must fail, which shows that the removal
		// reached stored state and not only memory.
		newProcess();
		try {
			SyncAdapterScheduler.getScheduledTaskById(context, idB);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void refusesDefaultProviderAndKeepsNoTask() throws Exception {
		// Wraps the real context so that only the provider string resolves to "DEFAULT"; every
		// other resource lookup passes through unchanged.
		Context unset = new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				return new Resources(getAssets(), super.getResources().getDisplayMetrics(), super.getResources().getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.fxr_syncadapter_scheduler_Provider ? "DEFAULT" : super.getString(id);
					}
				};
			}
		};
		try {
			SyncAdapterScheduler.scheduleTask(unset, TaskA.class, new Reoccurrence(Interval.HOURS, 1));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NOT SET"));
		}
		Account account = AccountManager.get(context).getAccounts()[0];
		// The refusal leaves no periodic sync under either "DEFAULT" or the real authority.
		assertEquals(0, ContentResolver.getPeriodicSyncs(account, "DEFAULT").size());
		assertEquals(0, syncs(account).size());
		newProcess();
		try {
			SyncAdapterScheduler.getScheduledTaskById(context, 0);
			fail();
		} catch (Exception e) {
			// After dropping the caches, the stored list is reported as empty, so the refused call
			// recorded nothing.
			assertTrue(e.getMessage(), e.getMessage().contains("TaskList Size: 0"));
		}
	}

	@Test
	public void unknownTaskIdFailsTheSyncAndRunsNothing() throws Exception {
		long id = SyncAdapterScheduler.scheduleTask(context, TaskA.class, new Reoccurrence(Interval.HOURS, 1));
		try {
			// Only one task has been scheduled, so id + 1 was never issued.
			SyncAdapterScheduler.getScheduledTaskById(context, id + 1);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
		}
		Bundle extras = new Bundle();
		extras.putLong(SyncAdapterScheduler.BUNDLE_KEY_ID, id + 1);
		SyncResult result = new SyncResult();
		Account account = AccountManager.get(context).getAccounts()[0];
		// A null provider is enough, because the id does not resolve; the adapter reports a hard
		// error in the SyncResult instead of throwing, and TaskA never runs.
		new SchedulerSyncAdapter(context, true).onPerformSync(account, extras, authority, null, result);
		assertTrue(result.hasHardError());
		assertEquals(0, TaskA.runs);

		SyncAdapterScheduler.removeTask(context, id + 1);
		assertEquals(1, syncs(account).size());
		// Removing an id that does not exist leaves the real task and its sync untouched.
		assertNotNull(SyncAdapterScheduler.getScheduledTaskById(context, id));
	}
}
