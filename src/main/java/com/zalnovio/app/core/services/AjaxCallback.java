package com.zalnovio.app.core.services;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Manage communication with the servers.
 */
public class AjaxCallback {

	/** Static field used to set the timeout of calling the calling the server */
	public static final int NO_TIMEOUT = -1;

	/**
	 * Requests are queued through this instance and its callbacks are delivered on its terms.
	 */
	private AQuery mAq;

	/**
	 * Constructor
	 * 
	 * @param context The context that the calls origins from
	 */
	public AjaxCallback(Context context) {
		mAq = new AQuery(context);
	}

	/**
	 * Init an ajax call to the given url.
	 * 
	 * @param url The url
	 * @param callBack Callback for the operation
	 */
	public void ajax(String url, final CallBack<JSONObject> callBack, Map<String, String> headerMap, int timeout) {
		// A null JSON result, whether from a network, HTTP or parse failure, is reported as fail
		// with the status error text.
		com.androidquery.callback.AjaxCallback<JSONObject> cb = new com.androidquery.callback.AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					callBack.success(object);
				} else {
					callBack.fail(status.getError());
				}
			}
		};
		// The timeout is passed through as given, including NO_TIMEOUT.
		cb.timeout(timeout);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				cb.header(key, headerMap.get(key));
			}
		}
		mAq.ajax(url, JSONObject.class, cb);
	}

	/**
	 * Init an ajax call to the given URL with given post parameters
	 * 
	 * @param url The URL
	 * @param postParams Post parameters
	 * @param callBack Callback for the operation
	 */
	public void ajax(String url, Map<String, Object> postParams, final CallBack<JSONObject> callBack, Map<String, String> headerMap, int timeout){
		com.androidquery.callback.AjaxCallback<JSONObject> cb = new com.androidquery.callback.AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					callBack.success(object);
				} else {
					callBack.fail(status.getError());
				}
			}
		};
		cb.timeout(timeout);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				cb.header(key, headerMap.get(key));
			}
		}
		// Same handling as the GET variant; a non-null postParams map is what sends the
		// parameters.
		mAq.ajax(url, postParams, JSONObject.class, cb);
	}

	/**
	 * Get Response JSON from the URL
	 * 
	 * @param url The URL 
	 * @return a JSONObject for the given url, or an error message
	 */
	public static Object http(String url, Map<String, String> headers, int timeout){
		return http(url, null, headers, timeout);
	}
	
	/**
	 * Get Response JSON from the URL
	 * 
	 * @param url The URL 
	 * @param postParams Post parameters, or null for a GET request
	 * @return a JSONObject for the given url, or an error message
	 */
	public static Object http(String url, Map<String, Object> postParams, Map<String, String> headerMap, int timeout) {

		JSONObject obj = null;
		String status = null;
		try {
			HttpResponse res = null;
			HttpUriRequest uriReq = null;

			if (postParams == null) {
				uriReq = new HttpGet(url);
			} else {
				uriReq = new HttpPost(url);
				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
	
				Set<String> keySet = postParams.keySet();
				for (String key : keySet) {
					try {
						// Entries whose value is null are skipped rather than failing the whole
						// request.
						values.add(new BasicNameValuePair(key, postParams.get(key).toString()));
					} catch (Throwable t) {
						/*Continue*/
					}
				}
				((HttpPost) uriReq).setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
			}

			if (headerMap != null) {
				Set<String> keys = headerMap.keySet();
				for (String key : keys) {
					uriReq.addHeader(key, headerMap.get(key));
				}
			}

			HttpClient httpclient = null;
			// Only NO_TIMEOUT keeps the client defaults; any other value sets both the connect and
			// socket timeouts in milliseconds.
			if (NO_TIMEOUT == timeout) {
				httpclient = new DefaultHttpClient();
			} else {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				httpclient = new DefaultHttpClient(httpParameters);
			}

			res = httpclient.execute(uriReq);
			if (res != null) {
				if (HttpStatus.SC_OK == res.getStatusLine().getStatusCode()) {
					final String resString = EntityUtils.toString(res.getEntity());
					obj = new JSONObject(resString);
				} else {
					status = res.getStatusLine().toString();
				}
			}

		} catch (Throwable t) {
			status = t.getMessage();
		}

		// A parsed object takes priority; if status is also null the caller receives null.
		return obj == null ? status : obj;
	}
}
