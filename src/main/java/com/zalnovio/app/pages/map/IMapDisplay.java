package com.zalnovio.app.pages.map;

import android.support.v4.app.FragmentActivity;

import java.util.List;

/**
 * Shows a list of markers on a map. The answer tells the caller how the map was shown: a Fragment
 * that the caller puts on screen, an Intent already started for an outside maps app, a Dialog
 * listing several markers to choose from, or null when nothing could be shown.
 */
public interface IMapDisplay {

	public Object showMap(FragmentActivity activity, String title, List<MapMarker> markers);

	/**
	 * One point of the map with its title and address (either may be null).
	 */
	public static class MapMarker {
		/**
		 * Degrees as the caller gives them; no range is checked here.
		 */
		private final double mLatitude;
		private final double mLongitude;
		private final String mTitle;
		private final String mAddress;

		/**
		 * Title and address are stored as given, null included.
		 */
		public MapMarker(double latitude, double longitude, String title, String address) {
			mLatitude = latitude;
			mLongitude = longitude;
			mTitle = title;
			mAddress = address;
		}

		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getAddress() {
			return mAddress;
		}
	}
}
