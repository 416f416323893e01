/*
 * Stands in for the Facebook Android SDK's com.facebook.android.FacebookError: an error answered by
 * the Graph service (its "error" object) or by sign-in.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
