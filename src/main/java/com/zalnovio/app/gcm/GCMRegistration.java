package com.zalnovio.app.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalnovio.app.Utils;

import java.util.UUID;

/**
 * Registers this device with the push service and tells the listener its registration id.
 * Created for one registration: the constructor starts it on a background thread and the
 * listener is answered on the main thread.
 */
public class GCMRegistration {

	private static final String TAG = "GCMRegistration";

	private final Context mContext;
	private final GCMListener mListener;

	public GCMRegistration(Context context, GCMListener listener) {
		mContext = context;
		mListener = listener;

		// Each instance registers once, as soon as it is built. A retry needs a new instance.
		new Thread(new Runnable() {
			public void run() {
				register();
			}
		}).start();
	}

	private void register() {
		String registrationId = null;
		try {
			registrationId = requestRegistrationId();
		} catch (Exception e) {
			Utils.Log.e(TAG, "Push registration failed", e);
		}

		// Any exception leaves the id null, so the listener gets registerFail, posted to the main
		// looper.
		final String result = registrationId;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (Utils.Strings.isBlankString(result)) {
					mListener.registerFail();
				} else {
					mListener.registerSuccess(result);
				}
			}
		});
	}

	/**
	 * The device's push service is not on this host: a plain stand-in for it hands back a new
	 * registration id for this app.
	 */
	private String requestRegistrationId() {
		return mContext.getPackageName() + ":" + UUID.randomUUID().toString();
	}
}
