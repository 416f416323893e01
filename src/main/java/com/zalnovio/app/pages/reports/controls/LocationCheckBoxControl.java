package com.zalnovio.app.pages.reports.controls;

import android.location.Location;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.core.Injector;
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
		// The super result is a Boolean only for a box without items. With items it is an array,
		// and this gives no location. The location is only looked up when checked.
		Location location = Boolean.TRUE.equals(super.getControlResult()) ? Injector.getInstance().inject(ILocation.class).getCurrentLocation() : null;
		if (location != null) {
			try {
				result = new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude());
			} catch (JSONException e) {
			}
		}
		return result;
	}
}
