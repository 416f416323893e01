/*
 * Stand-in for the delivering side of the device's push services, GCM and (on Kindle devices) ADM,
 * which are not on this host. A plain stand-in: it hands a push message, as the app's servers sent
 * it, to the app's own receiver the way the service does: GCM as a broadcast of
 * com.google.android.c2dm.intent.RECEIVE, ADM by starting the app's handler service with
 * ADM.ACTION_MESSAGE; the message's fields are the intent's extras.
 */
package com.zalnovio.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;

public class PushDelivery {

	public static final String GCM_ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public static void sendGcm(Context context, Bundle message) {
		Intent intent = new Intent(GCM_ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtras(message);
		context.sendBroadcast(intent);
	}

	public static void sendAdm(Context context, Bundle message) {
		Intent intent = new Intent(ADM.ACTION_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtras(message);
		context.startService(intent);
	}
}
