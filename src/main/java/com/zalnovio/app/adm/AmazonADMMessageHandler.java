package com.zalnovio.app.adm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;
import com.zalnovio.app.Utils;
import com.zalnovio.app.gcm.GCMListener;
import com.zalnovio.app.gcm.GCMMessageReceiver;

/**
 * Receives the answers of Amazon Device Messaging (ADM), the push service of Kindle devices: ADM
 * starts this service (declared in the manifest) when a registration started with
 * ADM.startRegister is done, and the listener set here is told the id; and when a push message
 * arrives, which goes on as GCM's messages do (GCMMessageReceiver.onMessage).
 */
public class AmazonADMMessageHandler extends IntentService {

	private static final String TAG = "AmazonADMMessageHandler";

	/**
	 * Static, because ADM starts a new service instance; only the last listener set gets the
	 * answer.
	 */
	private static GCMListener sListener;

	public AmazonADMMessageHandler() {
		super(TAG);
	}

	/**
	 * The listener of the registration in progress.
	 */
	public static void setGCMListener(GCMListener listener) {
		sListener = listener;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs on a worker thread, so messages are handed on to the main thread.
		if (intent != null && ADM.ACTION_MESSAGE.equals(intent.getAction())) {
			final Bundle extras = intent.getExtras();
			new android.os.Handler(getMainLooper()).post(new Runnable() {
				public void run() {
					// extras is null when the intent carries none.
					GCMMessageReceiver.onMessage(getApplicationContext(), extras);
				}
			});
			return;
		}
		if (intent == null || !ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
			return;
		}

		final String registrationId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
		// Read once into a local, so a listener set in the meantime doesn't change who gets the
		// answer.
		final GCMListener listener = sListener;
		if (listener == null) {
			Utils.Log.w(TAG, "ADM registration with no listener");
			return;
		}

		// The listener is answered on the main thread, as GCMRegistration does.
		new android.os.Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				// A blank or missing id counts as a failed registration.
				if (Utils.Strings.isBlankString(registrationId)) {
					listener.registerFail();
				} else {
					listener.registerSuccess(registrationId);
				}
			}
		});
	}
}
