package com.quatelin.mobile.social.facebook;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.facebook.android.Facebook;
import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.social.SocialAdapterDataListener;
import com.quatelin.mobile.social.SocialContact;
import com.quatelin.mobile.social.SocialPath;
import com.quatelin.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the album and friend lists that FacebookAdapter reads from Settings (ALBUM_LIST with each
 * album's image cached in the working path, FRIEND_LIST) with the stored access token, then tells
 * the data listener. Each start command refreshes once on a background thread, where the listener
 * is also told.
 */
public class FacebookAdapterService extends Service {

	/** Listener told of new lists */
	private static SocialAdapterDataListener dataListener = null;

	/**
	 * Set the listener told when the lists are refilled.
	 * 
	 * @param listener
	 *            Data listener, or null for none
	 */
	public static void setDataListener(SocialAdapterDataListener listener) {
		dataListener = listener;
	}

	/**
	 * Tell the data listener the lists as they are stored now.
	 */
	@SuppressWarnings("unchecked")
	public static void forceUpdateDataListener() {
		SocialAdapterDataListener listener = dataListener;
		if (listener != null) {
			listener.onDataUpdated((List<SocialPath>) Settings.getInstance().get(
					FacebookAdapter.ALBUM_LIST, new ArrayList<SocialPath>()),
					(List<SocialContact>) Settings.getInstance().get(
							FacebookAdapter.FRIEND_LIST, new ArrayList<SocialContact>()));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String workingPath = intent == null ? null : intent
				.getStringExtra("workingPath");
		new Thread() {
			@Override
			public void run() {
				try {
					update(new File(workingPath));
					forceUpdateDataListener();
				} catch (Exception e) {
					Debug.log("Could not update facebook albums and friends", e);
				} finally {
					stopSelf(startId);
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * Fetch the albums and friends and store them in Settings.
	 * 
	 * @param workingPath
	 *            Directory for the album images
	 */
	private void update(File workingPath) throws Exception {
		Facebook facebook = new Facebook(Settings.getInstance().getString(
				FacebookAdapter.FACEBOOK_ACCESS_ID, null));
		facebook.setAccessToken(Settings.getInstance().getString(
				FacebookAdapter.FACEBOOK_ACCESS_TOKEN, null));

		JSONArray albums = new JSONObject(facebook.request(
				FacebookAdapter.ALBUM_PREFIX, new Bundle(), "GET")).getJSONArray("data");
		JSONArray friends = new JSONObject(facebook.request("me/friends",
				new Bundle(), "GET")).getJSONArray("data");

		workingPath.mkdirs();
		ArrayList<SocialPath> paths = new ArrayList<SocialPath>();
		for (int i = 0; i < albums.length(); i++) {
			JSONObject album = albums.getJSONObject(i);
			File image = new File(workingPath, "album_" + album.getString("id") + ".jpg");
			if (album.has("picture")) {
				InputStream in = new URL(album.getString("picture")).openStream();
				OutputStream out = new FileOutputStream(image);
				try {
					Utils.streamCopy(in, out);
				} finally {
					in.close();
					out.close();
				}
			}
			paths.add(new SocialPath(album.getString("id"), album.optString("name"),
					new URL("file", "", image.getAbsolutePath())));
		}

		ArrayList<SocialContact> contacts = new ArrayList<SocialContact>();
		for (int i = 0; i < friends.length(); i++) {
			JSONObject friend = friends.getJSONObject(i);
			contacts.add(new SocialContact(friend.getString("id"), friend.optString("name")));
		}

		Settings.getInstance().put(FacebookAdapter.ALBUM_LIST, paths);
		Settings.getInstance().put(FacebookAdapter.FRIEND_LIST, contacts);
	}
}
