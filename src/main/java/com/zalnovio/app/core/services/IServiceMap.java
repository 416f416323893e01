package com.zalnovio.app.core.services;

import org.json.JSONObject;

/**
 * The service map: for each service name, the URL template and the method to call it with.
 */
public interface IServiceMap {

	/**
	 * One service of the map.
	 */
	public interface IServiceMapEntry {
		/** @return The URL template of the service ({param} placeholders, see UrlGenerator) */
		public String getUrl();
		/** @return Seconds between reloads, 0 when the map gives none */
		public int getReloadInterval();
		/** @return The HTTP method, "GET" or "POST" */
		public String getMethod();
	}

	/**
	 * Loads the service map from the given URL (or from cache) and answers with it.
	 *
	 * @param serviceMapUrl URL of the service map
	 * @param cb Called with the map once its entries can be looked up
	 */
	public void getServiceMap(String serviceMapUrl, CallBack<JSONObject> cb);

	/**
	 * @param name The service name
	 * @return The entry of the service, or null when the map has no such service
	 */
	public IServiceMapEntry getServiceEntry(String name);
}
