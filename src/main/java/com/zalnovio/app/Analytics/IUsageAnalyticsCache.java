package com.zalnovio.app.Analytics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The queue of usage events not yet posted, and the batch being posted (kept to be put back when
 * the post fails).
 */
public interface IUsageAnalyticsCache {

	boolean addUsageToDB(JSONObject usage);

	/**
	 * The queued usage events, as one JSON array.
	 */
	JSONArray getAllUsages();

	/**
	 * Empties the queue of usage events.
	 */
	void removeAllUsages();

	/**
	 * Forgets the batch being posted.
	 */
	void resetTempUsagesString();

	/**
	 * Puts the batch being posted back in the queue.
	 */
	void addTempUsagesStringToMainUsagesArray();

	/**
	 * Keeps the batch being posted, as a JSON array string.
	 */
	void setTempUsagesString(String jsonString);
}
