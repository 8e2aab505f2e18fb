/*
 * Checks how FacebookAdapterListener sends the user to a login activity on auth errors. The
 * redirecting helper gives a Recorder the application context and LoginScreen. The error callbacks
 * that Recorder passes on to the base listener can then start LoginScreen with error.code,
 * error.subcode and error.message extras. One test gets an expired-session error from the Graph
 * server through getAccountInfo; the other feeds FacebookError objects in directly.
 */
package com.quatelin.mobile.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.android.FacebookError;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class FacebookAdapterListenerTest extends FacebookTestBase {

	/** The app's login screen that auth errors lead to */
	public static class LoginScreen extends Activity {
	}

	private Recorder redirecting() {
		Recorder recorder = new Recorder();
		recorder.setContext(RuntimeEnvironment.getApplication());
		recorder.setLoginActivityClass(LoginScreen.class);
		return recorder;
	}

	@Test
	public void expiredSessionSendsUserToLogin() throws Exception {
		login(new Recorder());
		graph.expireTokens();
		// Clears the activities queued during login, so the next started activity can only be the
		// redirect.
		shadowOf((Application) RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Recorder recorder = redirecting();
		adapter.getAccountInfo(recorder);
		recorder.expect("error " + FacebookAdapter.ACCOUNT_INFO_RESPONSE);
		recorder.expect("throwable " + FacebookAdapter.ACCOUNT_INFO_RESPONSE);

		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginScreen.class.getName(), intent.getComponent().getClassName());
		// The expired session is expected to carry the OAuth code and the token-expired subcode.
		assertEquals(FacebookAdapterListener.ERROR_CODE_OAUTH, intent.getIntExtra("error.code", 0));
		assertEquals(FacebookAdapterListener.ERROR_SUBCODE_TOKEN_EXPIRED, intent.getIntExtra("error.subcode", 0));
		assertEquals("Session has expired.", intent.getStringExtra("error.message"));
	}

	@Test
	public void apiPermissionRangeRedirectsOtherErrorsDoNot() throws Exception {
		Recorder recorder = redirecting();
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		// Code 210 falls in the API permission range and starts the login screen.
		recorder.onError(1, new FacebookError("{\"error\":{\"message\":\"(#210) denied\",\"code\":210}}"));
		assertEquals(FacebookAdapterListener.ERROR_RANGE_LOW_API, app.getNextStartedActivity().getIntExtra("error.code", 0));

		// Code 100 and a message that is not JSON must not start any activity.
		recorder.onError(1, new FacebookError("{\"error\":{\"message\":\"(#100) bad\",\"code\":100}}"));
		recorder.onError(1, new FacebookError("Not JSON"));
		assertNull(app.getNextStartedActivity());
	}
}
