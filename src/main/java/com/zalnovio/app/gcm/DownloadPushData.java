/*
 * Resolves the content of an incoming push message on a background thread and hands it to
 * NotificationHandler on the main thread. doInBackground first builds notification-center and
 * in-app objects from the raw payload. When the message is flagged as rich and has a message id,
 * an app id and a configured endpoint, it fetches extra data and replaces each object with the
 * server's version, or with null when the server leaves that part out. onPostExecute then delivers
 * both objects with the message id and clears the fields.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.UrlGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPushData extends AsyncTask<String, Void, Void> {
	private static final String TAG = "DownloadPushData";
	
	public static final String PARAM_MESSAGE_ID = "messageId";
	public static final String PARAM_APP_ID = "appId";
	
	public static final String KEY_SUCCESS = "success";
	private static final String KEY_RESULT = "result";
	private static final String KEY_PUSH_DATA = "pushData";
	private static final String KEY_INITIAL = "initial";
	private static final String KEY_IN_APP = "inApp";
	
	private Context mContext = null;
	private Notification.NotificationCenter mCenter = null;
	private Notification.InApp mInApp = null;
	private String mMessageId = null;

	public DownloadPushData(Context context) {
		mContext = context;
	}

	/**
	 * Applies messageId and appId to the endpoint through UrlGenerator; returns null if building
	 * the JSON parameters fails, and the caller then skips the request.
	 */
	private String generatePushDataString(String url, String messageId, String appId) {
		String modifiedUrl = null;
		try {
			JSONObject params = new JSONObject();
			params.put(PARAM_MESSAGE_ID, messageId);
			params.put(PARAM_APP_ID, appId);
			modifiedUrl = UrlGenerator.getInstance().generateUrl(url, params);
		} catch (JSONException e) {
			Utils.Log.e(TAG, "failed to generate rich push app", e);
		}
		return modifiedUrl;
	}

	@Override
	protected Void doInBackground(String... args) {
		// Expects the raw payload, message id, rich flag string and app id in that order; with
		// fewer than four arguments every field stays null and the handler receives nulls.
		if (args != null && 4 <= args.length) {
			String data = args[0];
			String messageId = args[1];
			mMessageId = messageId;
			String hasRichFlag = args[2];
			// These payload-based objects are the fallback kept whenever the rich lookup is
			// skipped or stops at any step below.
			mCenter = new Notification.NotificationCenter(data);
			mInApp = new Notification.InApp(data);
			try {
				if (hasRichFlag != null && !TextUtils.isEmpty(messageId)
						&& hasRichFlag.equalsIgnoreCase("true")) {
					Utils.Log.i(TAG, "doInBackground - message " + messageId + " has extra data.");
					// The endpoint comes from preferences; the empty default means no request is
					// made.
					String url = PreferencesWrapper.getStringValue("NOTIFICATIONDATA_PUSHDATA_GET", "");
					if (!TextUtils.isEmpty(url)) {
						String appId = args[3];
						if (!Utils.Strings.isBlankString(appId)) {
							url = generatePushDataString(url, messageId, appId);
							if (url != null) {
								Utils.Log.i(TAG, "doInBackground - getting message data: " + url);
								// The reply must be a JSONObject shaped as success:true with
								// result.pushData holding "initial" and/or "inApp" objects; any
								// other shape keeps the fallback objects.
								Object response = AjaxCallback.http(url, null,
										-1);
								if (response != null && response instanceof JSONObject) {
									JSONObject obj = (JSONObject) response;
									// check for success:true
									boolean success = obj.optBoolean(KEY_SUCCESS, false);
									if (success) {
										obj = obj.optJSONObject(KEY_RESULT);
										if (null != obj) {
											obj = obj.optJSONObject(KEY_PUSH_DATA);
											if (null != obj) {
												// notification center data
												JSONObject pushData = obj.optJSONObject(KEY_INITIAL);
												if (null != pushData) {
													Utils.Log.i(TAG, "doInBackground - has rich notification center data");
													mCenter = new Notification.NotificationCenter(pushData);
												} else {
													Utils.Log.i(TAG, "doInBackground - no rich notification center data");
													// Once the server answered successfully, a missing
													// part yields null for it instead of the payload
													// version.
													mCenter = null;
												}
												// in-app notification data
												pushData = obj.optJSONObject(KEY_IN_APP);
												if (null != pushData) {
													Utils.Log.i(TAG, "doInBackground - has rich notification inApp data");
													mInApp = new Notification.InApp(pushData);
												} else {
													Utils.Log.i(TAG, "doInBackground - no rich notification inApp data");
													mInApp = null;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		NotificationHandler.getInstance().handleNotification(mContext, mCenter, mInApp, mMessageId);
		// Drops the context and data references once they have been handed to the handler.
		mContext = null;
		mInApp = null;
		mCenter = null;
	}

}
