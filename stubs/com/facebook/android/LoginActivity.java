/*
 * Stand-in for the sign-in dialog of the old Facebook Android SDK (com.facebook.android), which no
 * package registry serves. It asks the Graph service's sign-in endpoint (oauth/authorize) for a token
 * for the app id and permissions it was started with, and finishes with the token (RESULT_OK), the
 * service's refusal (RESULT_OK with an error) or a connection failure (RESULT_CANCELED with an
 * error). Leaving it before it answers cancels the sign-in.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

	public static final String EXTRA_CLIENT_ID = "client_id";
	public static final String EXTRA_SCOPE = "scope";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_EXPIRES_IN = "expires_in";
	public static final String EXTRA_ERROR = "error";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put(EXTRA_CLIENT_ID, getIntent().getStringExtra(EXTRA_CLIENT_ID));
		params.put(EXTRA_SCOPE, getIntent().getStringExtra(EXTRA_SCOPE));
		new Thread() {
			@Override
			public void run() {
				final Intent data = new Intent();
				int result = RESULT_OK;
				try {
					JSONObject json = new JSONObject(Util.request("oauth/authorize", "POST", params, 0, null));
					data.putExtra(EXTRA_ACCESS_TOKEN, json.getString(EXTRA_ACCESS_TOKEN));
					data.putExtra(EXTRA_EXPIRES_IN, json.optString(EXTRA_EXPIRES_IN, "0"));
				} catch (FacebookError e) {
					data.putExtra(EXTRA_ERROR, e.getMessage());
				} catch (Exception e) {
					result = RESULT_CANCELED;
					data.putExtra(EXTRA_ERROR, String.valueOf(e));
				}
				final int code = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(code, data);
						finish();
					}
				});
			}
		}.start();
	}
}
