/*
 * Before each test, starts a GraphServer, points Util.GRAPH_URL_PROPERTY at its base URL and
 * builds an activity. It then builds a FacebookAdapter for "app1" on a fresh temporary folder.
 * After each test, uploads are resumed, the server stops and the property is cleared. signIn runs
 * the sign-in activity the adapter opened and passes its result back. login uses it to reach an
 * authorized session. Recorder turns listener callbacks into strings on a blocking queue for tests
 * to wait on.
 */
package com.quatelin.mobile.social.facebook;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.android.LoginActivity;
import com.facebook.android.Util;
import com.facebook.graph.GraphServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A Graph stand-in on loopback and an adapter on an activity, with a listener that records. */
@RunWith(RobolectricTestRunner.class)
public abstract class FacebookTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected GraphServer graph;
	protected Activity activity;
	protected File workingPath;
	protected FacebookAdapter adapter;

	@Before
	public void startGraph() throws Exception {
		graph = new GraphServer("4242", "Test User");
		graph.start(0);
		// The property is set before the adapter is built, so the adapter talks to this server.
		System.setProperty(Util.GRAPH_URL_PROPERTY, graph.getBaseUrl());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		workingPath = folder.newFolder("fb");
		adapter = new FacebookAdapter(activity, "app1", workingPath);
	}

	@After
	public void stopGraph() {
		// Resuming uploads keeps a test that paused them from leaving the next test paused.
		Util.resumeUploads();
		graph.stop();
		System.clearProperty(Util.GRAPH_URL_PROPERTY);
	}

	/** Runs the sign-in screen the adapter opened and hands its answer back, as the activity would. */
	protected void signIn() throws Exception {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no sign-in screen opened", started);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		// Polls for up to 5 s, idling the main looper each time so LoginActivity's posted work
		// runs until it finishes.
		for (int i = 0; i < 500 && !login.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Hands the sign-in activity's result code and intent to the adapter with the original
		// request code.
		adapter.onActivityResult(started.requestCode, shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
	}

	/** Logs in through the sign-in screen. */
	protected void login(Recorder recorder) throws Exception {
		adapter.login(new String[] { "publish_stream" }, recorder);
		signIn();
		// A successful login reports "Authorized" under the login result id.
		recorder.expect("complete " + FacebookAdapter.LOGIN_ACTIVITY_RESULT_ID + " Authorized");
	}

	/** Records callbacks as "complete id response", "canceled id", "error id code subcode", "throwable id msg". */
	protected static class Recorder extends FacebookAdapterListener {
		/**
		 * Callbacks can come from other threads, so a blocking queue lets tests wait for each
		 * event in order.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Progress goes to a copy-on-write list because the upload thread adds entries while the
		 * test reads them. Progress is kept out of events, so next and expect never see it.
		 */
		final List<long[]> progress = new CopyOnWriteArrayList<long[]>();

		String next() throws InterruptedException {
			// Waits up to 10 s; a null means no callback came, and the test fails.
			String event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no callback", event);
			return event;
		}

		void expect(String prefix) throws InterruptedException {
			String event = next();
			// Only a prefix is matched, because responses carry server-made JSON that varies.
			if (!event.startsWith(prefix)) {
				throw new AssertionError("expected " + prefix + " but got " + event);
			}
		}

		@Override
		public void onComplete(int id, String response) {
			events.add("complete " + id + " " + response);
		}

		@Override
		public void onDataUploaded(long completed, long total) {
			progress.add(new long[] { completed, total });
		}

		@Override
		public void onCanceled(int id) {
			events.add("canceled " + id);
		}

		@Override
		public void onError(int id, int code, int subcode, String msg) {
			// Calls the base listener first so its own handling, such as the login redirect, still
			// runs.
			super.onError(id, code, subcode, msg);
			events.add("error " + id + " " + code + " " + subcode);
		}

		@Override
		public void onError(int id, Throwable t) {
			super.onError(id, t);
			events.add("throwable " + id + " " + t.getMessage());
		}
	}
}
