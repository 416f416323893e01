/*
 * Stands in for Google Analytics' GAServiceManager (com.google.analytics.tracking.android): an
 * outside analytics service. A plain stand-in: hits wait in a local queue and a dispatch, asked
 * for or due after the dispatch period, logs them and empties the queue; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager {

	private static final String TAG = "GoogleAnalytics";

	private static GAServiceManager sInstance;

	private final List<Map<String, String>> mLocalHits = new ArrayList<Map<String, String>>();
	private int mDispatchPeriodSeconds = 1800;
	private long mLastDispatch = System.currentTimeMillis();

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (sInstance == null) {
			sInstance = new GAServiceManager();
		}
		return sInstance;
	}

	/**
	 * @param dispatchPeriodInSeconds seconds between dispatches; 0 or less: only when asked
	 */
	public synchronized void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		mDispatchPeriodSeconds = dispatchPeriodInSeconds;
	}

	public synchronized void dispatchLocalHits() {
		for (Map<String, String> hit : mLocalHits) {
			Log.i(TAG, "dispatched (not sent: stand-in): " + hit);
		}
		mLocalHits.clear();
		mLastDispatch = System.currentTimeMillis();
	}

	synchronized void queueHit(Map<String, String> hit) {
		mLocalHits.add(hit);
		Log.i(TAG, "hit queued: " + hit);
		// A due dispatch runs only when a hit is queued; the library dispatches on a timer.
		if (mDispatchPeriodSeconds > 0 && System.currentTimeMillis() - mLastDispatch >= mDispatchPeriodSeconds * 1000L) {
			dispatchLocalHits();
		}
	}
}
