package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one service call. ServicesImpl creates the executor of each call by reflection, through a
 * public constructor with exactly the parameters of this one, so every subclass must declare it.
 */
public abstract class ServiceExecutor {

	/**
	 * The constructor keeps the references as given, not copies. Later changes the caller makes to
	 * getParams, postParams or headers are seen by the executor.
	 */
	protected Context mContext;
	protected String mServiceName;
	protected JSONObject mGetParams;
	protected Map<String, Object> mPostParams;
	/** When not blank, the URL (template) used instead of the service map entry's */
	protected String mOverrideUrl;
	protected Map<String, String> mHeaders;
	/**
	 * DefaultServiceExecutor reads null as no timeout, the same as AjaxCallback.NO_TIMEOUT.
	 */
	protected Integer mTimeout;

	/**
	 * @param context Current context
	 * @param serviceName The service's name in the service map
	 * @param getParams Values for the URL's placeholders
	 * @param postParams Body of a POST, or null
	 * @param overrideUrl URL to call instead of the map's, or null
	 * @param headers Request headers, or null
	 * @param timeout Milliseconds, AjaxCallback.NO_TIMEOUT for none
	 */
	public ServiceExecutor(Context context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers, Integer timeout) {
		mContext = context;
		mServiceName = serviceName;
		mGetParams = getParams;
		// A non-null value makes DefaultServiceExecutor send a POST whatever the map entry says.
		mPostParams = postParams;
		mOverrideUrl = overrideUrl;
		mHeaders = headers;
		mTimeout = timeout;
	}

	/**
	 * Runs the call. On success the callback gets the answer: {"maxAge": ..., "result": ...}.
	 */
	public abstract void executeService(CallBack<JSONObject> resultCb);

	/**
	 * @return The key the answer is cached under
	 */
	public abstract String getCacheKey();
}
