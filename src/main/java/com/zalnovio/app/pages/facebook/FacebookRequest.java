package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONObject;

/**
 * Facebook sign-in and the Graph writes of the Facebook pages (like, unlike, comment). The user's
 * session is kept in the preferences beside the app's own Graph token ("access_token", saved by
 * AppEngine), and the user's id under "facebook_user_id", where FacebookExecutor reads it; a write
 * made while signed out signs in first and is sent once sign-in completes.
 */
public class FacebookRequest {
	private static final String TAG = "FacebookRequest";
	private static final String KEY_ACCESS_TOKEN = "facebook_access_token";
	private static final String KEY_ACCESS_EXPIRES = "facebook_access_expires";
	private static final String KEY_USER_ID = "facebook_user_id";
	private static final String KEY_APP_ID = "facebook_app_id";
	/**
	 * Asked for at sign-in; every write after that goes through this session.
	 */
	private static final String[] PERMISSIONS = new String[] { "publish_stream", "read_stream" };

	/**
	 * Null until init; getInstance returns null before it.
	 */
	private static FacebookRequest mInstance;

	private Facebook mFacebook;
	private AsyncFacebookRunner mRunner;

	/**
	 * One Graph write: the object it acts on and its type (0 like, 1 comment, 2 unlike; the type
	 * indexes POST_ACTIONS_TEXT).
	 */
	public static class RequestEntry {
		/**
		 * Indexed by getRequestType, so a type outside 0 to 2 has no text.
		 */
		public static final String[] POST_ACTIONS_TEXT = new String[] { "Like", "Comment", "Unlike" };

		private final String mObjectId;
		private final int mRequestType;

		public RequestEntry(String objectId, int requestType) {
			mObjectId = objectId;
			mRequestType = requestType;
		}

		public String getObjectId() {
			return mObjectId;
		}

		public int getRequestType() {
			return mRequestType;
		}
	}

	/**
	 * Points the Graph calls at the host of the service map setting and keeps one instance.
	 */
	public static synchronized void init(Context context) {
		Uri serviceMap = Uri.parse(context.getString(R.string.dev_servicemap_url));
		Facebook.setGraphUrl(serviceMap.getScheme() + "://" + serviceMap.getEncodedAuthority() + "/graph/");

		// init may run again; the Graph URL is set anew each time, the instance is kept.
		if (mInstance == null) {
			mInstance = new FacebookRequest();
		}
	}

	public static synchronized FacebookRequest getInstance() {
		return mInstance;
	}

	/**
	 * The Facebook session, made on first use with the app id that AppEngine saved and the token
	 * kept from an earlier sign-in.
	 */
	private synchronized Facebook getFacebook() {
		if (mFacebook == null) {
			mFacebook = new Facebook(PreferencesWrapper.getStringValue(KEY_APP_ID, null));
			mFacebook.setAccessToken(PreferencesWrapper.getStringValue(KEY_ACCESS_TOKEN, null));
			// With no saved token isSessionValid is false whatever expiry is read.
			mFacebook.setAccessExpires(PreferencesWrapper.getLongValue(KEY_ACCESS_EXPIRES, 0));
			// Built only here, so callers reach mRunner after getFacebook().
			mRunner = new AsyncFacebookRunner(mFacebook);
		}
		return mFacebook;
	}

	public void likeItem(String objectId, RequestListener listener, RequestEntry requestEntry, Activity activity) {
		// Same path as unlikeItem; only the method (POST or DELETE) tells like from unlike.
		request(activity, objectId + "/likes", userParams(), "POST", listener, requestEntry);
	}

	public void unlikeItem(String objectId, RequestListener listener, RequestEntry requestEntry, Activity activity) {
		request(activity, objectId + "/likes", userParams(), "DELETE", listener, requestEntry);
	}

	/**
	 * Asks for a comment and posts it to the object's comments.
	 */
	public void showDialog(final String objectId, final RequestListener listener, final RequestEntry requestEntry,
			final Activity activity) {
		final EditText input = new EditText(activity);
		String title = LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookAddCommentButton", null, null);

		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String message = input.getText().toString();

						// A blank comment sends nothing, and the listener is not told.
						if (!Utils.Strings.isBlankString(message)) {
							Bundle params = userParams();
							params.putString("message", message);
							request(activity, objectId + "/comments", params, "POST", listener, requestEntry);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public void showResultToast(final Activity activity, final String text) {
		// Without an activity there is no toast; runOnUiThread lets request threads call this.
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The sign-in answer that ConduitFragAct receives in onActivityResult.
	 */
	public void onAuthrizationDone(int requestCode, int resultCode, Intent data) {
		// Must reach the same session that called authorize, so that its DialogListener is
		// answered.
		getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

	private Bundle userParams() {
		Bundle params = new Bundle();
		String userId = PreferencesWrapper.getStringValue(KEY_USER_ID, null);

		// Without a stored id the request goes without user_id.
		if (userId != null) {
			params.putString("user_id", userId);
		}
		return params;
	}

	/**
	 * Sends the request at once with a valid session; else signs in first. A sign-in that does not
	 * complete fails the request through the listener.
	 */
	private void request(final Activity activity, final String graphPath, final Bundle params, final String method,
			final RequestListener listener, final RequestEntry requestEntry) {
		final Facebook facebook = getFacebook();

		if (facebook.isSessionValid()) {
			mRunner.request(graphPath, params, method, listener, requestEntry);
			return;
		}

		facebook.authorize(activity, PERMISSIONS, ConduitFragAct.FACEBOOK_ACTIVITY_CODE, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// Saved so the session built after a restart starts signed in.
				PreferencesWrapper.saveString(KEY_ACCESS_TOKEN, facebook.getAccessToken(), true);
				PreferencesWrapper.saveLong(KEY_ACCESS_EXPIRES, facebook.getAccessExpires(), true);
				saveUserIdThen(graphPath, params, method, listener, requestEntry);
			}

			@Override
			public void onFacebookError(FacebookError e) {
				listener.onFacebookError(e, requestEntry);
			}

			@Override
			public void onCancel() {
				Utils.Log.i(TAG, "Facebook sign-in not completed");
				// A cancelled sign-in fails the request through the same path as a Facebook error.
				listener.onFacebookError(new FacebookError("not signed in"), requestEntry);
			}
		});
	}

	/**
	 * Reads the signed-in user's id ("me"), keeps it, then sends the waiting request as that user.
	 */
	private void saveUserIdThen(final String graphPath, final Bundle params, final String method,
			final RequestListener listener, final RequestEntry requestEntry) {
		// A thread of its own, since Facebook.request blocks on the network.
		new Thread(TAG) {
			@Override
			public void run() {
				try {
					String userId = new JSONObject(getFacebook().request("me", null, "GET")).optString("id", null);

					// Replaces any user_id that userParams took from an earlier session.
					if (userId != null) {
						PreferencesWrapper.saveString(KEY_USER_ID, userId, true);
						params.putString("user_id", userId);
					}
				} catch (Exception e) {
					Utils.Log.w(TAG, "Unable to read the signed-in user", e);
				}
				// Sent even when the user's id could not be read.
				mRunner.request(graphPath, params, method, listener, requestEntry);
			}
		}.start();
	}
}
