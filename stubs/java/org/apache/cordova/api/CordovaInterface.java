/*
 * Stands in for Apache Cordova 2.x's org.apache.cordova.api.CordovaInterface (not served in that API):
 * what a Cordova host (activity or fragment) offers to the web view and its plugins.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface
{
	/**
	 * Starts an activity for result and remembers the plugin that gets the result.
	 */
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
	
	/**
	 * Sets the plugin that gets the next activity result.
	 */
	public void setActivityResultCallback(CordovaPlugin plugin);
	
	public Activity getActivity();
	
	/**
	 * Hands a message from a plugin to the host.
	 */
	public Object onMessage(String id, Object data);
	
	/**
	 * Threads on which plugins may run long work.
	 */
	public ExecutorService getThreadPool();
}
