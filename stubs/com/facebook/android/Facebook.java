/*
 * Stand-in for the old Facebook Android SDK's Facebook session class (com.facebook.android), which no
 * package registry serves. It holds the access token and its expiry, signs in through the stand-in
 * sign-in screen (LoginActivity, answered through authorizeCallback) and calls the Graph service over
 * HTTP (see Util for its base URL). Token refresh is a service of the installed Facebook app
 * (com.facebook.katana): without the app no refresh starts and extendAccessToken returns false; with
 * it the token is exchanged at the Graph service.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Facebook {

	/** Request code of the sign-in screen */
	public static final int AUTHORIZE_ACTIVITY_CODE = 32665;

	/** Package of the Facebook app that refreshes tokens */
	public static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

	/** A token is extended when it has less than this left (ms) */
	private static final long EXTEND_WITHIN = 24L * 3600 * 1000;

	private final String appId;

	private String accessToken = null;

	/** Expiry in ms since the epoch; 0 means the token does not expire */
	private long accessExpires = 0;

	private DialogListener authorizeListener = null;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	private void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			long seconds = Long.parseLong(expiresIn);
			setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
		}
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Opens the sign-in screen for the given permissions. Its answer must be handed to
	 * authorizeCallback from the activity's onActivityResult.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(LoginActivity.EXTRA_CLIENT_ID, appId);
		intent.putExtra(LoginActivity.EXTRA_SCOPE, permissions == null ? "" : TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, AUTHORIZE_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = authorizeListener;
		if (requestCode != AUTHORIZE_ACTIVITY_CODE || listener == null) {
			return;
		}
		authorizeListener = null;
		String error = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_ERROR);
		if (resultCode != Activity.RESULT_OK) {
			if (error != null) {
				listener.onError(new DialogError(error));
			} else {
				listener.onCancel();
			}
		} else if (error != null) {
			listener.onFacebookError(new FacebookError(error));
		} else {
			setAccessToken(data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN));
			setAccessExpiresIn(data.getStringExtra(LoginActivity.EXTRA_EXPIRES_IN));
			if (isSessionValid()) {
				listener.onComplete(data.getExtras());
			} else {
				listener.onFacebookError(new FacebookError("Failed to receive access token."));
			}
		}
	}

	/**
	 * Exchanges the current token for a new one on a background thread.
	 *
	 * @return false when no refresh started (no token or no Facebook app): the listener then hears
	 *         nothing
	 */
	public boolean extendAccessToken(Context context, final ServiceListener listener) {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
		} catch (Exception e) {
			return false;
		}
		final String token = accessToken;
		if (token == null) {
			return false;
		}
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("grant_type", "fb_exchange_token");
				params.put("client_id", appId);
				params.put("fb_exchange_token", token);
				try {
					JSONObject json = new JSONObject(Util.request("oauth/access_token", "GET", params, 0, null));
					Bundle values = new Bundle();
					values.putString("access_token", json.getString("access_token"));
					values.putString("expires_in", json.optString("expires_in", "0"));
					setAccessToken(values.getString("access_token"));
					setAccessExpiresIn(values.getString("expires_in"));
					listener.onComplete(values);
				} catch (FacebookError e) {
					listener.onFacebookError(e);
				} catch (Exception e) {
					listener.onError(new Error(e));
				}
			}
		}.start();
		return true;
	}

	/**
	 * Extends the token when it has less than a day left; otherwise answers at once with the
	 * current token. Without a token nothing happens and false is returned.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		if (accessToken == null) {
			return false;
		}
		if (accessExpires != 0
				&& accessExpires - System.currentTimeMillis() < EXTEND_WITHIN) {
			return extendAccessToken(context, listener);
		}
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
		return true;
	}

	/** Ends the token at the Graph service and forgets it here. */
	public String logout(Context context) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", accessToken);
		try {
			return Util.request("oauth/access_token", "DELETE", params, 0, null);
		} finally {
			setAccessToken(null);
			setAccessExpires(0);
		}
	}

	/**
	 * Runs one Graph request on the calling thread, adding the access token to params.
	 *
	 * @return the response body
	 * @throws FacebookError when the service refuses it
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		params.putString("access_token", accessToken);
		Map<String, Object> values = new HashMap<String, Object>();
		for (String key : params.keySet()) {
			values.put(key, params.get(key));
		}
		return Util.request(graphPath, httpMethod, values, 0, null);
	}
}
