package com.zalnovio.app;

import org.json.JSONObject;

/**
 * Helpers for reading server JSON.
 */
public class ParseUtils {

	/**
	 * @return The key's value as a string, or "" when the object is null or the key is missing or null
	 */
	public static String getStringValueNotNull(JSONObject json, String key) {
		return getStringValueNotNull(json, key, "");
	}

	/**
	 * @return The key's value as a string, or defaultValue when the object is null or the key is
	 *         missing or JSON null
	 */
	public static String getStringValueNotNull(JSONObject json, String key, String defaultValue) {
		// isNull is true both for a missing key and for a JSON null, so either gives the default.
		if (json == null || key == null || json.isNull(key)) {
			return defaultValue;
		}
		// Numbers and booleans come back as text, e.g. 5 gives "5".
		return json.optString(key, defaultValue);
	}
}
