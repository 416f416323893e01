/*
 * Stands in for Google Analytics' MapBuilder (com.google.analytics.tracking.android): an outside
 * analytics service. A plain stand-in: it builds the parameter map of a hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * An event hit; a null part is left out.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label)
				.put("&ev", value != null ? value.toString() : null);
	}

	private MapBuilder put(String key, String value) {
		if (value != null) {
			mMap.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
