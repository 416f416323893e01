/*
 * Stands in for the Facebook Android SDK's com.facebook.android.AsyncFacebookRunner: runs a Graph
 * request of the Facebook stand-in on a background thread and answers the listener on that
 * thread (callers move to the UI thread themselves).
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread("AsyncFacebookRunner") {
			@Override
			public void run() {
				try {
					String response = mFacebook.request(graphPath, params, httpMethod);
					// Graph errors go to onFacebookError here; the SDK's runner hands every answer
					// to onComplete and leaves error parsing to the listener.
					FacebookError error = errorOf(response);
					if (error != null) {
						listener.onFacebookError(error, state);
					} else {
						listener.onComplete(response, state);
					}
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}

	/** The Graph service answers an error as {"error":{"message":...}}. */
	private static FacebookError errorOf(String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONObject error = json.optJSONObject("error");
			if (error != null) {
				return new FacebookError(error.optString("message", "Graph error"));
			}
		} catch (JSONException e) {
			// not a JSON object (e.g. the plain answer true): no error
		}
		return null;
	}
}
