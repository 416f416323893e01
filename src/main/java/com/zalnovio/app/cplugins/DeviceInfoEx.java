/*
 * Answers one Cordova action by building a JSON object that holds the default locale's
 * three-letter ISO language, the layout type and variant from DeviceSettings, and the Android SDK
 * level, and returns it to the JavaScript caller through the callback context.
 */
package com.zalnovio.app.cplugins;

import android.os.Build;

import com.zalnovio.app.DeviceSettings;

import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoEx extends ConnectPlugin 
{
	private static final int TABLET_SCREEN_SIZE_THRESHOLD = 7;
	
	private static final String GET_EXTENDED_DEVICE_INFO = "getExtendedDeviceInfo";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{
		// Any other action returns false, so Cordova treats it as not handled.
		return action.equals(GET_EXTENDED_DEVICE_INFO) ? getExtendedDeviceInfo(callbackContext) : false;
	}

	private boolean getExtendedDeviceInfo(CallbackContext callbackContext)
	{
		JSONObject retVal = new JSONObject();
		
		try 
		{
			retVal.put("language", Locale.getDefault().getISO3Language());
			retVal.put("layout", DeviceSettings.getDeviceLayoutType());
			retVal.put("osVersion", Build.VERSION.SDK_INT);
			// putOpt leaves the key out when the variant is null, so JavaScript may find no
			// deviceVariant field.
			retVal.putOpt("deviceVariant", DeviceSettings.getDeviceVariant());
		} catch (JSONException e) 
		{
			callbackContext.error("JSON Exception");
		}
		
		callbackContext.success(retVal);

		return true;
	}
}
