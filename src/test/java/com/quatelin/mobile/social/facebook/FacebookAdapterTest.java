/*
 * Tests FacebookAdapter end to end against the GraphServer set up by FacebookTestBase. They cover
 * login, restore from Settings, logout, cancelling and token extension, then albums, posts,
 * uploads and the async data service. Each action reports through a Recorder, whose queued strings
 * the tests read with next or match with expect. id pulls the object id out of a response. The
 * server's stored objects are then inspected to confirm what was sent.
 */
package com.quatelin.mobile.social.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.quatelin.JSON.JSONObject;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.social.SocialAdapter.DataType;
import com.quatelin.mobile.social.SocialAdapter.Privacy;
import com.quatelin.mobile.social.SocialAdapterDataListener;
import com.quatelin.mobile.social.SocialContact;
import com.quatelin.mobile.social.SocialPath;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FacebookAdapterTest extends FacebookTestBase {

	private static final int LOGIN = FacebookAdapter.LOGIN_ACTIVITY_RESULT_ID;

	/**
	 * Parses the JSON that starts at the first '{' of an event string such as "complete <id>
	 * {...}" and returns its "id" field.
	 */
	private static String id(String event) throws Exception {
		return new JSONObject(event.substring(event.indexOf('{'))).getString("id");
	}

	private File file(int size) throws Exception {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < size; i++) {
			// write(int) keeps only the low 8 bits of i * 7, which gives varied, repeatable
			// content.
			out.write(i * 7);
		}
		out.close();
		return file;
	}

	@Test
	public void loginRestoreAccountInfoAndLogout() throws Exception {
		Recorder recorder = new Recorder();
		login(recorder);
		assertTrue(adapter.isLoggedIn());

		// A new adapter restores id, token and expiry from Settings.
		FacebookAdapter restored = new FacebookAdapter(activity, null, null);
		assertEquals("app1", restored.getId());
		assertTrue(restored.isLoggedIn());
		restored.getAccountInfo(recorder);
		recorder.expect("complete " + FacebookAdapter.ACCOUNT_INFO_RESPONSE + " {");

		adapter.openPage("1234");
		assertEquals("fb://page/1234", shadowOf(activity).getNextStartedActivity().getDataString());

		adapter.logout();
		// Logout finishes asynchronously, so the test polls for up to 5 s (500 × 10 ms).
		for (int i = 0; i < 500 && adapter.isLoggedIn(); i++) {
			Thread.sleep(10);
		}
		assertFalse(adapter.isLoggedIn());
		assertNull(Settings.getInstance().getString(FacebookAdapter.FACEBOOK_ACCESS_TOKEN, null));
		// After logout the pre-login data holds no token and an expiry of "0".
		assertArrayEquals(new String[] { null, "0" }, adapter.getPreLoginData());
		// The Graph service no longer takes the token.
		restored.getAccountInfo(recorder);
		// The restored adapter still holds the old token, and the server now rejects it with code
		// 190 and subcode 467.
		recorder.expect("error " + FacebookAdapter.ACCOUNT_INFO_RESPONSE + " 190 467");
		recorder.expect("throwable " + FacebookAdapter.ACCOUNT_INFO_RESPONSE);
	}

	@Test
	public void expiredTokenWithoutFacebookAppFallsBackToSignIn() throws Exception {
		Settings.getInstance().putString(FacebookAdapter.FACEBOOK_ACCESS_TOKEN, "old");
		// An expiry of 1000 ms since the epoch is long past. No Facebook app is installed, so the
		// test expects login to go through the sign-in screen as usual.
		Settings.getInstance().putLong(FacebookAdapter.FACEBOOK_ACCESS_TOKEN_EXPIRY, 1000);
		Recorder recorder = new Recorder();
		login(recorder);
		assertTrue(adapter.isLoggedIn());
	}

	@Test
	public void loginCancelled() throws Exception {
		Recorder recorder = new Recorder();
		adapter.login(new String[0], recorder);
		// The request code is taken from the started activity so the result below matches the
		// pending login.
		int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
		adapter.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		// The cancel is reported with the login result id.
		assertEquals("canceled " + LOGIN, recorder.next());
		assertFalse(adapter.isLoggedIn());
	}

	@Test
	public void extendedTokenIsSavedAndHandedOver() throws Exception {
		Recorder recorder = new Recorder();
		login(recorder);
		String first = Settings.getInstance().getString(FacebookAdapter.FACEBOOK_ACCESS_TOKEN, null);

		PackageInfo app = new PackageInfo();
		app.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(app);
		adapter.extendAccessToken(recorder);
		recorder.expect("complete " + FacebookAdapter.EXTEND_TOKEN_ACTIVITY_RESULT_ID);
		String[] data = adapter.getPreLoginData();
		assertEquals(Settings.getInstance().getString(FacebookAdapter.FACEBOOK_ACCESS_TOKEN, null), data[0]);
		// The pre-login data must hold the new stored token, which differs from the token saved at
		// login.
		assertFalse(first.equals(data[0]));

		// Another adapter without a stored token uploads with the handed-over one.
		Settings.getInstance().remove(FacebookAdapter.FACEBOOK_ACCESS_TOKEN);
		FacebookAdapter other = new FacebookAdapter(activity, "app1", workingPath);
		other.preLogin(data);
		other.postData(DataType.Picture, null, null, file(10), "handed", recorder);
		String event = recorder.next();
		// The caption stored on the server shows that the upload went through with the handed-over
		// token.
		assertEquals("handed", graph.getObject(id(event)).getString("caption"));
	}

	@Test
	public void tokenEndingSoonWithoutFacebookAppIsReportedNotExtended() throws Exception {
		Settings.getInstance().putString(FacebookAdapter.FACEBOOK_ACCESS_TOKEN, "old");
		Settings.getInstance().putLong(FacebookAdapter.FACEBOOK_ACCESS_TOKEN_EXPIRY,
				System.currentTimeMillis() + 30 * 60 * 1000);
		Recorder recorder = new Recorder();
		new FacebookAdapter(activity, "app1", workingPath).extendAccessTokenIfNeeded(recorder);
		recorder.expect("throwable " + FacebookAdapter.EXTEND_TOKEN_ACTIVITY_RESULT_ID);
	}

	@Test
	public void albumsPostsAndCachedLists() throws Exception {
		Recorder recorder = new Recorder();
		login(recorder);
		final BlockingQueue<List<?>[]> updates = new LinkedBlockingQueue<List<?>[]>();
		adapter.setDataListener(new SocialAdapterDataListener() {
			@Override
			public void onDataUpdated(List<SocialPath> paths, List<SocialContact> contacts) {
				updates.add(new List<?>[] { paths, contacts });
			}
		});
		// Setting the listener gives one update at once, with an empty path list.
		assertEquals(0, updates.poll()[0].size());

		adapter.createPath("Trip", Privacy.Friends, recorder);
		String album = id(recorder.next());
		assertEquals(FacebookAdapter.PRIVACY_FRIENDS, graph.getObject(album).getString("privacy"));
		adapter.post("hello", recorder);
		assertEquals("hello", graph.getObject(id(recorder.next())).getString("message"));
		File picture = file(3000);
		adapter.postData(DataType.Picture, null, album, picture, "cover", recorder);
		// 100 is the result id that postData reports with, here and in the cancel and error cases.
		recorder.expect("complete 100");

		graph.addFriend("77", "Friend");
		// Under Robolectric, startAsyncDataService only records the service intent, so the test
		// builds and starts FacebookAdapterService with that intent itself.
		adapter.startAsyncDataService(new Bundle());
		Intent service = shadowOf(activity).getNextStartedService();
		Robolectric.buildService(FacebookAdapterService.class, service).create().startCommand(0, 1);
		List<?>[] update = updates.poll(10, TimeUnit.SECONDS);
		assertEquals(1, update[0].size());
		assertEquals("Friend", adapter.getContactList().get(0).getName());
		SocialPath path = adapter.getPathList().get(0);
		File image = new File(path.getPathImage().getFile());
		// The cached album image matches the uploaded cover picture in size.
		assertEquals(picture.length(), image.length());

		adapter.deletePath(path, recorder);
		recorder.expect("complete 102 true");
		assertNull(graph.getObject(album));
		adapter.logout();
		// Logout deletes the cached image files and empties the path list.
		assertFalse(image.exists());
		assertTrue(adapter.getPathList().isEmpty());
	}

	@Test
	public void uploadReportsProgressAndWaitsWhilePaused() throws Exception {
		Recorder recorder = new Recorder();
		login(recorder);
		File video = file(10000);
		// Uploads are paused before posting, so the upload cannot begin before the checks below.
		adapter.pauseUploads();
		adapter.postData(DataType.Video, Privacy.Private, null, video, "clip", recorder);
		// 300 ms gives a running upload time to report progress; the list must still be empty
		// while paused.
		Thread.sleep(300);
		assertTrue(adapter.uploadsPaused());
		assertTrue(recorder.progress.isEmpty());
		adapter.resumeUploads();

		String id = id(recorder.next());
		long[] last = recorder.progress.get(recorder.progress.size() - 1);
		assertEquals(last[1], last[0]);
		// Progress comes once per 2048-byte chunk: 10000 bytes give (10000 + 2047) / 2048 = 5
		// reports, and the last one has completed equal to total.
		assertEquals((last[1] + 2047) / 2048, recorder.progress.size());
		assertEquals(FacebookAdapter.PRIVACY_PRIVATE, graph.getObject(id).getString("privacy"));
		byte[] sent = java.nio.file.Files.readAllBytes(video.toPath());
		// The server must have received the file's exact bytes.
		assertArrayEquals(sent, graph.getUpload(id));
	}

	@Test
	public void cancelledAndRefusedUploads() throws Exception {
		Recorder recorder = new Recorder();
		login(recorder);
		// Pausing first keeps the upload from starting before cancelPost runs.
		adapter.pauseUploads();
		long task = adapter.postData(DataType.Picture, null, null, file(5000), "never", recorder);
		adapter.cancelPost(task);
		assertEquals("canceled 100", recorder.next());
		adapter.resumeUploads();

		// An album the Graph service does not hold: a Graph error, not an auth error.
		adapter.postData(DataType.Picture, null, "999", file(10), "refused", recorder);
		// An unknown album gives Graph error code 100 under result id 100, followed by a throwable
		// whose message is the JSON error body.
		recorder.expect("error 100 100 ");
		recorder.expect("throwable 100 {\"error\"");
	}
}
