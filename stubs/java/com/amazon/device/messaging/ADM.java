/*
 * Stand-in for Amazon Device Messaging (ADM) registration, the push service of Kindle devices,
 * which is not on this host. A plain stand-in: startRegister makes a new registration id for this
 * app, keeps it (getRegistrationId gives it back from then on) and hands it to the app's handler
 * service, the one of the app's package that takes ACTION_REGISTRATION.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.action.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registrationId";
	/** A push message, delivered to the same handler service; its data are the intent's extras. */
	public static final String ACTION_MESSAGE = "com.amazon.device.messaging.intent.RECEIVE";

	private static final String PREFS_NAME = "com.amazon.device.messaging";
	private static final String KEY_REGISTRATION_ID = "registrationId";

	private final Context mContext;

	public ADM(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * @return the id of an earlier registration, or null
	 */
	public String getRegistrationId() {
		return prefs().getString(KEY_REGISTRATION_ID, null);
	}

	/**
	 * Registers on a background thread; the answer comes to the app's handler service.
	 */
	public void startRegister() {
		new Thread(new Runnable() {
			public void run() {
				// The id is made here with no ADM service reached, unlike the real ADM, which gets
				// it from that service.
				String registrationId = "adm:" + UUID.randomUUID().toString();
				prefs().edit().putString(KEY_REGISTRATION_ID, registrationId).commit();

				Intent intent = new Intent(ACTION_REGISTRATION);
				intent.setPackage(mContext.getPackageName());
				intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
				mContext.startService(intent);
			}
		}).start();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
