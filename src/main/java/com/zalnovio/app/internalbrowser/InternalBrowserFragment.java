package com.zalnovio.app.internalbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.e_commerce.ECommerceManager;

public class InternalBrowserFragment extends Fragment {

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private ImageView mBackButton;
	private ImageView mForwardkButton;
	private ImageView mRefreshButton;
	private ImageView mStopButton;
	/**
	 * When true, the navigation bar is hidden and progress updates are ignored.
	 */
	private boolean mHideBrowserNavBar = false;
	private IDownloadListener mDownloadListener;
	/**
	 * Static, so shared by all instances; initWebView reads it to show on-screen zoom controls
	 * only on devices without multitouch.
	 */
	private static boolean sMultiTouchSupported;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before onCreateView, because initWebView reads this flag.
		sMultiTouchSupported = checkForMultiTouch();
	}
	
	private boolean checkForMultiTouch(){
		return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.internal_browser, container, false);
		mWebView = (WebView) view.findViewById(R.id.internal_browser_webView);
		mBackButton = (ImageView) view.findViewById(R.id.internal_browser_back_button);
		mForwardkButton = (ImageView) view.findViewById(R.id.internal_browser_forward_button);
		mRefreshButton = (ImageView) view.findViewById(R.id.internal_browser_refresh_button);
		mStopButton = (ImageView) view.findViewById(R.id.internal_browser_stop_button);		
		mProgressBar = (ProgressBar) view.findViewById(R.id.internal_browser_progress_bar);
		ImageView opneInNativeBrowserButton = (ImageView) view.findViewById(R.id.internal_browser_open_in_native_browser);
		opneInNativeBrowserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openInExternalBrowser();
			}
		});
		setListeners();
		initWebView(mWebView);
		// Applied here as well as in the setter, because the setter may run before the view
		// exists, when getView returns null.
		applyBrowserNavigationState(view);
		return view;
	}
	
	/**
	 * Can be called before or after the view is created; passing false later does not show a
	 * hidden bar again.
	 */
	public void setHideBrowserNavBar(boolean hideBrowserNavBar) {
		mHideBrowserNavBar = hideBrowserNavBar;
		applyBrowserNavigationState(null);
	}

	private void applyBrowserNavigationState(View view) {
		if (view == null) {
			view = getView();
		}
		if (view != null && mHideBrowserNavBar) {
			view.findViewById(R.id.internal_browser_navigation_bar).setVisibility(View.GONE);
		}
	}

	public void loadUrl(String url) {
		if (!URLUtil.isNetworkUrl(url)) {
			url = "http://" + url;
		}
		mWebView.clearHistory();		
		if(url.endsWith(".pdf")){
			url = "https://docs.google.com/gview?embedded=true&url=" + url;
		}
		mWebView.loadUrl(url);
		mBackButton.setEnabled(false);
		mForwardkButton.setEnabled(false);
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Makes the WebView take focus on touch down or up; returning false leaves the event to
		// the WebView's normal handling.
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

	@SuppressLint("NewApi")
	private void initWebView(final WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ExternalUrlWebViewClient());    	
		webView.getSettings().setBuiltInZoomControls(true); 
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		// setDisplayZoomControls exists only above API 10, hence the version check and the NewApi
		// suppression.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
			webView.getSettings().setDisplayZoomControls(!sMultiTouchSupported);
		}
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (!mHideBrowserNavBar) {
					// The bar reappears when a new load reports under 100 and hides at 100, e.g.
					// 30 shows it at 30% and a later 100 hides it.
					if (newProgress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
						mProgressBar.setVisibility(ProgressBar.VISIBLE);
					}
					mProgressBar.setProgress(newProgress);
					if (newProgress == 100) {
						mProgressBar.setVisibility(ProgressBar.GONE);
					}
				}
			}
			
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				// The allow or deny prompt for the origin is delegated to Utils.UI, which receives
				// the callback.
				Utils.UI.showGeolocationPrompt(getActivity(), origin, callback);
			}
		});
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Only forwarded when the WebView has no back history, such as a download reached
				// as the first load; downloads started after navigating are not passed on.
				// mDownloadListener is set in onAttach.
				if (!webView.canGoBack()) {
					mDownloadListener.onStartDownload(url);
				}
			}
		});
	}

	private void setListeners() {

		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		mForwardkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}
		});
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mWebView.reload();				
			}
		});
		mStopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mWebView.stopLoading();
			}
		});

	}
	
	private class ExternalUrlWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean returnVal = true;
			if (url.startsWith("market://") || url.startsWith("https://play.google.com")) {
				Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(externalIntent);
			}else if(url.startsWith("cimp://")){
				ECommerceManager.getInstance().sendMessage(url);
				boolean shouldClose = true;
				try{
					Uri checkUrl = Uri.parse(url);
					if(checkUrl.getHost() != null && checkUrl.getHost().equalsIgnoreCase("keepOpen")){
						shouldClose = false;
					}
				}catch (Throwable e){			
				}finally{
					if(shouldClose){
						getActivity().finish();
					}
				}
				returnVal = false;
			}else{
				view.loadUrl(url);
			}
			return returnVal;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// History changes once a page finishes, so back and forward are re-evaluated; refresh
			// and stop swap back from their onPageStarted state.
			refreshButtons();
			mProgressBar.setVisibility(View.GONE);
			mRefreshButton.setVisibility(View.VISIBLE);
			mStopButton.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			mProgressBar.setVisibility(View.GONE);
			Log.e("ExternalUrlView", description);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (!mHideBrowserNavBar) {
				// Follows the same nav-bar rule as onProgressChanged, so a hidden bar never shows
				// progress.
				mProgressBar.setVisibility(View.VISIBLE);
			}
			refreshButtons();
			mRefreshButton.setVisibility(View.GONE);
			mStopButton.setVisibility(View.VISIBLE);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Default handling cancels loading of pages with invalid certificates
			super.onReceivedSslError(view, handler, error);
		}

	}
	
	/**
	 * Destroys the WebView to release it and nulls the field so a second call skips it.
	 */
	@Override
	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onPause(){
		super.onPause();
		// WebView.onPause and onResume are public only above API 10, hence the same version guard.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
			mWebView.onPause();
		}
	}
	
	@SuppressLint("NewApi")
	@Override 
	public void onResume(){
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
			mWebView.onResume();
		}
		super.onResume();
	}
	
	private void refreshButtons() {
		mBackButton.setEnabled(mWebView.canGoBack());
		mForwardkButton.setEnabled(mWebView.canGoForward());
	}
	
	private void openInExternalBrowser(){
		// getUrl is null before any page has loaded, and the button then does nothing.
		String currentPageUrl = mWebView.getUrl();
		if (currentPageUrl != null) {
			Intent nativeBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentPageUrl));
			mWebView.getContext().startActivity(nativeBrowserIntent);
		}
	}
	
	/**
	 * Callback the host activity implements to receive the URL of a download started in the
	 * WebView.
	 */
	public interface IDownloadListener {
		public void onStartDownload(String url);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes the host's implementation a requirement at attach time, and a failure is
		// rethrown with a message naming the activity.
		try {
			mDownloadListener = (IDownloadListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IDownloadListener");
		}
	}
}
