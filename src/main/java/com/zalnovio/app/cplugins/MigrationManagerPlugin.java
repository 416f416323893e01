/*
 * Copies loyalty punch counts once from a web localStorage snapshot into native preferences.
 * processMigrationData reads args[0].localStorage and looks at each entry whose value is a JSON
 * object with currentPunches and whose key has a non-blank second underscore-separated part. For
 * each such entry it saves {"currentPunches": n} under that part as the card id. It then stores an
 * empty marker string, so later calls find a non-null value and skip the copy.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import java.util.Iterator;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationManagerPlugin extends CordovaPlugin {
	private static final String ACTION_LOYALTY_MIGRATION_DATA = "processMigrationData";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean retVal = false;
		if (ACTION_LOYALTY_MIGRATION_DATA.equals(action)) {
			try {
				if (args != null && args.length() > 0) {
					JSONObject obj = args.optJSONObject(0);
					if (obj != null) {
						JSONObject localStorageJson = obj.optJSONObject("localStorage");
						if (localStorageJson != null) {
							// The copy runs only while the marker key has no stored value, and the
							// save after the loop ends that state.
							if (PreferencesWrapper.getStringValue("loyaltycards_web_local_storage") == null) {
								Iterator<String> iter = localStorageJson.keys();
								while (iter.hasNext()) {
									String key = iter.next();
									try {
										String value = ParseUtils.getStringValueNotNull(localStorageJson, key);
										if (value != null && value.startsWith("{")) {
											JSONObject temp = new JSONObject(value.toString());
											if (temp.has("currentPunches")) {
												// For a key such as "card_42_x", split gives
												// ["card","42","x"] and the card id is "42". Keys
												// with no underscore are skipped.
												String[] parts = key.split("_");
												if (parts.length > 1) {
													String cardId = parts[1];
													if (!Utils.Strings.isBlankString(cardId)) {
														JSONObject cardObj = new JSONObject();
														// A missing or non-numeric currentPunches is stored
														// as 0.
														cardObj.put("currentPunches", temp.optInt("currentPunches", 0));
														PreferencesWrapper.saveString(cardId, cardObj.toString(), true);
													}
												}
											}
										}
									} catch (JSONException e) {
										// A bad entry is logged and skipped, so the remaining keys
										// still migrate.
										Utils.Log.e("LoyaltyMigrationPlugin", "Error parsing json", e);
									}
								}
								PreferencesWrapper.saveString("loyaltycards_web_local_storage", "", true);
							}
						}
					}
				}
			} catch (Exception e) {
				Utils.Log.e("MigrationManagerPlugin", "Error parsing json", e);
			}
			// The action counts as handled even when the arguments are missing or parsing failed,
			// and no callback result is sent.
			retVal = true;
		}
		
		return retVal;
	}
}
