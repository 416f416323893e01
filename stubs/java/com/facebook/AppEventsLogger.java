/*
 * Stands in for the Facebook SDK's com.facebook.AppEventsLogger (app events sent to Facebook's
 * ads service). A plain stand-in: no Facebook service is reached; an activation is only logged.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context, String applicationId) {
		// Only logs; the SDK sends the activation to Facebook.
		Log.i(TAG, "app activated for Facebook app " + applicationId + " (not sent: stand-in)");
	}
}
