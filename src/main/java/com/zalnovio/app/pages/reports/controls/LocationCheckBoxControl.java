package com.zalnovio.app.pages.reports.controls;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A check box, labelled with the caption, that sends the device's location with the report: when
 * it is checked the result is the newest location the device knows, as {"lat", "lng"}; unchecked,
 * or with no known location, an empty string.
 */
public class LocationCheckBoxControl extends CheckBoxControl {

	public LocationCheckBoxControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public Object getControlResult() {
		Object result = "";
		Location location = Boolean.TRUE.equals(super.getControlResult()) ? getLastLocation() : null;
		if (location != null) {
			try {
				result = new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude());
			} catch (JSONException e) {
			}
		}
		return result;
	}

	private Location getLastLocation() {
		Location newest = null;
		LocationManager locationManager = (LocationManager) mReportsFragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			Utils.Log.w("LocationCheckBoxControl", "No permission to read the location");
		}
		return newest;
	}
}
