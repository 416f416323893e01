/*
 * Fetches the service map for the web layer on the onServiceMapChange action. Before the request
 * it registers appId and appVersion from AppEngine as default parameters on UrlGenerator, records
 * the version in Utils, and turns off forced no-cache on the injected IServices. The injected
 * IServiceMap then loads the map from AppEngine's service map URL. The resulting JSON object or
 * error message goes to the JavaScript callback.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesPlugin extends CordovaPlugin 
{
	private static final String ACTION_GET_SERVICE_MAP = "onServiceMapChange";
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{
		boolean retVal = false;
		if (ACTION_GET_SERVICE_MAP.equals(action))
		{
			getServiceMap(callbackContext);
			retVal = true;
		}
		
		return retVal;
	}

	private void getServiceMap(final CallbackContext callbackContext) throws JSONException
	{
		//we have to append additional json the server to get the service map
		// appId, appVersion
		
		JSONObject defaultParams = new JSONObject();
		defaultParams.put("appId", AppEngine.getInstance().getAppId());
		String appVersion = AppEngine.getInstance().getAppVersion();
		defaultParams.put("appVersion", appVersion);
		Utils.setApplicationVersion(appVersion);
		UrlGenerator.getInstance().addDefaultParams(defaultParams);
		
		// Forced no-cache is set back to false each time, before the service map is requested.
		Injector.getInstance().inject(IServices.class).setForceNoCache(false);
		String serverMapUrl = AppEngine.getInstance().getServiceMapUrl();
		// callbackContext is declared final so this anonymous CallBack can capture it. Whichever
		// of success or fail runs settles the JavaScript call.
		Injector.getInstance().inject(IServiceMap.class).getServiceMap(serverMapUrl, new CallBack<JSONObject>() {
			public void success(JSONObject result) 
			{
				callbackContext.success(result);
			};
			
			public void fail(String errorMsg) 
			{
				callbackContext.error(errorMsg);
			};
		});
	}

}
