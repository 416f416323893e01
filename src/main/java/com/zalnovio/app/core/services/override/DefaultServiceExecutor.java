package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Calls a service of the service map: the entry's URL template (or the override URL) filled by
 * UrlGenerator with the params, with the entry's method (a POST also whenever post params are
 * given).<br>
 * The server answers with a JSON object: {"success": true, "error": null, "maxAge": ..., "result": ...}.
 * An answer with "success": false fails the call with its "error".
 */
public class DefaultServiceExecutor extends ServiceExecutor {

	private static final String TAG = "DefaultServiceExecutor";
	private static final String METHOD_POST = "POST";

	private IServiceMap.IServiceMapEntry mEntry;
	private String mUrl;

	public DefaultServiceExecutor(Context context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers, Integer timeout) {
		super(context, serviceName, getParams, postParams, overrideUrl, headers, timeout);
		mEntry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(serviceName);
		// A non-blank override URL wins over the map entry. With neither, template is null and
		// mUrl stays null, and executeService fails the call instead of this constructor throwing.
		String template = Utils.Strings.isBlankString(overrideUrl) ? (mEntry != null ? mEntry.getUrl() : null) : overrideUrl;
		if (template != null) {
			mUrl = UrlGenerator.getInstance().generateUrl(template, getParams);
		}
	}

	@Override
	public void executeService(final CallBack<JSONObject> resultCb) {
		if (mUrl == null) {
			resultCb.fail("No service map entry for " + mServiceName);
			return;
		}
		CallBack<JSONObject> answer = new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				// An answer without "success" counts as a success; only an explicit false fails
				// the call.
				if (result.optBoolean("success", true)) {
					resultCb.success(result);
				} else {
					// "ERROR" stands in when the failed answer has no "error" text.
					resultCb.fail(result.optString("error", "ERROR"));
				}
			}

			@Override
			public void fail(String errorMsg) {
				Utils.Log.e(TAG, "Service " + mServiceName + " failed: " + errorMsg);
				resultCb.fail(errorMsg);
			}
		};
		// A null timeout means no timeout.
		int timeout = mTimeout != null ? mTimeout : AjaxCallback.NO_TIMEOUT;
		AjaxCallback ajaxCallback = new AjaxCallback(mContext);
		// Post params make the call a POST even when the entry says GET. A POST entry called
		// without params still posts, with an empty body.
		boolean isPost = mPostParams != null || (mEntry != null && METHOD_POST.equalsIgnoreCase(mEntry.getMethod()));
		if (isPost) {
			Map<String, Object> postParams = mPostParams != null ? mPostParams : new HashMap<String, Object>();
			ajaxCallback.ajax(mUrl, postParams, answer, mHeaders, timeout);
		} else {
			ajaxCallback.ajax(mUrl, answer, mHeaders, timeout);
		}
	}

	/**
	 * The URL, and for a POST its body too, so different posts are not answered from one entry.
	 */
	@Override
	public String getCacheKey() {
		if (mPostParams == null) {
			return mUrl;
		}
		// The TreeMap hands the params over in key order, so equal params built in another order
		// share one key. For example, {b:1, a:2} gives url#{"a":2,"b":1}.
		return mUrl + "#" + new JSONObject(new TreeMap<String, Object>(mPostParams)).toString();
	}
}
