package com.quatelin.mobile.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DataListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.social.SocialAdapter;
import com.quatelin.mobile.social.SocialAdapterDataListener;
import com.quatelin.mobile.social.SocialAdapterListener;
import com.quatelin.mobile.social.SocialContact;
import com.quatelin.mobile.social.SocialPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapts the Facebook SDK to SocialAdapter. The access token, expiry, account id and working path
 * are kept in Settings so that a later initialize can restore them.
 */
public class FacebookAdapter implements SocialAdapter {

	/** Result id attached to the activity result flow */
	public static final int LOGIN_ACTIVITY_RESULT_ID = 2934698;

	/** Response id attached to the account information response message */
	public static final int ACCOUNT_INFO_RESPONSE = 472457;

	/** Result id attached to the extend access token activity result flow */
	public static final int EXTEND_TOKEN_ACTIVITY_RESULT_ID = 572876;

	/** Unique account id/name */
	public static final String FACEBOOK_ACCESS_ID = "facebookAccessId";

	/** Token for accessing the account */
	public static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";

	/** String containing the expiry for the account access token */
	public static final String FACEBOOK_ACCESS_TOKEN_EXPIRY = "facebookAccessTokenExpiry";

	/** Settings storage id for a list of friends */
	public static final String FRIEND_LIST = "facebookFriendList";

	/** Settings storage id for a list of paths/albums */
	public static final String ALBUM_LIST = "facebookAlbumList";

	/** Facebook service address prefix */
	public static final String ALBUM_PREFIX = "me/albums";

	/** Facebook service address postfix */
	public static final String UPLOAD_PHOTO = "::UID::/photos";
	public static final String UPLOAD_VIDEO = "me/videos";

	/** Facebook service address prefix */
	public static final String WALL_PREFIX = "me/feed";

	/** Response id attached to the get all paths callback message */
	public static final int GET_ALL_PATHS_RESPONSE = 56193567;

	/** Response id attached to the post wall message */
	public static final int WALL_POST_RESPONSE = -682534;

	/** Setting for storing the working path on the file system */
	public static final String WORKING_PATH = "facebookAdapterWorkingPath";

	/** Setting for setting the chunk size for uploading */
	public static final int LISTENER_UPDATE_AFTER = 2 * 1024;

	/** Facebook me identifier */
	public static final String ME = "me";

	/** Facebook uid */
	public static final String UID = "::UID::";

	/** Facebook public privacy level */
	public static final String PRIVACY_PUBLIC = "{'value':'EVERYONE'}";

	/** Facebook friend privacy level */
	public static final String PRIVACY_FRIENDS = "{'value':'ALL_FRIENDS'}";

	/** Facebook private privacy level */
	public static final String PRIVACY_PRIVATE = "{'value':'SELF'}";

	/** Tag for identifying log messages as debug messages */
	private boolean debug = false;

	/** Core facebook handler */
	private Facebook facebook = null;

	/** Activity object for accessing the various common android features */
	private Activity activity = null;

	/** Account id or name */
	private String id = null;

	/** Access token for authorized actions */
	private String accessToken = null;

	/** Access expiry for the access token */
	private long expires = 0;

	/** Working path for various temporary file functions */
	private File workingPath = null;

	/** Tag indicating if the asynchronous data service has been started */
	private boolean asyncServiceStarted = false;

	/** Tag indicating if uploads have been paused */
	private boolean uploadsPaused = false;

	/** Facebook asynchronous runner */
	private AsyncFacebookRunner asyncRunner = null;

	/**
	 * Default empty constructor. <code>initialize</code> will need to be called
	 * post this call. If parameters are null, data will attempt to restore from
	 * persisted settings (if available). Otherwise, persisted settings will be
	 * updated with provided values.
	 */
	public FacebookAdapter() {

	}

	/**
	 * Constructor to setup the necessary objects needed for communicating with
	 * the facebook api. If parameters are null, data will attempt to restore
	 * from persisted settings (if available). Otherwise, persisted settings
	 * will be updated with provided values.
	 * 
	 * @param activity
	 *            Calling/fallback activity
	 * @param id
	 *            Account identifier
	 * @param workingPath
	 *            Directory path for storing various temp files
	 */
	public FacebookAdapter(Activity activity, String id, File workingPath) {
		initialize(activity, id, workingPath);
	}

