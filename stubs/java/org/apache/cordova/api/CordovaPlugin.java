/*
 * Stands in for Apache Cordova 2.x's org.apache.cordova.api.CordovaPlugin (not served in that API):
 * the base of a native plugin that the web view creates from res/xml/config.xml and hands exec calls to.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin
{
	public CordovaInterface cordova;
	public CordovaWebView webView;
	
	/**
	 * Called once by the web view right after it created the plugin.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		this.cordova = cordova;
		this.webView = webView;
	}
	
	/**
	 * Runs an action sent by the page. Returns false for an action the plugin does not know; the web
	 * view then answers the page with an error.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		return false;
	}
	
	public void onPause(boolean multitasking)
	{
	}
	
	public void onResume(boolean multitasking)
	{
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	}
}
