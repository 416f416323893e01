package com.zalnovio.app.core.services;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executes the named services of the service map.<br>
 * executeType: 0 - answer from a fresh cache, else from the network;<br>
 * 1 - answer from any cache at once, then refresh a stale one from the network;<br>
 * 2 - always from the network;<br>
 * 3 - from the network, falling back to the cache when the network fails.
 */
public interface IServices {

	/**
	 * executeType takes the values 0 to 3 listed above. The shorter overloads leave out the
	 * headers, the timeout or both. url, when not blank, replaces the service map's template.
	 */
	public void executeService(String name, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String url) throws Exception;

	/**
	 * timeout is in milliseconds (see ServiceExecutor).
	 */
	public void executeService(String name, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String url, int timeout) throws Exception;

	public void executeService(String name, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String url, Map<String, String> headerMap) throws Exception;

	public void executeService(String name, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String url, Map<String, String> headerMap, int timeout) throws Exception;

	/**
	 * @param overrideServices The "overrideServices" array of the AMS settings (see OverrideServicesManager)
	 */
	public void setOverrideServices(JSONArray overrideServices);

	/**
	 * @param forceNoCache true to skip the cache when reading
	 */
	public void setForceNoCache(boolean forceNoCache);
}
