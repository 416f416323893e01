/*
 * Stands in for the Facebook Android SDK's com.facebook.android.Facebook (sign-in and Graph
 * requests). A plain stand-in of a sign-in service: it signs nobody in by itself. authorize()
 * asks the Facebook app to sign in (an activity for result on the given request code); where no
 * app answers that intent (as here) the listener gets onCancel. A sign-in comes only through
 * authorizeCallback with RESULT_OK and an "access_token" extra. Graph requests go over HTTP to the
 * Graph URL set with setGraphUrl (the app points it at the backend stand-in).
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
	/** The intent that asks the Facebook app to sign a user in. */
	public static final String SIGN_IN_ACTION = "com.facebook.katana.ProxyAuth";
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	private static String sGraphUrl = null;

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private int mAuthActivityCode;
	private DialogListener mAuthListener;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** Base URL of the Graph service, ending with "/". */
	public static void setGraphUrl(String graphUrl) {
		sGraphUrl = graphUrl;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** A session is valid with a token that has not expired (0: never expires). */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAuthListener = listener;
		mAuthActivityCode = activityCode;
		Intent intent = new Intent(SIGN_IN_ACTION);
		intent.putExtra("client_id", mAppId);
		if (permissions != null && permissions.length > 0) {
			intent.putExtra("scope", android.text.TextUtils.join(",", permissions));
		}
		// Cancels when the Facebook app is absent, unlike the SDK, which falls back to a sign-in
		// dialog.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			mAuthListener = null;
			listener.onCancel();
			return;
		}
		activity.startActivityForResult(intent, activityCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = mAuthListener;
		if (requestCode != mAuthActivityCode || listener == null) {
			return;
		}
		mAuthListener = null;
		String token = data != null ? data.getStringExtra(TOKEN) : null;
		if (resultCode != Activity.RESULT_OK || token == null) {
			if (data != null && data.getStringExtra("error") != null) {
				listener.onFacebookError(new FacebookError(data.getStringExtra("error")));
			} else {
				listener.onCancel();
			}
			return;
		}
		mAccessToken = token;
		long expiresIn = data.getLongExtra(EXPIRES, 0);
		mAccessExpires = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000L : 0;
		Bundle values = new Bundle();
		values.putString(TOKEN, token);
		listener.onComplete(values);
	}

	/**
	 * Calls the Graph service: GET puts the params in the query, other methods send them as a form.
	 * Answers the body as text; an error status with no body throws FileNotFoundException or
	 * IOException.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		// Fails until setGraphUrl is called, unlike the SDK, which always uses the fixed Graph
		// base URL.
		if (sGraphUrl == null) {
			throw new MalformedURLException("no Graph URL set");
		}
		Bundle all = params != null ? new Bundle(params) : new Bundle();
		if (mAccessToken != null && !all.containsKey(TOKEN)) {
			all.putString(TOKEN, mAccessToken);
		}
		StringBuilder form = new StringBuilder();
		for (String key : all.keySet()) {
			Object value = all.get(key);
			if (value != null) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
			}
		}
		String method = httpMethod == null ? "GET" : httpMethod;
		String url = sGraphUrl + graphPath;
		// DELETE goes out as a real DELETE with query params; the SDK posts every non-GET call as
		// multipart with a method param.
		boolean hasBody = !method.equals("GET") && !method.equals("DELETE");
		if (!hasBody && form.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + form;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			if (hasBody) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				if (status == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new FileNotFoundException(url);
				}
				throw new IOException("HTTP " + status + " from " + url);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
