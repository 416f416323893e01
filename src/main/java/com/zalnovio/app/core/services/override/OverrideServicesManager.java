package com.zalnovio.app.core.services.override;

import android.util.Pair;

import com.zalnovio.app.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services that the AMS hands to another executor than DefaultServiceExecutor.<br>
 * Each element of the "overrideServices" array: {"name": service name, "executor": class name of
 * a ServiceExecutor (a simple name is looked up in this package), "params": {values added to
 * the call's params}}.
 */
public class OverrideServicesManager {

	private static final String TAG = "OverrideServicesManager";

	private HashMap<String, Pair<Class<? extends ServiceExecutor>, JSONObject>> mOverrides = new HashMap<String, Pair<Class<? extends ServiceExecutor>, JSONObject>>();

	public OverrideServicesManager(JSONArray overrideServices) {
		if (overrideServices == null) {
			return;
		}
		for (int i = 0; i < overrideServices.length(); i++) {
			JSONObject override = overrideServices.optJSONObject(i);
			if (override == null) {
				continue;
			}
			// An element without "name" is kept under "". A later element with the same name
			// replaces the earlier one.
			String name = override.optString("name", "");
			String className = override.optString("executor", "");
			// A name without a dot is read as a class of this package. A missing "executor" gives
			// the package name plus ".", which fails to load and is logged below.
			if (className.indexOf('.') < 0) {
				className = getClass().getPackage().getName() + "." + className;
			}
			try {
				// asSubclass throws ClassCastException for a class that is not a ServiceExecutor.
				// Such an element is logged and skipped, so that service gets no override.
				Class<? extends ServiceExecutor> executorClass = Class.forName(className).asSubclass(ServiceExecutor.class);
				// The params are null when the element has no "params" object.
				mOverrides.put(name, new Pair<Class<? extends ServiceExecutor>, JSONObject>(executorClass, override.optJSONObject("params")));
			} catch (ClassNotFoundException | ClassCastException e) {
				Utils.Log.e(TAG, "No executor " + className + " for service " + name);
			}
		}
	}

	/**
	 * @param name The service name
	 * @return The executor class and the params of the service's override, or null when it has none
	 */
	public Pair<Class<? extends ServiceExecutor>, JSONObject> getServiceOverride(String name) {
		return mOverrides.get(name);
	}
}