	@Override
	public void initialize(Activity activity, String id, File workingPath) {
		setFallbackActivity(activity);
		this.id = id;
		this.workingPath = workingPath;

		if (id == null) {
			// The restored value is assigned to the parameter too, so that new Facebook(id) below
			// uses it. If nothing is stored, the id stays null.
			this.id = id = Settings.getInstance().getString(FACEBOOK_ACCESS_ID, null);
		} else {
			// A failure to persist is ignored, and the in-memory id is still used for this
			// session.
			try {
				Settings.getInstance().putString(FACEBOOK_ACCESS_ID, id);
			} catch (Exception ce) {
				// Do nothing at this point
			}
		}

		// The working path is restored only when the key exists. Otherwise it stays null, and
		// startAsyncDataService needs it set.
		if (workingPath == null) {
			if (Settings.getInstance().contains(WORKING_PATH)) {
				this.workingPath = new File(Settings.getInstance().getString(
						WORKING_PATH, null));
			}
		} else {
			try {
				Settings.getInstance().putString(WORKING_PATH,
						workingPath.getAbsolutePath());
			} catch (Exception ce) {
				// Do nothing at this point
			}
		}

		// Token and expiry always come from Settings here, so values given to preLogin before
		// initialize are replaced.
		accessToken = Settings.getInstance().getString(
				FACEBOOK_ACCESS_TOKEN, null);

		expires = Settings
				.getInstance().getLong(FACEBOOK_ACCESS_TOKEN_EXPIRY, 0);

		facebook = new Facebook(id);
		if (accessToken != null) {
			facebook.setAccessToken(accessToken);
		}

		// An expiry of 0 means none was stored, so the SDK keeps its own value.
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// The runner wraps this Facebook instance. Each initialize replaces both.
		asyncRunner = new AsyncFacebookRunner(facebook);
	}

