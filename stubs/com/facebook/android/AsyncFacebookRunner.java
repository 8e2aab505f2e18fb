/*
 * Stand-in for the old Facebook Android SDK's AsyncFacebookRunner (com.facebook.android), which no
 * package registry serves. Each request runs on its own thread and ends in exactly one
 * RequestListener call on that thread.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);

		void onException(Exception e, Object state);

		void onCanceled(Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/** A Graph request with string parameters; the session's token is added to params. */
	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		run(new Call() {
			@Override
			public String call() throws IOException {
				return facebook.request(graphPath, params, httpMethod);
			}
		}, listener, state);
	}

	/**
	 * An upload: params (which carry their own access_token) may hold File or byte[] values. The
	 * body is written in dataListener's chunks under taskId, which Util pauses, resumes and cancels.
	 */
	public void request(final long taskId, final String graphPath, final HashMap<String, Object> params,
			final String httpMethod, final DataListener dataListener, final RequestListener listener,
			final Object state) {
		run(new Call() {
			@Override
			public String call() throws IOException {
				return Util.request(graphPath, httpMethod, params, taskId, dataListener);
			}
		}, listener, state);
	}

	private interface Call {
		String call() throws IOException;
	}

	private void run(final Call call, final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = call.call();
				} catch (Util.CanceledException e) {
					listener.onCanceled(state);
					return;
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
					return;
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
					return;
				} catch (IOException e) {
					listener.onIOException(e, state);
					return;
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
					return;
				} catch (Exception e) {
					listener.onException(e, state);
					return;
				}
				listener.onComplete(response, state);
			}
		}.start();
	}
}
