/*
 * Stands in for Apache Cordova 2.x's org.apache.cordova.CordovaWebView (not served in that API): a
 * WebView that loads pages and offers them the exec bridge. The page calls
 * window._cordovaNative.exec(service, action, callbackId, argumentsJson); the web view hands the call to
 * the plugin that res/xml/config.xml names for the service and sends the plugin's PluginResult back
 * by calling cordova.callbackFromNative(callbackId, success, status, message, keepCallback) in the page
 * (see src/main/assets/www/index.html).
 */
package org.apache.cordova;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaWebView extends WebView
{
	private static final String TAG = "CordovaWebView";
	
	/** The name under which the page finds the exec bridge. */
	public static final String JS_BRIDGE_NAME = "_cordovaNative";
	
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, CordovaPlugin> mPlugins = new HashMap<String, CordovaPlugin>();
	private CordovaInterface mCordova = null;
	private boolean mBindBackButton = false;
	
	public CordovaWebView(Context context)
	{
		this(context, null);
	}
	
	public CordovaWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The host activity is the CordovaInterface of the plugins; else it comes with the client.
		for (Context c = context; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
		{
			if (c instanceof CordovaInterface)
			{
				mCordova = (CordovaInterface) c;
				break;
			}
		}
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new ExposedJsApi(), JS_BRIDGE_NAME);
		if (!Config.isInitialized())
		{
			Config.init(context);
		}
		for (String service : Config.getOnloadPlugins())
		{
			getPlugin(service);
		}
	}
	
	@Override
	public void setWebViewClient(WebViewClient client)
	{
		super.setWebViewClient(client);
		if (mCordova == null && client instanceof CordovaWebViewClient)
		{
			mCordova = ((CordovaWebViewClient) client).cordova;
		}
	}
	
	/**
	 * With override set, the back key goes to the page as a "backbutton" document event.
	 */
	public void bindButton(boolean override)
	{
		mBindBackButton = override;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mBindBackButton)
			{
				fireDocumentEvent("backbutton");
				return true;
			}
			if (canGoBack())
			{
				goBack();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	public void handlePause(boolean keepRunning)
	{
		fireDocumentEvent("pause");
		for (CordovaPlugin plugin : plugins())
		{
			plugin.onPause(keepRunning);
		}
		if (!keepRunning)
		{
			pauseTimers();
		}
	}
	
	public void handleResume(boolean keepRunning, boolean activityResultKeepRunning)
	{
		resumeTimers();
		fireDocumentEvent("resume");
		for (CordovaPlugin plugin : plugins())
		{
			plugin.onResume(keepRunning);
		}
	}
	
	/**
	 * Drops the page and the plugins.
	 */
	public void handleDestroy()
	{
		loadUrl("about:blank");
		synchronized (mPlugins)
		{
			// Plugins are dropped without onDestroy here; Cordova calls each plugin's onDestroy.
			mPlugins.clear();
		}
	}
	
	/**
	 * Sends a plugin's result to the page's callback, on the main thread.
	 */
	public void sendPluginResult(PluginResult result, String callbackId)
	{
		final String js = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
				+ (result.getStatus() == PluginResult.Status.OK) + "," + result.getStatus().ordinal() + ","
				+ result.getMessage() + "," + result.getKeepCallback() + ");";
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				evaluateJavascript(js, null);
			}
		});
	}
	
	private void fireDocumentEvent(String name)
	{
		// A plain DOM event is dispatched here; Cordova calls cordova.fireDocumentEvent in the
		// page.
		evaluateJavascript("document.dispatchEvent(new Event('" + name + "'));", null);
	}
	
	private ArrayList<CordovaPlugin> plugins()
	{
		synchronized (mPlugins)
		{
			return new ArrayList<CordovaPlugin>(mPlugins.values());
		}
	}
	
	/**
	 * The plugin that config.xml names for the service, created at its first use; null if none.
	 */
	private CordovaPlugin getPlugin(String service)
	{
		synchronized (mPlugins)
		{
			CordovaPlugin plugin = mPlugins.get(service);
			String className = Config.getPluginClass(service);
			if (plugin == null && className != null)
			{
				try
				{
					plugin = (CordovaPlugin) Class.forName(className).newInstance();
					plugin.initialize(mCordova, this);
					mPlugins.put(service, plugin);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Cannot create plugin " + className, e);
				}
			}
			return plugin;
		}
	}
	
	/**
	 * The object the page calls (window._cordovaNative).
	 */
	public class ExposedJsApi
	{
		@JavascriptInterface
		public void exec(String service, String action, String callbackId, String arguments)
		{
			CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
			CordovaPlugin plugin = getPlugin(service);
			if (plugin == null)
			{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
				return;
			}
			try
			{
				if (!plugin.execute(action, new JSONArray(arguments), callbackContext))
				{
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
				}
			}
			catch (JSONException e)
			{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			}
		}
	}
}
