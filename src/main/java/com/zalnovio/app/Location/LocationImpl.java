/*
 * Answers the device's location from the system location service: each enabled provider's last
 * known fix is read, and the one with the latest timestamp is kept.
 */
package com.zalnovio.app.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalnovio.app.Utils;

/**
 * The device's last known location, read from its location providers: the newest fix of the
 * enabled ones.
 */
public class LocationImpl implements ILocation {

	private static final String TAG = "LocationImpl";

	private Context mContext;

	/**
	 * The Injector builds it through this private Context constructor.
	 */
	private LocationImpl(Context context) {
		mContext = context;
	}

	@Override
	public Location getCurrentLocation() {
		Location newest = null;
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return null;
		}
		try {
			// Without location permission these calls throw, and the newest fix found before that,
			// or null, comes back.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			Utils.Log.w(TAG, "No permission to read the location");
		}
		return newest;
	}
}
