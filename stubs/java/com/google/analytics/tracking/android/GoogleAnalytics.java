/*
 * Stands in for Google Analytics (com.google.analytics.tracking.android, the v3 SDK): an outside
 * analytics service. A plain stand-in: it hands out one tracker per tracking id; the hits they
 * send are kept in GAServiceManager's local queue and only logged, never sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	private GoogleAnalytics() {
	}

	/**
	 * The context is ignored here; the library uses it to set up its service.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/**
	 * @return the tracker of the tracking id, made on first use and the same one after
	 */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId, GAServiceManager.getInstance());
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
