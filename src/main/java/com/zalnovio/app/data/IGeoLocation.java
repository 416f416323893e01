package com.zalnovio.app.data;

/**
 * A point on the map, as the feeds give it (latitude and longitude in degrees; 0 when absent).
 */
public interface IGeoLocation {

	/**
	 * A value of 0 can't be told apart from an absent one.
	 */
	public double getLatitude();

	public double getLongitude();
}
