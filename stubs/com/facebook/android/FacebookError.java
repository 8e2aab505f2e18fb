/*
 * Stand-in for the old Facebook Android SDK's FacebookError (com.facebook.android), which no package
 * registry serves. A refusal from the Graph service: for an HTTP error its message is the Graph JSON
 * error body as the service sent it.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
