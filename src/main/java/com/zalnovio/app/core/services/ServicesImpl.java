package com.zalnovio.app.core.services;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.ICacheManager.CacheItem;
import com.zalnovio.app.core.services.override.DefaultServiceExecutor;
import com.zalnovio.app.core.services.override.OverrideServicesManager;
import com.zalnovio.app.core.services.override.ServiceExecutor;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Executes service calls after resolving the URL. 
 * If cache exists a call will be made to the caller callback with the cache item data.
 * A request to the servers will be initiated depending on the cache data.  
 */
public class ServicesImpl implements IServices {

	/**
	 * Log tag.
	 */
	private final static String TAG = "ServicesImpl";

	private Context mContext;
	private OverrideServicesManager mOverrideServicesManager;
	private ICacheManager mCacheManager;
	private boolean mForceNoCache;

	/**
	 * Constructor
	 * 
	 * @param context Current context
	 */
	private ServicesImpl(Context context) {
		mContext = context;
		mCacheManager = Injector.getInstance().inject(ICacheManager.class);
	}

	/**
	 * Allows to execute a service
	 * 
	 * @param name - The service's name
	 * @param params - the service's parameters to insert into the url
	 * @param resultCb - callback function when the service have finished his execution 
	 * @param postParams - Name value pairs that represent key & value to send in "POST" body
	 * @param executeType
	 * @param url - override url
	 * @throws Exception when the context is null
	 */
	@Override
	public void executeService(String name, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String url) throws Exception {
		this.executeService(name, params, resultCb, postParams, executeType, url, AjaxCallback.NO_TIMEOUT);
	}

	/**
	 * Allows to execute a service
	 * 
	 * @param name - The service's name
	 * @param params - the service's parameters to insert into the url
	 * @param resultCb - callback function when the service have finished his execution
	 * @param postParams - Name value pairs that represent key & value to send in "POST" body
	 * @param executeType
	 * @param url - override url
	 * @throws Exception when the context is null
	 */
	@Override
	public void executeService(String name, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String url, int timeout) throws Exception {		
		this.executeService(name, params, resultCb, postParams, executeType, url, null, timeout);
	}
	
	/**
	 * Allows to execute a service
	 * 
	 * @param name - The service's name
	 * @param params - the service's parameters to insert into the url
	 * @param resultCb - callback function when the service have finished his execution 
	 * @param postParams - Name value pairs that represent key & value to send in "POST" body
	 * @param executeType
	 * @param url - override url
	 * @param headerMap - Headers to request
	 * @throws Exception when the context is null
	 */
	@Override
	public void executeService(String name, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String url, Map<String, String> headerMap) throws Exception {		
		this.executeService(name, params, resultCb, postParams, executeType, url, headerMap, AjaxCallback.NO_TIMEOUT);
	}

	/**
	 * Allows to execute a service
	 * 
	 * @param name - The service's name
	 * @param params - the service's parameters to insert into the url
	 * @param resultCb - callback function when the service have finished his execution
	 * @param postParams - Name value pairs that represent key & value to send in "POST" body
	 * @param executeType
	 * @param url - override url
	 * @param headerMap - Headers to request
	 * @throws Exception when the context is null
	 */
	@Override
	public void executeService(String name, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String url, Map<String, String> headerMap, int timeout) throws Exception {
		// Every executeService overload ends here, so this check covers them all.
		if (mContext == null) {
			throw new Exception("Context is null. " +
					"setContext method should be called once before executeService can be called."); 
		}

		Class <? extends ServiceExecutor> serviceExecutorClass = null;
		JSONObject overrideServiceParams = null;
		Constructor<? extends ServiceExecutor> serviceExecutorCtor = null;

		Pair<Class <? extends ServiceExecutor>, JSONObject> pair = null;

		if (mOverrideServicesManager != null) {
			pair = mOverrideServicesManager.getServiceOverride(name);
		}

		if (pair == null) {
			serviceExecutorClass = DefaultServiceExecutor.class;
		} else {	
			serviceExecutorClass = pair.first;
			overrideServiceParams = pair.second;
		} 

		// Override params replace caller values on equal keys. Note that the caller's params
		// object is changed in place.
		if (overrideServiceParams != null) {
			if (params != null) {
				Iterator<?> keys = overrideServiceParams.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					Object value = overrideServiceParams.get(key);
					params.put(key, value);
				} 
			} else {
				// With no caller params, the override's own JSONObject is used directly and may
				// later be changed by the executor.
				params = pair.second;
			}
		} 

