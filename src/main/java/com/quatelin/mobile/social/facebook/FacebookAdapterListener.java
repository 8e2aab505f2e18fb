package com.quatelin.mobile.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.quatelin.JSON.JSONObject;
import com.quatelin.JSON.JSONTokener;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.social.SocialAdapterListener;

/**
 * The default FacebookAdaper listener class. A default context for redirecting
 * the user must be set. The caller may optionally set login and default
 * activity class objects to allow the listener to redirect the user to login
 * and default screens. When using this interface, any auth error will be
 * handled by returning the user to the Facebook login screen.
 * 
 * Listeners should be set prior to calling any other interfaces. A convenience
 * constructor is available that needs the context, login, and default activity
 * parameters.
 */
public abstract class FacebookAdapterListener implements SocialAdapterListener {

	/**
	 * These are compared with the "code" field of a Graph API error object parsed in onError(int,
	 * Throwable).
	 */
	public static final int ERROR_CODE_OAUTH = 190;
	public static final int ERROR_CODE_SESSION = 102;
	public static final int ERROR_CODE_API_DENIED = 10;

	public static final int ERROR_RANGE_LOW_API = 200;
	public static final int ERROR_RANGE_HIGH_API = 299;

	/**
	 * None of the subcodes is checked here. They only travel to the login activity as extras.
	 */
	public static final int ERROR_SUBCODE_NOT_INSTALLED = 458;
	public static final int ERROR_SUBCODE_CHECKPOINTED = 459;
	public static final int ERROR_SUBCODE_PWD_CHANGED = 460;
	public static final int ERROR_SUBCODE_TOKEN_UNCONFIRMED = 464;
	public static final int ERROR_SUBCODE_TOKEN_EXPIRED = 463;
	public static final int ERROR_SUBCODE_TOKEN_INVALID = 467;

	private static final String ERROR_NODE = "error";

	private static final String ERROR_NODE_CODE = "code";

	private static final String ERROR_NODE_MESSAGE = "message";

	private static final String ERROR_NODE_SUBCODE = "error_subcode";

	/** Context used for transferring the user between screens */
	private Context context = null;

	/** Login authorization activity */
	private Class<? extends Activity> loginActivity = null;

	/** Default logging result activity */
	private Class<? extends Activity> defaultActivity = null;

	/**
	 * Default constructor - separate calls must still be made to
	 * appropriately set activity data.
	 */
	public FacebookAdapterListener() {

	}

	/**
	 * Optionally, set the Context passed to the listener.
	 * 
	 * @param context
	 *            An activity, content, or otherwise interactive
	 *            Context
	 */
	public FacebookAdapterListener(Context context) {
		setContext(context);
	}

	/**
	 * Constructor for setting the default activities and interactive
	 * Context.
	 * 
	 * @param context
	 *            An activity, content, or otherwise interactive Context
	 * @param loginActivity
	 *            Activity class to use when login is required on the
	 *            platform
	 * @param defaultActivity
	 *            Activity class to use when to direct the user following
	 *            success and or error
	 */
	public FacebookAdapterListener(Context context,
			Class<? extends Activity> loginActivity,
			Class<? extends Activity> defaultActivity) {
		this(context);
		setLoginActivityClass(loginActivity);
		setDefaultActivityClass(defaultActivity);
	}

	/**
	 * Set the current context. The context must either be an Activity or
	 * application context. Calling this method will override the original
	 * context, so use with care.
	 * 
	 * @param context
	 *            Interactive context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Set the platform login Activity.
	 * 
	 * @param loginActivity
	 *            Activity class used to authorize the user
	 */
	public void setLoginActivityClass(Class<? extends Activity> loginActivity) {
		this.loginActivity = loginActivity;
	}

	/**
	 * Set the default Activity to redirect the user upon success.
	 * 
	 * @param defaultActivity
	 *            Activity class for redirecting the user
	 */
	public void setDefaultActivityClass(
			Class<? extends Activity> defaultActivity) {
		this.defaultActivity = defaultActivity;
	}

	@Override
	public void onError(int id, int code, int subCode, String msg) {
		Debug.log("FacebookAdapterListener: " + "Error: " + code + " Sub: "
				+ subCode + " Msg: " + msg);

		// Any code from 200 to 299 is collapsed to 200 so that one case covers the whole range.
		// For example, 210 becomes 200.
		if (code >= ERROR_RANGE_LOW_API && code <= ERROR_RANGE_HIGH_API) {
			code = ERROR_RANGE_LOW_API;
		}

		// Only authorization-related codes redirect to login. All other codes are only logged.
		switch (code) {
		case ERROR_CODE_OAUTH:
		case ERROR_CODE_SESSION:
		case ERROR_CODE_API_DENIED:
		case ERROR_RANGE_LOW_API:
			if (loginActivity != null && context != null) {
				Intent intent = new Intent(context, loginActivity);
				// NEW_TASK is required when the context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// CLEAR_TASK exists only from API 11. Older versions approximate it with
				// no-history and exclude-from-recents.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				}
				// The code extra carries the collapsed value, so 210 arrives as 200.
				intent.putExtra("error.code", code);
				intent.putExtra("error.subcode", subCode);
				intent.putExtra("error.message", msg);
				context.startActivity(intent);
			} else {
				Debug.log("Facebook login/auth error occurred however there is no forwarding activity attached or a null context");
			}
			break;
		}
	}

	@Override
	public void onError(int id, Throwable t) {
		if (t != null) {
			Debug.log("FacebookAdapterListener: " + "Error Throwable: "
					+ t.getMessage(), t);
		}

		if (t != null) {
			// Try to sniff out and fix the issue
			try {
				// The throwable message must be JSON with an "error" object. A missing node or
				// non-JSON text throws, and that is only logged.
				JSONObject err = (new JSONObject(new JSONTokener(t.getMessage())))
						.optJSONObject(ERROR_NODE);
				// A missing code becomes Integer.MIN_VALUE, which matches no case, so no redirect
				// happens.
				int code = err.optInt(ERROR_NODE_CODE, Integer.MIN_VALUE);
				int subcode = err.optInt(ERROR_NODE_SUBCODE, Integer.MIN_VALUE);
				String message = err.optString(ERROR_NODE_MESSAGE);
				onError(id, code, subcode, message);
			} catch (Exception e) {
				Log.w("WARNING",
						e.getMessage()
								+ " : Could not parse facebook error message from throwable: "
								+ t.getMessage());
			}
		}
	}
}
