/*
 * Stands in for Apache Cordova 2.x's org.apache.cordova.CordovaWebViewClient (not served in that API):
 * the web view's client; web and local pages load in the view, other links go to the app that
 * handles them.
 */
package org.apache.cordova;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebViewClient extends WebViewClient
{
	private static final String TAG = "CordovaWebViewClient";
	
	protected final CordovaInterface cordova;
	protected final CordovaWebView appView;
	
	public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view)
	{
		this.cordova = cordova;
		this.appView = view;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		String lowUrl = url.toLowerCase(Locale.US);
		// No whitelist check here; Cordova sends links outside the whitelist to the system
		// browser.
		if (lowUrl.startsWith("http:") || lowUrl.startsWith("https:") || lowUrl.startsWith("file:")
				|| lowUrl.startsWith("about:") || lowUrl.startsWith("data:") || lowUrl.startsWith("javascript:"))
		{
			return false;
		}
		// tel:, mailto:, geo:, market: ... open in the app that handles them.
		try
		{
			cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(TAG, "No application handles " + url, e);
		}
		return true;
	}
}
