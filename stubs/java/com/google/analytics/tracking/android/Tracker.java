/*
 * Stands in for Google Analytics' Tracker (com.google.analytics.tracking.android): an outside
 * analytics service. A plain stand-in: the fields set on it are added to each hit it sends, and
 * the hit goes to GAServiceManager's local queue, which sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> mFields = new HashMap<String, String>();
	private final GAServiceManager mServiceManager;

	Tracker(String trackingId, GAServiceManager serviceManager) {
		mServiceManager = serviceManager;
		mFields.put("&tid", trackingId);
	}

	/**
	 * Sets a field that every later hit of this tracker carries.
	 */
	public synchronized void set(String key, String value) {
		if (value == null) {
			mFields.remove(key);
		} else {
			mFields.put(key, value);
		}
	}

	/**
	 * Queues a hit: the tracker's fields, then the hit's own.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit;
		synchronized (this) {
			hit = new HashMap<String, String>(mFields);
		}
		if (params != null) {
			hit.putAll(params);
		}
		mServiceManager.queueHit(hit);
	}
}
