package com.zalnovio.app.Location;

import android.location.Location;

/**
 * Where the device is, as far as it knows.
 */
public interface ILocation {

	/**
	 * @return the newest location the device knows, or null when it knows none (or may not tell)
	 */
	public Location getCurrentLocation();
}
