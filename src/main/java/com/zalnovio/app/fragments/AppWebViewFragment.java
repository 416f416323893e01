/*
 * Hosts a Cordova web view inside a page fragment and serves as that view's Cordova host
 * interface. A URL set before the view exists is kept in mInitialUrl and loaded in onViewCreated;
 * once the view exists, setArgUrl loads it directly. The fragment's pause, resume and destroy
 * callbacks are forwarded to the web view's own handlers. A custom web view client swallows quick
 * repeat loads of the same link and sends sms and mms links to other apps. Resuming also schedules
 * repeated redraws of the web view.
 */
package com.zalnovio.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class AppWebViewFragment extends ConduitFragment implements CordovaInterface
{
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
	private CordovaWebView mCordovaWebView;
	
	/**
	 * Pending URL waiting for the view; null once it has been loaded.
	 */
	private String mInitialUrl = null;
	private boolean mHasRefreshButton = false;
	
	public void setArgUrl(String url)
	{
		mInitialUrl = url;
		// When the view already exists the URL loads at once and the pending value is cleared, so
		// onViewCreated does not load it a second time.
		if (mCordovaWebView != null)
		{
			mCordovaWebView.loadUrl(url);
			mInitialUrl = null;
		}
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		Config.init(activity);
	}
	
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mCordovaWebView =(CordovaWebView) inflater.inflate(R.layout.cordova_webview, container, false);
		mCordovaWebView.bindButton(true);
		// Each newly created view is registered again with the shared PagesManager as its content
		// getter.
		PagesManager.getInstance().setContentGetter(new WebContentGetter(mCordovaWebView));
		mCordovaWebView.setBackgroundColor(0);
		
		if(DeviceSettings.isKindle())
		{
			mCordovaWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		WebSettings settings = mCordovaWebView.getSettings();
		
		final String packageName = getActivity().getApplicationContext().getPackageName();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own data directory, which is built from the
		// package name.
		settings.setDatabasePath("/data/data/" + packageName + "/databases/");
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		// Before Honeycomb the view requests focus and takes it back on every touch down or up;
		// returning false lets the touch still reach the web view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			mCordovaWebView.requestFocus(View.FOCUS_DOWN);
			mCordovaWebView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus())
							{
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});
		}
		mCordovaWebView.setWebViewClient(new CordovaWebViewClient(this, mCordovaWebView)
		{
			private long mPrevPressedTime = 0;
			private String mPrevPressedLink = null;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean shouldOverrideUrlLoading;
				long time = System.currentTimeMillis();
				
				
				// A link requested again, ignoring case, within 500 ms of the last link passed to
				// Cordova is consumed without loading. Example: same-URL taps at 1000, 1300 and
				// 1600 ms load at 1000, drop 1300, and load at 1600, because 1600 − 1000 = 600 ms.
				if(url.equalsIgnoreCase(mPrevPressedLink) 
						&& (time - mPrevPressedTime) < 500)
				{
					shouldOverrideUrlLoading = true;
				}
				else
				{
					String lowUrl = url.toLowerCase();
					// sms and mms links go to an ACTION_SENDTO activity and are always consumed,
					// even when no app can handle them.
					if (lowUrl.startsWith("sms:") 
							|| lowUrl.startsWith("mms:"))
					{
						try
						{
							startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
						}
						catch (ActivityNotFoundException e)
						{
						}
						shouldOverrideUrlLoading = true;
					} 
					else
					{
						// Only links handed on to Cordova update the remembered link and time, so
						// consumed repeats never extend the 500 ms window.
						mPrevPressedTime = time;
						mPrevPressedLink = url;
						shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url);
					}
				}
				return shouldOverrideUrlLoading;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		
		return mCordovaWebView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		if (mInitialUrl != null)
		{
			mCordovaWebView.loadUrl(mInitialUrl);
			mInitialUrl = null;
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		try
		{
			mCordovaWebView.handleDestroy();
		}
		catch (Throwable t)
		{
		}
		finally
		{
			// Nulling the view makes onPause, onResume, rerender and onDestroy skip it, so
			// onDestroy does not destroy it a second time.
			mCordovaWebView = null;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (mCordovaWebView != null)
		{
			mCordovaWebView.handlePause(true);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (mCordovaWebView != null)
		{
			mCordovaWebView.handleResume(true, false);
		}
		rerender();
	}
	
	public void rerender()
	{
		// Invalidates the view three times, immediately and after 1 s and 2 s, and only while the
		// view exists and the fragment is visible.
		if (mCordovaWebView != null && isVisible())
		{
			Runnable invalidateRun = new Runnable()
			{
				public void run()
				{
					// The view may have been destroyed before a delayed run
					if (mCordovaWebView != null)
					{
						mCordovaWebView.invalidate();
					}
					Utils.Log.i("yeap", "Rendering");
				}
			};
			mCordovaWebView.post(invalidateRun);
			mCordovaWebView.postDelayed(invalidateRun, 1000);
			mCordovaWebView.postDelayed(invalidateRun, 2000);
		}
	}
	
	@Deprecated
	public void cancelLoadUrl() {}
	
	@Deprecated
	public Context getContext()
	{
		return getActivity();
	}
	
	/**
	 * Cached pool shared with Cordova plugins; it creates threads as tasks need them.
	 */
	public ExecutorService getThreadPool()
	{
		return mThreadPool;
	}
	
	public Object onMessage(String id, Object data)
	{
		return null;
	}
	
	/**
	 * Both do nothing, so a plugin that starts an activity for a result never receives it.
	 */
	public void setActivityResultCallback(CordovaPlugin plugin) {}
	public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {}
	
	public void onDestroy()
	{
		if(mCordovaWebView != null)
		{
			mCordovaWebView.handleDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
	}
	
	public void setHasRefreshButton(boolean hasRefreshButton)
	{
		mHasRefreshButton = hasRefreshButton;
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) 
	{
		super.buildActions(pageEnvironment);
		// The refresh button is added only if setHasRefreshButton(true) was called before the page
		// actions are built.
		if(mHasRefreshButton)
		{
			AppManager.addRefreshButton();
		}
	}
}