		// Override executors must declare exactly this public constructor. The timeout is boxed to
		// Integer to match it.
		serviceExecutorCtor = serviceExecutorClass.getConstructor(Context.class, String.class, JSONObject.class, Map.class, String.class, Map.class, Integer.class);

		final ServiceExecutor executor = serviceExecutorCtor.newInstance(mContext, name, params, postParams, url, headerMap, timeout);
		final String cacheKey = executor.getCacheKey();

		CacheItem tempItem = null;

		if (!mForceNoCache) {
			tempItem = mCacheManager.getItem(cacheKey);
		}

		Utils.Log.v(TAG, "Running service: " + cacheKey);

		boolean fetchFromNetworkNeeded = true;
		// Types 0 and 1 may answer from cache first. dataSource is 0 for a fresh hit and 1 for a
		// stale one, in which case a network fetch follows.
		if (tempItem != null && (executeType == 0 || executeType == 1)) {
			int dataSource = 1;
			if (tempItem.getExpirationTime() > new Date().getTime()) {
				fetchFromNetworkNeeded = false;
				dataSource = 0;
			}
			JSONObject returnJSON = new JSONObject();
			// A cached response that is not valid JSON throws out of this method.
			returnJSON.put("data", new JSONTokener(tempItem.getResponse()).nextValue());
			returnJSON.put("dataSource", dataSource);
			resultCb.success(returnJSON);
		} 

		if (fetchFromNetworkNeeded) {
			final int fExecuteType = executeType;
			final CacheItem item = tempItem;
			executor.executeService(new CallBack<JSONObject> () {
				@Override
				public void success(JSONObject result) {
					try {
						// maxAge arrives in seconds, as for the service map.
						int maxAge = result.getInt("maxAge");
						long expirationTime = new Date().getTime() + maxAge * 1000L;
						CacheItem newItem = new CacheItem(cacheKey, result.get("result").toString(), expirationTime);
						mCacheManager.setItem(newItem);
						// Type 1 with stale cache has already answered, so the network result only
						// refreshes the cache. Every other case reports it with dataSource 2.
						if (fExecuteType != 1 || item == null) {
							JSONObject returnJSON = new JSONObject();
							returnJSON.put("data", result.get("result"));
							returnJSON.put("dataSource", 2);
							resultCb.success(returnJSON);
						}
					} catch (JSONException e) {
						resultCb.fail("failed to parse response.");
					}
				}

				@Override
				public void fail(String errorMsg) {
					if (fExecuteType != 1 || item == null) {
						// Type 3 falls back to the cached copy on failure, tagged with "dataFrom"
						// rather than "dataSource". If that copy fails to parse, no callback is
						// made.
						if(fExecuteType == 3 && item != null){
							try {
								JSONObject returnJSON = new JSONObject();
								returnJSON.put("data", new JSONTokener(item.getResponse()).nextValue());
								returnJSON.put("dataFrom", "responseFromCache");
								resultCb.success(returnJSON);
							} catch (JSONException e) {

							}
						}else{
							resultCb.fail(errorMsg);
						}
					}
				}

			});
		}
	}

	/** 
	 * Sets the override services definitions
	 *
	 * @param overrideServices - JSON array that contains the overriding services
	 */
	@Override
	public void setOverrideServices(JSONArray overrideServices) {
		// Replaces any earlier override set as a whole.
		mOverrideServicesManager = new OverrideServicesManager(overrideServices);
	}

	@Override
	public void setForceNoCache(boolean forceNoCache) {
		// When true, the cache is skipped on read, but network results are still written to it.
		mForceNoCache = forceNoCache;		
	}

}
