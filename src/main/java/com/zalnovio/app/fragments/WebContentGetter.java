package com.zalnovio.app.fragments;

import com.zalnovio.app.PagesManager;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

/**
 * The web layer's side of the page selection: tells the page loaded in the app's web view
 * (assets/www/index.html) which page to show, by calling its selectPage(pageId, tabIndex, requestToken).
 */
public class WebContentGetter implements PagesManager.ContentGetter
{
	private final CordovaWebView mWebView;
	
	public WebContentGetter(CordovaWebView webView)
	{
		mWebView = webView;
	}
	
	public void selectPage(String pageId, int tabIndex, int requestToken)
	{
		// JSONObject.quote writes the page id as an escaped script string, so a quote in it can't
		// break the call. For example, a"b becomes "a\"b".
		final String js = "selectPage(" + JSONObject.quote(pageId) + "," + tabIndex + "," + requestToken + ");";
		// The web view takes script on the main thread only.
		mWebView.post(new Runnable()
		{
			public void run()
			{
				// The script's result is not used.
				mWebView.evaluateJavascript(js, null);
			}
		});
	}
	
	/**
	 * The other requests do nothing here, and their callback contexts get no answer.
	 */
	public void refreshPageTab(int requestToken, CallbackContext callbackContext) {}
	public void requestPageInitialData(String pageId, int requestedContentSize, int requestToken) {}
	public void getPageSubData(int requestToken, CallbackContext callbackContext, String subDataId) {}
	public void getNextItems(int requestToken, CallbackContext callbackContext) {}
	public void openNewPage(int requestToken, CallbackContext callbackContext, String pageData) {}
	public void reportUsage(String pageId, String pageURL) {}
	public void genericRequest(int requestToken, CallbackContext callbackContext, JSONObject paramsJSON, int type) {}
}
