/*
 * Keeps a process-wide list of usage records as a JSON array, loaded once from preferences and
 * written back in full after every change. A separate string holds a JSON array of usages set
 * aside by a caller, which can later be merged into the main list or discarded.
 */
package com.zalnovio.app.Analytics;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageAnalyticsCacheManager implements IUsageAnalyticsCache {
	/**
	 * Created lazily on the first getInstance call; the constructor reads the persisted array.
	 */
	private static UsageAnalyticsCacheManager instance = null;
	private JSONArray usagesJsonArray = null;
	private String usagesTempJsonArrayString = null;

	private UsageAnalyticsCacheManager() {
		String usagesJsonArrayStr = PreferencesWrapper.getStringValue(
				"usagesJsonArray", null);
		if (usagesJsonArrayStr != null && usagesJsonArrayStr.length() > 0) {
			// An unparsable or empty stored value starts an empty list instead of failing.
			try {
				usagesJsonArray = new JSONArray(usagesJsonArrayStr);
			} catch (JSONException e) {
				usagesJsonArray = new JSONArray();
			}
		} else {
			usagesJsonArray = new JSONArray();
		}
	}

	public static UsageAnalyticsCacheManager getInstance() {
		if (instance == null) {
			instance = new UsageAnalyticsCacheManager();
		}
		return instance;
	}

	/**
	 * Adds usage JSON to db.
	 * 
	 * @param usage
	 *            The usage json.
	 * @return True for success else False is returned.
	 */
	@Override
	public synchronized boolean addUsageToDB(JSONObject usage) {

		boolean ans = true;

		try {
			// The whole array is re-serialized and saved on every add, so each save grows with the
			// list; failures are logged and reported as false.
			usagesJsonArray.put(usage);
			PreferencesWrapper.saveString("usagesJsonArray",
					usagesJsonArray.toString(), true);
		} catch (Exception e) {
			Utils.Log.e("UsageAnalyticsCacheManager",
					"error making json usage from map", e);
			ans = false;
		}
		return ans;
	}

	/**
	 * Gets all usages.
	 * 
	 * @return The usages.
	 */
	@Override
	public JSONArray getAllUsages() {
		// Returns the live array, not a copy, so callers see later adds.
		return usagesJsonArray;
	}

	/**
	 * Remove all usages.
	 */
	@Override
	public synchronized void removeAllUsages() {
		usagesJsonArray = new JSONArray();
		usagesTempJsonArrayString = null;

		// An empty string is saved, which the constructor reads back as an empty list.
		PreferencesWrapper.saveString("usagesJsonArray", "", true);
	}

	/**
	 * Empty the usages temp string.
	 */
	@Override
	public void resetTempUsagesString() {
		usagesTempJsonArrayString = null;
	}

	/**
	 * Adds the temp usages string to main usages jsonarray.
	 */
	@Override
	public void addTempUsagesStringToMainUsagesArray() {

		if (usagesTempJsonArrayString != null) {
			try {
				// Each element that is a JSON object is appended through addUsageToDB, which
				// persists it, and other elements are skipped. The temp string is cleared only if
				// it parsed, so an unparsable one stays set.
				JSONArray usagesTempJsonArray = new JSONArray(
						usagesTempJsonArrayString);

				for (int i = 0; i < usagesTempJsonArray.length(); i++) {
					JSONObject row;
					try {
						row = usagesTempJsonArray.getJSONObject(i);

						addUsageToDB(row);
					} catch (JSONException e) {
					}
				}
				usagesTempJsonArrayString = null;
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public void setTempUsagesString(String jsonString) {
		usagesTempJsonArrayString = jsonString;

	}

}
