/*
 * Stands in for Apache Cordova 2.x's org.apache.cordova.api.CallbackContext (not served in that API):
 * the page's callback of one exec call; what a plugin sends through it reaches the page.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class CallbackContext
{
	private final String mCallbackId;
	private final CordovaWebView mWebView;
	
	public CallbackContext(String callbackId, CordovaWebView webView)
	{
		mCallbackId = callbackId;
		mWebView = webView;
	}
	
	/**
	 * Cordova ignores results after a final one; this stub sends every result.
	 */
	public void sendPluginResult(PluginResult pluginResult)
	{
		mWebView.sendPluginResult(pluginResult, mCallbackId);
	}
	
	public void success(JSONObject message)
	{
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}
	
	public void error(String message)
	{
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
