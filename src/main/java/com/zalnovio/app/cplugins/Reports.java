/*
 * Accepts the uploadImageResult and submitResult actions, each taking a JSON object as args[0].
 * Both handlers only read its requestId field and send nothing back through the callback.
 */
package com.zalnovio.app.cplugins;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reports extends CordovaPlugin 
{
	
	private static final String ACTION_UPLOAD_IMG_RESULT = "uploadImageResult";
	private static final String ACTION_SUBMIT_RESULT = "submitResult";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{

		if (ACTION_UPLOAD_IMG_RESULT.equals(action))
		{
			uploadImageResult(callbackContext, args.getJSONObject(0));
		}
		else if (ACTION_SUBMIT_RESULT.equals(action))
		{
			submitResult(callbackContext, args.getJSONObject(0));
		}

		// Unknown actions also return true, so Cordova never reports them as unhandled.
		return true;
	}
	
	private void submitResult(CallbackContext callbackContext, JSONObject result)
	{
		try
		{
			// A missing or non-integer requestId throws JSONException, which is caught and ignored
			// here.
			result.getInt("requestId");
		}
		catch (JSONException e)
		{
		}

	}
	
	private void uploadImageResult(CallbackContext callbackContext, JSONObject result)
	{
		try
		{
			result.getInt("requestId");
		}
		catch (JSONException e)
		{
		}
	}

}
