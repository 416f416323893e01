package com.zalnovio.app.core.services;

import com.zalnovio.app.DeviceSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL Generator class (singleton) is the class resonsible to building the service's URL.<br>
 * The URL will be built with the following optional replacements: 
 * 1. {deviceType} - The device type
 * 2. Will get optional default params that will be provided by the application
 * 3. {propertyName} - Will be replaced with a value of a property that will be sent to generateUrl method in the for of JSON object: {propertyName: propertyValue1}.
 *
 * The replaced values are UTF-8 URL encoded.
 */
public class UrlGenerator {

	/**
	 * Created lazily without synchronization.
	 */
	private static UrlGenerator mInstance;
	private JSONObject mDefaultParams = new JSONObject();
	private static final String DEVICE_TYPE_PARAM_KEY = "deviceType";

	/**
	 * Get instance
	 * @return the single instance of the generator
	 */
	public static UrlGenerator getInstance() {
		if (null == mInstance ) {
			mInstance = new UrlGenerator();
		}

		return mInstance; 
	}

	private UrlGenerator() {
		// Runs even with null so the device type is always present.
		addDefaultParams(null);
	}
	
	/**
	 * Add default parameters to the generator.<br> 
	 * These parameters will be added to every service and used in the
	 * generation of the URL (@see generateUrl for more info).  
	 */
	public void addDefaultParams(JSONObject params) {
		try {
			if (params != null) {
				Iterator<?> keys = params.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					// Values are stored as strings. A later call overwrites earlier values for the
					// same key.
					String value = params.getString(key);
					mDefaultParams.put(key, value);
				} 
			} 
			
			// The device type is written last, so it always wins over a supplied "deviceType".
			mDefaultParams.put(DEVICE_TYPE_PARAM_KEY, DeviceSettings.getDeviceType());
		} catch (JSONException e) {
			//Can't happen
		}
	}

	/**
	 * Generates a url with the given values, utf-8 encoded, replaced according to the given values JSONObject.
	 *  
	 * @param url Url to generate
	 * @param values Values for insertion into the URL (keys should be surrounded by braces in the URL)
	 * @return The generated URL string
	 */
	public String generateUrl(String url, JSONObject values) {
		// Defaults are substituted first, so a placeholder filled by a default cannot be
		// overridden by values; only placeholders left unfilled take caller values.
		String res = innerGenerateUrl(url, mDefaultParams);
		res = innerGenerateUrl(res, values);
		
		return res;
	}
	
	private static String innerGenerateUrl(String url, JSONObject values) {
		if (values != null) {
			try {
				Iterator<?> keys = values.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = values.getString(key);
					if (value != null) {
						try {
							value = URLEncoder.encode(value,"utf-8");
						} catch (UnsupportedEncodingException e) {
							//Can't happen
						} finally {
							// Every occurrence is replaced. Placeholders with no matching key stay
							// in the URL as literal braces.
							url = url.replace("{" + key + "}" , value);
						}
					}
				}
			} catch (JSONException e) {
				//Can't happen
			}
		}
		return url;
	}

}