	@Override
	public void setFallbackActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void enableDebug(boolean val) {
		debug = val;
		Util.ENABLE_LOG = val;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String[] getPreLoginData() {
		// The order matches preLogin: the token first, then the expiry as a decimal string, for
		// example "0" when none is stored.
		return new String[] {
				accessToken, Long.toString(expires)
		};
	}

	@Override
	public void preLogin(String... userData) throws Exception {
		// Exactly two entries are required. A null entry keeps the current value, and a
		// non-numeric expiry throws NumberFormatException. Only the fields change here, not the
		// Facebook session object, while postData reads the accessToken field.
		if (userData.length != 2) {
			throw new Exception("Missing access token and expiry");
		} else {
			if (userData[0] != null) {
				accessToken = userData[0];
			}
			if (userData[1] != null) {
				expires = Long.parseLong(userData[1]);
			}
		}
	}

	@Override
	public void login(final String[] permissions,
			final SocialAdapterListener listener) throws Exception {
		Log.i("INFO", "Authenticating Facebook user");

		// With no token in the session, fall back to the stored one. The SDK expiry is set only
		// when an expiry key exists.
		if (facebook.getAccessToken() == null) {
			facebook.setAccessToken(Settings.getInstance().getString(
					FACEBOOK_ACCESS_TOKEN, null));
			Debug.log("Using stored Facebook token");

			if (Settings.getInstance().contains(FACEBOOK_ACCESS_TOKEN_EXPIRY)) {
				facebook.setAccessExpires(Settings.getInstance().getLong(
						FACEBOOK_ACCESS_TOKEN_EXPIRY, 0));
			}
		}

		// With no token, a full authorization is needed. A token that is present but invalid is
		// extended first, and any extension error falls back to authorization.
		if (!facebook.isSessionValid()) {
			if (facebook.getAccessToken() == null) {
				authorize(permissions, listener);
			} else {
				extendAccessToken(new SocialAdapterListener() {
					@Override
					public void onComplete(int id, String response) {
						if (listener != null) {
							listener.onComplete(LOGIN_ACTIVITY_RESULT_ID,
									response);
						}
					}

					@Override
					public void onDataUploaded(long completed, long total) {
						// Nothing to do here
					}

					@Override
					public void onCanceled(int id) {
						listener.onCanceled(id);
					}

					@Override
					public void onError(int id, int code, int subcode,
							String msg) {
						// Authorization reuses the caller's listener, so the outcome arrives under
						// LOGIN_ACTIVITY_RESULT_ID.
						authorize(permissions, listener);
					}

					@Override
					public void onError(int id, Throwable t) {
						authorize(permissions, listener);
					}
				});
			}
		} else {
			if (listener != null) {
				listener.onComplete(LOGIN_ACTIVITY_RESULT_ID, "Authorized");
			}
		}
	}

	@Override
	public void logout() {
		// Each removal ignores its own failure so that the remaining cleanup still runs.
		try {
			Settings.getInstance().remove(FACEBOOK_ACCESS_TOKEN);
		} catch (Exception se) {
			// Do nothing at this point
		}

		try {
			Settings.getInstance().remove(FACEBOOK_ACCESS_TOKEN_EXPIRY);
		} catch (Exception se) {
			// Do nothing at this point
		}

		Debug.log("Cleaning up facebook album images");
		// Cached album images are deleted before ALBUM_LIST is removed, because the list is the
		// only way to find their files.
		List<SocialPath> paths = (List<SocialPath>) Settings.getInstance().get(
				ALBUM_LIST, new ArrayList<SocialPath>());
		if (paths != null) {
			for (SocialPath sp : paths) {
				new File(sp.getPathImage().getFile()).delete();
			}
		}

		try {
			Settings.getInstance().remove(ALBUM_LIST);
		} catch (Exception se) {
			// Do nothing at this point
		}

		// The adapter's own copy of the token goes too, so later uploads and getPreLoginData no
		// longer carry it.
		accessToken = null;
		expires = 0;

		// The SDK logout runs off the calling thread. The session token and expiry are cleared
		// even if that call fails, so isLoggedIn then reports false.
		new Thread() {
			@Override
			public void run() {
				try {
					facebook.logout(activity);
				} catch (Exception e) {
					Debug.log("Problem logging out of facebook", e);
				}

				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
			}
		}.start();
	}

	@Override
	public void extendAccessToken(final SocialAdapterListener listener) {
		// The new token is persisted before the listener is told. The listener must be non-null.
		boolean started = facebook.extendAccessToken(activity, new Facebook.ServiceListener() {
			@Override
			public void onComplete(Bundle values) {
				saveTokenData();
				Log.i("INFO", "Access token extended");
				listener.onComplete(EXTEND_TOKEN_ACTIVITY_RESULT_ID,
						"Access token extended");
			}

			@Override
			public void onFacebookError(FacebookError e) {
				listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, e);
			}

			@Override
			public void onError(Error e) {
				listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, e);
			}
		});
		// A false return means no extension started, so no callback would come.
		if (!started) {
			listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, new FacebookError(
					"Access token could not be extended"));
		}
	}

	@Override
	public boolean isLoggedIn() {
		return facebook.isSessionValid();
	}

	@Override
	public void extendAccessTokenIfNeeded(final SocialAdapterListener listener) {
		// The SDK decides whether an extension is needed. Success is handled the same way as in
		// extendAccessToken.
		boolean started = facebook.extendAccessTokenIfNeeded(activity,
				new Facebook.ServiceListener() {
					@Override
					public void onComplete(Bundle values) {
						saveTokenData();
						Log.i("INFO", "Access token extended");
						listener.onComplete(EXTEND_TOKEN_ACTIVITY_RESULT_ID,
								"Access token extended");
					}

					@Override
					public void onFacebookError(FacebookError e) {
						listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, e);
					}

					@Override
					public void onError(Error e) {
						listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, e);
					}
				});
		if (!started) {
			listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, new FacebookError(
					"Access token could not be extended"));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This must be forwarded from the hosting activity's onActivityResult, or the authorize
		// flow never completes.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void startAsyncDataService(Bundle extras) {
		asyncServiceStarted = true;

		// Both extras and workingPath must be non-null here.
		Intent data = new Intent(activity, FacebookAdapterService.class);
		extras.putString("workingPath",
				workingPath.getAbsolutePath());
		data.putExtras(extras);
		activity.startService(data);
	}

	@Override
	public void setDataListener(SocialAdapterDataListener listener) {
		FacebookAdapterService.setDataListener(listener);
		FacebookAdapterService.forceUpdateDataListener();
	}

	@Override
	public void pauseUploads() {
		Debug.log("Pausing uploads");
		// This flag mirrors Util's pause state and changes only through pauseUploads and
		// resumeUploads.
		uploadsPaused = true;
		Util.pauseUploads();
	}

	@Override
	public void resumeUploads() {
		Debug.log("Resuming uploads");
		uploadsPaused = false;
		Util.resumeUploads();
	}

	@Override
	public boolean uploadsPaused() {
		return uploadsPaused;
	}

	@Override
	public void cancelPost(long id) {
		Debug.log("Canceling post for id " + id);
		// The id is the task id returned by postData.
		Util.cancelUpload(id);
	}

	@Override
	public boolean isSocialAppInstalled() {
		boolean installed = true;

		try {
			// A missing package makes getPackageInfo throw. Any exception counts as not installed.
			activity.getPackageManager().getPackageInfo(
					"com.facebook.katana", 0);
		} catch (Exception e) {
			installed = false;
		}

		return installed;
	}

	@Override
	public void getAccountInfo(final SocialAdapterListener listener) {
		request(ME, new Bundle(), "GET", ACCOUNT_INFO_RESPONSE, listener);
	}

	@Override
	public void createPath(String pathName, final Privacy privacy,
			final SocialAdapterListener listener) {
		Bundle params = new Bundle();
		params.putString("name", pathName); 
		params.putString("message", pathName); 
		if (privacy != null) {
			params.putString("privacy", getPrivacyString(privacy));
		}
		// The response id 101 marks album creation, and 102 marks deletion.
		request(ALBUM_PREFIX, params, "POST", 101, listener);
	}

	@Override
	public void deletePath(SocialPath sp, final SocialAdapterListener listener) {
		request(sp.getPathId(), new Bundle(), "DELETE",
				102, listener);
	}

	@Override
	public List<SocialPath> getPathList() {
		// Returns the cached list, or a new empty list when nothing is stored.
		return (List<SocialPath>) Settings.getInstance().get(ALBUM_LIST,
				new ArrayList<SocialPath>());
	}

	@Override
	public long postData(DataType type, Privacy privacy, String pid,
			Object data, String description,
			final SocialAdapterListener listener) {
		String graph_address = null;

		HashMap<String, Object> params = new HashMap<String, Object>();
		// This is the accessToken field, set by initialize, preLogin and saveTokenData, not read
		// from the session object.
		params.put("access_token", accessToken);

		switch (type) {
		case Video:
			params.put("title", description);
			params.put("filename", data);
			// Privacy must be non-null for video, because getPrivacyString switches on it. Photos
			// ignore privacy.
			params.put("privacy", getPrivacyString(privacy));

			// UPLOAD_VIDEO holds no ::UID:: marker, so both branches yield me/videos.
			if (pid == null) {
				graph_address = UPLOAD_VIDEO.replaceAll(UID, ME);
			} else {
				graph_address = UPLOAD_VIDEO.replaceAll(UID, pid);
			}
			break;
		case Picture:
		default:
			params.put("caption", description);
			params.put("photo", data);

			// A null pid targets the user's own photos, and otherwise the album with that id.
			if (pid == null) {
				graph_address = UPLOAD_PHOTO.replaceAll(UID, ME);
			} else {
				graph_address = UPLOAD_PHOTO.replaceAll(UID, pid);
			}
			break;
		}
		
		// The start time doubles as the task id and is returned so that the caller can pass it to
		// cancelPost.
		final long task_id = System.currentTimeMillis();
		asyncRunner.request(task_id, graph_address, params, "POST",
				new DataListener() {
					@Override
					public void onDataUploaded(long completed, long total) {
						listener.onDataUploaded(completed, total);
					}

					@Override
					public int getWriteChunkSize() {
						// Progress is reported after every 2048-byte chunk, so a 1 MB upload gives
						// 512 callbacks.
						return LISTENER_UPDATE_AFTER;
					}
				}, new AsyncFacebookRunner.RequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						if (debug) {
							Debug.log(response);
						}
						// Every upload outcome reports id 100, whatever code other calls use.
						listener.onComplete(100, response);
					}

					@Override
					public void onIOException(IOException e, Object state) {
						listener.onError(100, e);
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						listener.onError(100, e);
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
						listener.onError(100, e);
					}

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						listener.onError(100, e);
					}

					@Override
					public void onException(Exception e, Object state) {
						listener.onError(100, e);
					}

					@Override
					public void onCanceled(Object state) {
						listener.onCanceled(100);
					}
				}, null);
		return task_id;
	}

	@Override
	public List<SocialContact> getContactList() {
		return (List<SocialContact>) Settings.getInstance().get(FRIEND_LIST,
				new ArrayList<SocialContact>());
	}

	@Override
	public void post(String content, final SocialAdapterListener listener) {
		Bundle params = new Bundle();
        params.putString("message", content); 
		request(WALL_PREFIX, params, "POST", WALL_POST_RESPONSE,
				listener);
	}

	/**
	 * Run a Facebook request (e.g. GET, POST, DELETE) and transform the results
	 * into a single threaded response.
	 * 
	 * @param address
	 *            Facebook Graph API request string
	 * @param params
	 *            Graph API parameters
	 * @param method
	 *            HTTP method to use
	 * @param code
	 *            Response code to attach to the response message
	 * @param listener
	 *            Result listener
	 */
	public void request(String address, Bundle params, String method,
			final int code, final SocialAdapterListener listener) {
		// Results arrive on the runner's thread, not the caller's. The listener must be non-null.
		asyncRunner.request(address, params, method,
				new AsyncFacebookRunner.RequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						if (debug) {
							Debug.log(response);
						}
						listener.onComplete(code, response);
					}

					@Override
					public void onIOException(IOException e, Object state) {
						listener.onError(code, e);
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						listener.onError(code, e);
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						listener.onError(code, e);
					}

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						listener.onError(code, e);
					}

					@Override
					public void onException(Exception e, Object state) {
						listener.onError(code, e);
					}

					@Override
					public void onCanceled(Object state) {
						listener.onCanceled(code);
					}
				}, null);
	}

	@Override
	public void openPage(String id) throws Exception {
		try {
			// The native app URI is tried first. If starting it throws, the web page opens
			// instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("fb://page/" + id)));
		} catch (Exception e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.com/" + id)));
		}
	}

	@Override
	public Object likePage(String id) throws Exception {
		// TODO - figure out how to fix this
		return null;
	}

	/**
	 * Initialize the facebook authorization process by establishing the
	 * necessary handshake to validate an end user.
	 * 
	 * @param permissions
	 *            Facebook permissions
	 * @param listener
	 *            Authorization callback
	 */
	private void authorize(String[] permissions,
			final SocialAdapterListener listener) {
		facebook.authorize(activity, permissions,
				new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						if (debug) {
							Debug.log(values.keySet().toString());
						}
						// The token is persisted before the listener is notified, so the listener
						// sees stored values.
						saveTokenData();
						if (listener != null) {
							listener.onComplete(LOGIN_ACTIVITY_RESULT_ID,
									"Authorized");
						}
					}

					@Override
					public void onFacebookError(FacebookError error) {
						if (listener != null) {
							listener.onError(LOGIN_ACTIVITY_RESULT_ID, error);
						}
					}

					@Override
					public void onError(DialogError error) {
						if (listener != null) {
							listener.onError(LOGIN_ACTIVITY_RESULT_ID, error);
						}
					}

					@Override
					public void onCancel() {
						if (listener != null) {
							listener.onCanceled(LOGIN_ACTIVITY_RESULT_ID);
						}
					}
				});
	}

	/**
	 * Store authorization and session related parameters.
	 */
	private void saveTokenData() {
		accessToken = facebook.getAccessToken();

		try {
			Settings.getInstance().putString(FACEBOOK_ACCESS_TOKEN,
					facebook.getAccessToken());
			Settings.getInstance().putLong(FACEBOOK_ACCESS_TOKEN_EXPIRY,
					facebook.getAccessExpires());
		} catch (Exception e) {
			Log.w("WARNING", e);
		}
	}

	/**
	 * Facebook uses internal strings for privacy settings. Use this function to
	 * get the string representation.
	 * 
	 * @param privacy
	 *            Privacy object
	 * @return Facebook specific privacy string
	 */
	private String getPrivacyString(Privacy privacy) {
		String privacyTag = null;
		// A null privacy throws NullPointerException. Any value other than Public or Friends maps
		// to private.
		switch (privacy) {
		case Public:
			privacyTag = PRIVACY_PUBLIC;
			break;
		case Friends:
			privacyTag = PRIVACY_FRIENDS;
			break;
		case Private:
		default:
			privacyTag = PRIVACY_PRIVATE;
			break;
		}
		return privacyTag;
	}
}
