/*
 * Stands in for Apache Cordova 2.x's org.apache.cordova.api.PluginResult (not served in that API):
 * a plugin's answer to one exec call, sent to the page by the web view.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult
{
	/**
	 * Cordova's Status has more values, so these ordinals differ from Cordova's.
	 */
	public enum Status
	{
		OK("OK"),
		CLASS_NOT_FOUND_EXCEPTION("Class not found"),
		INVALID_ACTION("Invalid action"),
		JSON_EXCEPTION("JSON error"),
		ERROR("Error");
		
		private final String mText;
		
		private Status(String text)
		{
			mText = text;
		}
	}
	
	private final Status mStatus;
	/** The message as a JavaScript literal. */
	private final String mMessage;
	private boolean mKeepCallback = false;
	
	public PluginResult(Status status)
	{
		this(status, status.mText);
	}
	
	public PluginResult(Status status, String message)
	{
		mStatus = status;
		mMessage = JSONObject.quote(message);
	}
	
	public PluginResult(Status status, JSONObject message)
	{
		mStatus = status;
		mMessage = message.toString();
	}
	
	/**
	 * A kept callback stays registered on the page, so later results can use it too.
	 */
	public void setKeepCallback(boolean keepCallback)
	{
		mKeepCallback = keepCallback;
	}
	
	public boolean getKeepCallback()
	{
		return mKeepCallback;
	}
	
	public Status getStatus()
	{
		return mStatus;
	}
	
	/**
	 * The message as a JavaScript literal (a quoted string or a JSON object).
	 */
	public String getMessage()
	{
		return mMessage;
	}
}
