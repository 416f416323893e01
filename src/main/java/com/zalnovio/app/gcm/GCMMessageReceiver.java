package com.zalnovio.app.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

/**
 * Receives the push messages that GCM delivers to the app (declared in the manifest for
 * com.google.android.c2dm.intent.RECEIVE); ADM messages on Kindle come through
 * AmazonADMMessageHandler to the same onMessage. A message holds its data ("message": the push's
 * JSON, or a plain text), its id ("messageId") and "hasRich" ("true" when the push's full data is
 * to be fetched by its id); DownloadPushData gets it and hands it to the NotificationHandler.
 */
public class GCMMessageReceiver extends BroadcastReceiver {

	private static final String TAG = "GCMMessageReceiver";

	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_MESSAGE_ID = "messageId";
	public static final String EXTRA_HAS_RICH = "hasRich";

	@Override
	public void onReceive(Context context, Intent intent) {
		onMessage(context, intent.getExtras());
	}

	/**
	 * Handles a push message; called on the main thread.
	 */
	public static void onMessage(Context context, Bundle extras) {
		// A broadcast without extras carries no message, so it is dropped.
		if (extras == null) {
			return;
		}
		String messageId = extras.getString(EXTRA_MESSAGE_ID);
		Utils.Log.i(TAG, "onMessage - push message " + messageId);
		// The application context is passed because the download outlives this receiver call. The
		// four values are passed by position: message, id, hasRich, then app id.
		new DownloadPushData(context.getApplicationContext()).execute(extras.getString(EXTRA_MESSAGE), messageId,
				extras.getString(EXTRA_HAS_RICH), Injector.getInstance().inject(IAppData.class).getAppId());
	}
}
