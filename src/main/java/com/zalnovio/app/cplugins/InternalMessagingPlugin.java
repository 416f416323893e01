/*
 * Passes messages from ECommerceManager to the web layer. The startListening action registers this
 * plugin as the manager's implementor and keeps its callback, and sendInternalMessage later pushes
 * each message to JavaScript on that callback. The active flag is set on listening and on resume
 * and cleared on pause, and it decides whether a message is delivered or refused with false;
 * resuming also asks the manager to refresh.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.e_commerce.ECommerceManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class InternalMessagingPlugin extends CordovaPlugin  implements ECommerceManager.ECommerceImplementor 
{

	private boolean mIsActive;
	private CallbackContext mMessagingCallback = null;
	private static final String ACTION_START_LISTENING = "startListening";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{

		boolean retVal = true;
		if(action.equals(ACTION_START_LISTENING))
		{
			//register this plugin as the implementor for internal messaging
			ECommerceManager.getInstance().setImplementor(this);

			// Only the latest startListening callback is kept, so a second call replaces the
			// first.
			mMessagingCallback = callbackContext;
			mIsActive = true;
		}
		else
		{
			retVal = false;
		}
		return retVal;

	}

	@Override
	public void onPause(boolean multitasking) 
	{
		super.onPause(multitasking);
		mIsActive = false;
	}

	@Override
	public void onResume(boolean multitasking) 
	{
		super.onResume(multitasking);
		mIsActive = true;
		ECommerceManager.getInstance().refresh();
	}

	@Override
	public boolean isActive() 
	{
		return mIsActive;
	}


	@Override
	public boolean sendInternalMessage(String message)
	{
		boolean retVal = true;

		if(mIsActive)
		{
			PluginResult result = new PluginResult(PluginResult.Status.OK, message);
			// Keeping the callback lets the same JavaScript callback receive every later message,
			// not only the first.
			result.setKeepCallback(true);
			mMessagingCallback.sendPluginResult(result);
		}
		else
		{
			retVal = false;
		}
		return retVal;

	}


}
