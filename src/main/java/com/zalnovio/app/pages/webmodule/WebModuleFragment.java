/*
 * Hosts a WebView that loads the one URL fixed when createFragment builds the instance. A type
 * match selects the Cordova layout; the class of the inflated view then picks the client. The
 * Cordova client injects a script after each page load; the plain client does not. Both clients
 * send store, phone, SMS/MMS and mail links to system intents and route PDF links through a
 * document viewer. onCreateView reads the fields set by createFragment, configures and loads the
 * view, and shows a loading pane that onPageFinished hides again. The refresh action, back
 * handling and lifecycle callbacks all act on that same mWebView.
 */
package com.zalnovio.app.pages.webmodule;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class WebModuleFragment extends ConduitFragment implements CordovaInterface {

	/**
	 * Matched case-insensitively against the feed type in createFragment; a match sets mIsModule.
	 */
	private static final String WEB_MODULE_TYPE_ID = "9eea8149-956c-46f9-8597-167401c63cd7";
	/**
	 * Added to module pages as a script element after each finished load.
	 */
	private static final String PHONE_GAP_SCRIPT_URL = "https://storage.appmaker.example/storage/mobile/client/pg/1.0/phonegap-android.js";
	// PDF documents are shown through the Google Docs viewer.
	private static final String GOOGLE_DOC_PREFIX = "https://docs.google.com/gview?embedded=true&url=";

	/**
	 * Set only in createFragment. It picks the layout, and it turns off back-to-history handling.
	 */
	private boolean mIsModule;

	/**
	 * Already run through UrlGenerator. onCreateView may prefix it with the viewer URL and store
	 * the result back.
	 */
	private String mUrl;

	private WebView mWebView;
	/**
	 * Loading indicator: shown when a load or reload starts, hidden in onPageFinished.
	 */
	private View mRefreshPane;

	/**
	 * Given to Cordova through getThreadPool. The same pool is used for the fragment's whole life.
	 */
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();

	/**
	 * Private, so instances come only from createFragment, which fills the fields.
	 */
	private WebModuleFragment() {

	}

	private class WebModuleWebViewClient extends CordovaWebViewClient {

		public WebModuleWebViewClient(CordovaInterface cordova,
				CordovaWebView view) {
			super(cordova, view);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// UI work is skipped once the fragment is hidden or its view is gone, because
			// mRefreshPane belongs to that view.
			if (!isHidden() && getView() != null) {
				mRefreshPane.setVisibility(View.GONE);
				if (mIsModule) {
					// Runs after every finished page, reloads included. It sets a _nativeReady
					// global, then appends the script element.
					view.loadUrl("javascript:var _nativeReady=true;"
							+ "var phoneGapScriptElement=document.createElement('script');"
							+ "phoneGapScriptElement.src='" + PHONE_GAP_SCRIPT_URL
							+ "';document.body.appendChild(phoneGapScriptElement);");
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Scheme checks use a lower-cased copy so "TEL:" still matches. The store and .pdf
			// checks use the original case.
			final String lowerUrl = url.toLowerCase();
			Intent intent = null;
			if (url.startsWith("market://")
					|| url.startsWith("https://play.google.com")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			} else if (lowerUrl.startsWith("tel:")) {
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			} else if (lowerUrl.startsWith("sms:") || lowerUrl.startsWith("mms:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			} else if (lowerUrl.startsWith("mailto:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			} else if (url.endsWith(".pdf") && !url.startsWith(GOOGLE_DOC_PREFIX)){
				view.loadUrl(GOOGLE_DOC_PREFIX + url);
				return true;
			}
			if (intent != null) {
				// If no app can take the intent, the error is dropped and true is still returned,
				// so the page stays where it was.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}

	private class NativeWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!isHidden() && getView() != null) {
				mRefreshPane.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final String lowerUrl = url.toLowerCase();
			Intent intent = null;
			if (url.startsWith("market://")
					|| url.startsWith("https://play.google.com")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			} else if (lowerUrl.startsWith("tel:")) {
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			} else if (lowerUrl.startsWith("sms:") || lowerUrl.startsWith("mms:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			} else if (lowerUrl.startsWith("mailto:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			} else if (url.endsWith(".pdf") && !url.startsWith(GOOGLE_DOC_PREFIX)){
				view.loadUrl(GOOGLE_DOC_PREFIX + url);
				return true;
			} else if (url.startsWith("intent://")){
				return true;
			}
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}

	@Override
	protected IPageEnvironment.BackListener getBackListener() {
		// Module pages get no listener, so back presses never walk their web history.
		if (mIsModule)
			return null;
		else
			return new IPageEnvironment.BackListener() {
				@Override
				public boolean hasBackAction() {
					return mWebView.canGoBack();
				}

				@Override
				public boolean handleBackPressed() {
					// Returns false when there is no history, leaving the back press to the
					// caller.
					if (mWebView.canGoBack()) {
						mWebView.goBack();
						return true;
					}
					return false;
				}
			};
	}

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
		.setActionIcon(R.drawable.ic_action_refresh)
		.setActionTitle("HtmlTextPaginationRefreshButton", null)
		.setActionPriority(1)
		.setActionId(IPageEnvironment.Action.ACTION_REFRESH)
		.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
			@Override
			public void onActionPressed(IPageEnvironment.Action action) {
				mWebView.reload();
				// The pane stays visible until onPageFinished hides it again.
				mRefreshPane.setVisibility(View.VISIBLE);
			}
		}).build());
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clear the existing instance of web view.
		if (mWebView != null) {
			// The same fragment instance can create its view more than once, so the old WebView is
			// destroyed before a new one replaces it.
			mWebView.destroy();
		}
		View v = inflater.inflate(mIsModule ? R.layout.web_module_cordova : R.layout.web_module_native, container,
				false);
		mWebView = (WebView) v.findViewById(R.id.web_module_web_view);
		Config.init(getActivity()); // ensure config is loaded before we set the client.
		mRefreshPane = v.findViewById(R.id.loadingBarIndeterminate);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		// Following overriding is to enable HTML5 / offline application
		// caching
		String packageName = getActivity().getApplicationContext()
				.getPackageName();
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// HTML5 database storage goes under the app's own data directory, built from its package
		// name.
		settings.setDatabasePath("/data/data/" + packageName + "/databases/");
		settings.setGeolocationEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On-screen zoom buttons appear only when the device has no multitouch, since pinch
			// zoom is not possible then.
			settings.setDisplayZoomControls(!isMultiTouchSupported());
		} else {
			mWebView.requestFocus(View.FOCUS_DOWN);
			// On down and up events the view takes focus if it lacks it. Returning false leaves
			// the event to the WebView.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}
		// The client follows the actual view class found in the inflated layout, not mIsModule
		// itself.
		if (mWebView instanceof CordovaWebView) {
			mWebView.setWebViewClient(new WebModuleWebViewClient(this, (CordovaWebView) mWebView));
			((CordovaWebView) mWebView).bindButton(false);
		} else {
			mWebView.setWebViewClient(new NativeWebViewClient());
		}
		// Downloads are not handled in the view; the URL is passed to the system through
		// ACTION_VIEW.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				startActivity(intent);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				Utils.UI.showGeolocationPrompt(getActivity(), origin, callback);
			}
		});
		// With a blank URL, nothing loads and the pane keeps its layout visibility.
		if (!Utils.Strings.isBlankString(mUrl)) {
			if (mUrl.endsWith(".pdf")){
				mUrl = GOOGLE_DOC_PREFIX + mUrl;
			}
			mWebView.loadUrl(mUrl);
			mWebView.setVisibility(View.VISIBLE);
			mRefreshPane.setVisibility(View.VISIBLE);
		}

		return v;
	}

	@SuppressLint("InlinedApi")
	private boolean isMultiTouchSupported() {
		return getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only Cordova views get the pause forwarded.
		if (mWebView != null && mWebView instanceof CordovaWebView) {
			((CordovaWebView) mWebView).handlePause(true);
		}
	}

	/**
	 * This and the other CordovaInterface members below return null or do nothing, so activity
	 * results and messages from plugins go nowhere.
	 */
	@Deprecated
	public void cancelLoadUrl() {
	}

	@Deprecated
	@SuppressWarnings("deprecation")
	public Context getContext() {
		return getActivity();
	}

	@Override
	public ExecutorService getThreadPool() {
		return mThreadPool;
	}

	@Override
	public Object onMessage(String arg0, Object arg1) {
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin arg0) {
	}

	@Override
	public void startActivityForResult(CordovaPlugin arg0, Intent arg1,
			int arg2) {
	}
	
	@Override
	public void onDestroy() {
		if (mWebView != null) {
			// Cordova teardown runs first. Then the client is removed, so later callbacks no
			// longer reach this fragment's client.
			if (mWebView instanceof CordovaWebView) {
				((CordovaWebView) mWebView).handleDestroy();
			}
			mWebView.setWebViewClient(null);
		}
		super.onDestroy();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When hidden, the shared page environment's actions are cleared, including the refresh
		// action added in buildActions.
		if (hidden) {
			IPageEnvironment pageEnvironment = Injector.getInstance().inject(
					IPageEnvironment.class);
			if (pageEnvironment != null) {
				pageEnvironment.emptyActions();
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	public static WebModuleFragment createFragment(String URL, String typeId) {
		WebModuleFragment appWebViewFragment = new WebModuleFragment();
		// A null typeId just gives false, because equalsIgnoreCase is called on the constant.
		appWebViewFragment.mIsModule = WEB_MODULE_TYPE_ID.equalsIgnoreCase(typeId);
		// The URL is stored before any view exists; onCreateView loads it.
		appWebViewFragment.mUrl = UrlGenerator.getInstance().generateUrl(URL,
				null);
		return appWebViewFragment;
	}
}
