/*
 * Loads the service map, a JSON list of named endpoints, and answers lookups by name from an
 * in-memory table. getServiceMap first tries the copy kept by the injected cache manager under the
 * map's URL; an unexpired copy is parsed directly and no request is made. Otherwise the map is
 * fetched asynchronously with a five-second timeout, parsed, and written back to the cache with
 * the lifetime the server gave. parseServiceMap fills the shared table that getServiceEntry reads,
 * so lookups return null until a load has succeeded.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.ICacheManager.CacheItem;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMapImpl implements IServiceMap {

	private static final int SERVICE_MAP_TIMEOUT = 5000;

	/**
	 * Keyed by service name and never cleared, so each load adds to or overwrites earlier entries,
	 * and a duplicate name keeps the last one parsed.
	 */
	HashMap<String, IServiceMapEntry> mServices = new HashMap<String, IServiceMapEntry>();
	private Context mContext;
	
	private ServiceMapImpl(Context c) {
		mContext = c;
	}

	@Override
	public void getServiceMap(final String serviceMapUrl, final CallBack<JSONObject> cb) {
		final ICacheManager cacheManager = Injector.getInstance().inject(ICacheManager.class);
		final CacheItem item = cacheManager.getItem(serviceMapUrl);

		boolean needToFetchServiceMap = true;
		if (item != null) {
			long expirationTime = item.getExpirationTime();
			long currentTime = System.currentTimeMillis();
			if(expirationTime > currentTime) {
				try {
					JSONObject serviceMap = new JSONObject(item.getResponse());
					parseServiceMap(serviceMap, cb);
					needToFetchServiceMap = false;
				} catch (JSONException e) {
					// A cached copy that fails to parse is reported as a failure and does not lead
					// to a network fetch.
					needToFetchServiceMap = false;
					cb.fail("failed to parse cached serviceMap");
				}
			}
		}
		
		if (needToFetchServiceMap) {
			AjaxCallback ajaxCallback = new AjaxCallback(mContext);
			ajaxCallback.ajax(serviceMapUrl, new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject result) {
					if (result != null) {			
						Boolean error = result.optBoolean("error", true);
						if (error) {
							try {
								JSONObject serviceMap = result.getJSONObject("result");
								parseServiceMap(serviceMap, cb);
								// maxAge arrives in seconds: 300 becomes 300000 ms, added to the
								// current time to give the cache expiry.
								long maxAge = result.getLong("maxAge") * 1000; //Milliseconds
								maxAge += System.currentTimeMillis();
								CacheItem item = new CacheItem(serviceMapUrl, serviceMap.toString(), maxAge);
								cacheManager.setItem(item);
							} catch (JSONException e) {
								cb.fail("ERROR");
							}						
						} else {
							cb.fail("ERROR");
						}
					} 					
				}
	
				@Override
				public void fail(String errorMsg) {
					cb.fail("ERROR");
				}
	
			}, null, SERVICE_MAP_TIMEOUT);
		}
	}
	
	
	private void parseServiceMap(JSONObject serviceMap, final CallBack<JSONObject> cb) throws JSONException {
		// A missing url, method or name throws JSONException, which leaves the entries parsed
		// before it in the table and skips the success call.
		JSONArray servicesArr = serviceMap.getJSONArray("services");
		for (int i = 0; i < servicesArr.length(); i++) {
			JSONObject service = (JSONObject) servicesArr.get(i);
			ServiceMapEntryImpl entry = new ServiceMapEntryImpl();
			entry.mUrl = service.getString("url");
			entry.mMethod = service.getString("method");
			
			// Reload_interval_sec is not must field 
			entry.mReloadInterval = service.optInt("reload_interval_sec", 0);
			String name = service.getString("name");
			if(name != null){
				if(name.equalsIgnoreCase("NOTIFICATIONDATA_PUSHDATA_GET")){
					// The URL of this one entry is also written to preferences under the same
					// name.
					PreferencesWrapper.saveString("NOTIFICATIONDATA_PUSHDATA_GET", entry.mUrl, true);
				}
			}
			mServices.put(name, entry);
		}
		
		cb.success(serviceMap);
	}

	@Override
	public IServiceMapEntry getServiceEntry(String name) {
		return mServices.containsKey(name) ? mServices.get(name) : null;
	}

	private static class ServiceMapEntryImpl implements IServiceMapEntry {

		private String mUrl;
		private String mMethod;
		private int mReloadInterval;

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public int getReloadInterval() {
			return mReloadInterval; 
		}

		@Override
		public String getMethod() {
			return mMethod;
		}
	}

}
