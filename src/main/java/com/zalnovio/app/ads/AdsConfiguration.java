package com.zalnovio.app.ads;

import org.json.JSONObject;

/**
 * The ads settings of the AMS "ads" object:
 * <pre>
 * ads: {
 *   fullScreen: { enabled, showTimespan, displayDuration },
 *   bar: { enabled, minInterval, cycles, switchInterval }
 * }
 * </pre>
 * Times are in milliseconds. Without an "ads" object, or without a part, that ad is off.
 */
public class AdsConfiguration {

	private static final String ADS_KEY = "ads";
	private static final String FULL_SCREEN_KEY = "fullScreen";
	private static final String BAR_KEY = "bar";

	private boolean mFullAdEnabled;
	private long mFullAdShowTimespan;
	private long mFullAdDisplayDuration;

	private boolean mBarAdEnabled;
	private long mBarAdMinInterval;
	private int mBarAdBarCycles;
	private long mBarAdSwitchInterval;

	public AdsConfiguration(JSONObject ams) {
		// optJSONObject gives null both for a missing key and for a value that is no object, so
		// either turns that ad off.
		JSONObject ads = (ams != null) ? ams.optJSONObject(ADS_KEY) : null;
		JSONObject fullScreen = (ads != null) ? ads.optJSONObject(FULL_SCREEN_KEY) : null;
		JSONObject bar = (ads != null) ? ads.optJSONObject(BAR_KEY) : null;

		// Without this part every full-screen value stays false or 0. The 5000 ms defaults apply
		// only when the part is there but lacks the key.
		if (fullScreen != null) {
			mFullAdEnabled = fullScreen.optBoolean("enabled", false);
			mFullAdShowTimespan = fullScreen.optLong("showTimespan", 5000);
			mFullAdDisplayDuration = fullScreen.optLong("displayDuration", 5000);
		}

		if (bar != null) {
			mBarAdEnabled = bar.optBoolean("enabled", false);
			// Defaults: at most one banner request a minute, the list shown through once, and each
			// banner for 15 s.
			mBarAdMinInterval = bar.optLong("minInterval", 60000);
			mBarAdBarCycles = bar.optInt("cycles", 1);
			mBarAdSwitchInterval = bar.optLong("switchInterval", 15000);
		}
	}

	public boolean isFullAdEnabled() {
		return mFullAdEnabled;
	}

	/**
	 * The longest wait, from the request, for a full-screen ad to be shown; a later one is dropped.
	 */
	public long getFullAdShowTimespan() {
		return mFullAdShowTimespan;
	}

	/**
	 * How long a full-screen ad stays on screen.
	 */
	public long getFullAdDisplayDuration() {
		return mFullAdDisplayDuration;
	}

	public boolean isBarAdEnabled() {
		return mBarAdEnabled;
	}

	/**
	 * The least time between two banner requests.
	 */
	public long getBarAdMinInterval() {
		return mBarAdMinInterval;
	}

	/**
	 * How many times the banner list is shown through before a new one is asked for.
	 */
	public int getBarAdBarCycles() {
		return mBarAdBarCycles;
	}

	/**
	 * How long each banner shows before the next.
	 */
	public long getBarAdSwitchInterval() {
		return mBarAdSwitchInterval;
	}
}
