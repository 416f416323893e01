/*
 * Runs the app shell: it shows a splash dialog, settles the app id from the launch intent or
 * stored data, and waits for the app engine to report that loading finished or failed. When
 * loading finishes, showApplication removes the splash and builds one page controller per page. It
 * also sets up header, colors, background, navigation, the audio panel and the hidden web view
 * fragment. Navigation arrives through onPageClicked, which rich push actions held in mActions can
 * redirect. Requests that arrive while the activity is not resumed (show app, banner ad, page
 * click) are parked in fields and replayed in onResume or onPostResume. As the Cordova host it
 * forwards messages to the web view fragment and activity results to the plugin that last asked.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.ads.IAdManager.ManagerDelegate;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.data.initialization.AppEngine.AppEngineObserver;
import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.gcm.Notification.Action;
import com.zalnovio.app.gcm.NotificationDialogFragment;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.audio.AudioController;
import com.zalnovio.app.pages.audio.AudioPanelFragment;
import com.zalnovio.app.pages.audio.AudioService;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.FacebookRequest;
import com.zalnovio.app.pages.inbox.InputBoxFrag;
import com.zalnovio.app.pages.inbox.InputBoxFrag.InputBoxListener;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.map.IMapDisplay.MapMarker;
import com.zalnovio.app.pages.map.MapFactory;
import com.zalnovio.app.social.LinkedInSocialProvider;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class ConduitFragAct extends FragmentActivity implements NavigationListener, CordovaInterface, ManagerDelegate, AppEngineObserver {
	
	/**
	 * Intent extra read in onCreate; when present it overrides and stores the app id.
	 */
	public static final String KEY_APP_ID = "appId";
	/**
	 * Intent extra read in onCreate; when present it replaces the default Cordova start page.
	 */
	public static final String KEY_URL = "url";
	/**
	 * Results with this request code are handed to FacebookRequest, and also to the Cordova plugin
	 * callback, since only QR_ACTIVITY_CODE is excluded from that.
	 */
	public static final int FACEBOOK_ACTIVITY_CODE = 32665;
	/**
	 * Results with this request code are kept away from the Cordova plugin callback in
	 * onActivityResult.
	 */
	public static final int QR_ACTIVITY_CODE = 12345;

	/**
	 * Milliseconds the splash must stay up; removeSplashScreen postpones dismissal until this much
	 * time has passed since showSplashScreen.
	 */
	private static final int SPLASH_SCREEN_MIN_DISPLAY = 2000;
	private static final String TAG = "ConduitFragAct";
	
	/**
	 * One controller per page, in the order IAppData returns the pages; null until showApplication
	 * runs, so every user of it must run after the app is shown.
	 */
	private ArrayList<BasePageController> mPageControllers;
	private AppWebViewFragment mCordovaWvFragment;
	/**
	 * Pending rich push actions, replaced as a whole by getRichPushActions whenever an intent
	 * carries the extra; entries are removed as they are carried out.
	 */
	private List<Action> mActions;

	private ImageView mCustomBackground;
	private InputBoxListener mInputBoxListener;

	/**
	 * This is for telling the activity that we started activity for result.. from cordova.
	 */
	private CordovaPlugin mActivityResultCallback;
	/**
	 * Wall clock time when the splash was shown, used to enforce SPLASH_SCREEN_MIN_DISPLAY.
	 */
	private long mSplashScreenDisplayTime;
	/**
	 * Set to null once the splash is really dismissed, which turns later removeSplashScreen calls
	 * into no-ops.
	 */
	private Dialog mSplashDialog;
	/**
	 * Built once on the first load failure and reused for later ones.
	 */
	private Dialog mRetryDialog;
	private SoftKeyboardListener mSoftKeyboardListener = null;

	/**
	 * Default Cordova start page, replaced by the KEY_URL extra in onCreate.
	 */
	private String mCordovaUrl = "file:///android_asset/www/index.html";
	/**
	 * True only between onResume and onPause; showApplication and displayBannerAd defer their work
	 * while it is false.
	 */
	private boolean mIsActive = false;
	/**
	 * True from onCreate until the end of the first onResume, so that onResume skips running rich
	 * push actions on launch, where showApplication runs them itself.
	 */
	private boolean mIsOnCraeteCalled = true;
	/**
	 * Ad received while inactive, shown on the next onResume.
	 */
	private View mBannerAd = null;
	/**
	 * Set when showApplication is called before the activity is resumed; onResume clears it and
	 * calls showApplication again.
	 */
	private boolean mShouldShowAppOnResume = false;
	/**
	 * Index of the selected page, -1 before any page was selected.
	 */
	private int mCurrentPage = -1;
	/**
	 * True between onPause and onResume; unlike mIsActive it is false before the first resume, so
	 * page clicks during startup are not deferred.
	 */
	private boolean mActivityPaused = false;
	/**
	 * Page click received while paused, replayed by onPostResume.
	 */
	private int mPageToOpenOnResume = DO_NOT_OPEN;

	/**
	 * Sentinel kept apart from -1, because -1 is a real request meaning reselect the current page
	 * and must survive being deferred.
	 */
	private static final int DO_NOT_OPEN = -1234235;

	/**
	 * Load the splash screen drawable, but only if it is a layered
	 * drawable. Otherwise null is returned.
	 * 
	 * @param res
	 *            the instance of {@link Resources} object
	 * @param imagRes
	 *            the id of the drawable resource
	 * @return the {@link LayerDrawable} splash screen, or null
	 */
	private static Drawable getSplashScreen(Resources res, int imagRes){
		// Any failure, including a missing resource, is swallowed so the caller falls back to
		// decoding a bitmap.
		try{
			Drawable drawable = res.getDrawable(imagRes);
			// Only a layered drawable is returned; any other drawable yields null and is replaced
			// by a bitmap sized to the screen.
			if(drawable instanceof LayerDrawable){
				return drawable;
			}
		} catch(Throwable t){
			// If something happened we will just use a decoded bitmap
		}
		return null;
	}
	
	/**
	 * Reads the image bounds, picks a sample size for the requested size, then decodes, doubling
	 * the sample size after each OutOfMemoryError, e.g. 2, then 4, then 8, until a decode gets
	 * through.
	 */
	private static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		// get dimensions of image
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds the first decode only fills in the width and height and
		// allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		int sampleSize = Utils.Images.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inSampleSize = sampleSize;

		// do real decode
		options.inJustDecodeBounds = false;
		Bitmap bg = null;
		while (bg == null) {
			try{
				// Reassigned on every pass so a size doubled in the catch takes effect on the
				// retry.
				options.inSampleSize = sampleSize;
				bg = BitmapFactory.decodeResource(res, resId, options);
				// A decode that returns null without throwing also leaves the loop here, so the
				// method can return null.
				break;
			} catch(OutOfMemoryError e){
				Utils.Log.w("", "Error decoding image (sample size: "+sampleSize+"): ", e);
				sampleSize *= 2;
			}
		}
		return bg;
	}
	
	public static void registerLinkedInProvider(LinkedInSocialProvider provider) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears the app id before the observer is registered; it is set again below once the
		// intent and stored data have been read.
		AppEngine.getInstance().resetAppId();
		
		// Makes this activity receive updateFinishUploadData or appLoadingFailed;
		// updateFinishUploadData unregisters it.
		AppEngine.getInstance().registerObserver(this);
		
		PagesRegistery.getInstance().registerPages(this);

		FacebookRequest.init(this);
		
		mIsOnCraeteCalled = true;

		// The inflated root is kept in v so the layout listener below can measure the visible
		// window against it.
		final View v = getLayoutInflater().inflate(R.layout.main, null);
		setContentView(v);
		
		// The splash goes up before the rest of the setup, so it covers the app while data loads.
		showSplashScreen();
		
		mCustomBackground = (ImageView) findViewById(R.id.custom_page_background);
		// The custom background starts hidden; displayCustomBackground loads an image into it
		// later.
		if(mCustomBackground != null) {
			mCustomBackground.setVisibility(View.GONE);
		}
		
		//set a global layout listener which will be called when the layout changes, or a global event is dispatched while the hierarchy tree changes
		v.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				v.getWindowVisibleDisplayFrame(r);
				// Root view height is the full window, while the visible frame shrinks when the
				// soft keyboard opens.
				int screenHeight = v.getRootView().getHeight();
				
				// r.bottom is the position above soft keypad.
				int keypadHeight = screenHeight - (r.bottom - r.top);
				
				// The 100 pixel margin absorbs the status bar and other decorations that also
				// shrink the visible frame.
				if (keypadHeight > 100) {
					// keyboard is shown
				} else {
					// keyboard is hidden
					if (mSoftKeyboardListener != null) {
						// Runs on every layout pass while the keyboard is hidden, not just once
						// when it closes, so listeners must tolerate repeated calls.
						mSoftKeyboardListener.onKeyboardHidden();
					}
				}
			}
		});
		
		// set properties for image loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(2 * 1024 * 1024)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).imageDownloader(new URLConnectionImageDownloader())
				.tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging().build();
		ImageLoader.getInstance().init(config);
		
		String appId = getIntent().getStringExtra(KEY_APP_ID);
		// The force-network flag is set only when an app id came in with the launch intent.
		AppEngine.getInstance().setForceNetworkOnAms(appId != null);
		if (appId != null) {
			// An id from the intent is stored, so later launches without the extra reuse it.
			Injector.getInstance().inject(IAppData.class).setAppId(appId);
		} else {
			appId = Injector.getInstance().inject(IAppData.class).getAppId();
		}
		
		AppEngine.getInstance().setAppId(appId);	//Update AppId
		Application app = getApplication();
		if (app instanceof ConduitApplication) {
			ConduitApplication conApp = (ConduitApplication) app;
			// Only the first activity to get here registers its class; later ones leave the
			// existing value.
			if (conApp.getAudioResumeActivityClass() == null) {
				conApp.setAudioResumeActivityClass(getClass());
			}
		}
		String overrideUrl = getIntent().getStringExtra(KEY_URL);
		if (overrideUrl != null) {
			mCordovaUrl = overrideUrl;
		}
		
		// Registers this activity as the ad delegate so displayBannerAd receives the banner.
		Injector.getInstance().inject(IAdManager.class).setAdsDelegate(this);
	}
	
	/**
	 * Called by cancelling the splash and by the retry dialog's close button; finish may still be
	 * vetoed by the navigation provider in the overridden finish.
	 */
	public void closeApp() {
		removeSplashScreen();
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so that onResume, which reads rich push actions from
		// getIntent, sees the newest one.
		setIntent(intent);
	}
	
	private void showSplashScreen(){
		// Create the image view
		final ImageView root = new ImageView(ConduitFragAct.this);

		// Set visual properties of the image view
		root.setBackgroundColor(0xFF000000);
		// Black, full size view, so the screen stays dark while the image is missing or loading.
		root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.0f));
		root.setScaleType(ScaleType.CENTER_CROP);

		// Load the image in the resources based
		// on the device density
		final Resources res = getResources();
		// The splash image is looked up by name in the package's own drawables.
		final int imagRes = res.getIdentifier("splash_screen", "drawable", getPackageName());
		
		// A layered drawable is set as the background so every layer stretches; a plain image is
		// decoded at screen size and center cropped.
		final Drawable dr = getSplashScreen(res, imagRes);
		if(dr != null){
			root.setBackgroundDrawable(dr);
		} else {
			// calculate the target bitmap size then read it
			final Point size = Utils.UI.getScreenDimensions(ConduitFragAct.this, null, null);

			final Bitmap bgImage = decodeSampledBitmapFromResource(res, imagRes, size.x, size.y);
			
			root.setImageBitmap(bgImage);
		}

		// Create and show the dialog
		mSplashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		// Copies the activity's fullscreen flag to the dialog so the splash does not show the
		// status bar over a fullscreen app.
		if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			mSplashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mSplashDialog.setContentView(root);
		// Back cancels the splash, and the cancel listener then closes the whole app.
		mSplashDialog.setCancelable(true);
		mSplashDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				closeApp();
			}
		});
		mSplashDialog.show();
		// Save the time we started to show it
		mSplashScreenDisplayTime = System.currentTimeMillis();
		Utils.Log.i(TAG, "showSplashScreen");
	}
	
	private void removeSplashScreen(){
		// Does nothing unless a splash is showing, so repeated or late calls are harmless.
		if ((mSplashDialog != null) && mSplashDialog.isShowing()) {
			long timeDisplayed = System.currentTimeMillis() - mSplashScreenDisplayTime;
			Utils.Log.i(TAG, "removeSplashScreen: " + timeDisplayed);
			// Example: shown 500 ms ago, so a message is posted 1500 ms later and this method runs
			// again, now past 2000 ms, and dismisses the dialog.
			if (timeDisplayed < SPLASH_SCREEN_MIN_DISPLAY) {
				final Handler lHandler = new Handler(new Callback() {
					@Override
					public boolean handleMessage(final Message message) {
						if (message != null) {
							switch (message.what) {
							case 1:
								removeSplashScreen();
								break;
							}
						}
						return false;
					}
				});
				lHandler.sendEmptyMessageDelayed(1, SPLASH_SCREEN_MIN_DISPLAY - timeDisplayed);
			} else {
				mSplashDialog.dismiss();
				mSplashDialog = null;
				// The navigation provider is told the app is shown only on the real dismissal, not
				// on a postponed call.
				Injector.getInstance().inject(INavigationProvider.class).applicationShown();
			}
		}
	}

	private void showMusicControls() {
		FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
		Fragment panelFrag = new AudioPanelFragment();

		// replace keeps a single audio panel in the container even if this runs more than once.
		fragTrans.replace(R.id.music_layout_container, panelFrag);
		fragTrans.commit();
	}

	private void createPageControllers() {
		mPageControllers = new ArrayList<BasePageController>();

		// One controller is made per page, in list order, so a list position matches the page's
		// place in getPages.
		LinkedList<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();

		for (IPageData pageData : pages) {
			BasePageController cont = PagesRegistery.getInstance().getPageController(pageData, this);
			mPageControllers.add(cont);
		}
	}
	
	private void setNavigationView() {
		Injector.getInstance().inject(INavigationProvider.class).createNavigationLayout(this, this, R.id.app_content);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// On a configuration change the ad area is hidden and its height reset; it stays hidden
		// until displayBannerAd makes it visible again.
		View adsContainer = findViewById(R.id.ads_container);
		if (adsContainer != null) {
			adsContainer.setVisibility(View.GONE);
			adsContainer.getLayoutParams().height = Injector.getInstance().inject(IAdManager.class).getAdsHeight();
		}

		Injector.getInstance().inject(INavigationProvider.class).onConfigurationChange(this, newConfig);
		Injector.getInstance().inject(IAdManager.class).onConfigurationChanged(newConfig);
	}

	private void setBackgroundImage() {
		new AQuery(this);

		// Uses the app's own image loader class, named in full to tell it apart from the Universal
		// Image Loader set up in onCreate.
		com.zalnovio.app.utils.ImageLoader.getInstance().loadImage((ImageView) findViewById(R.id.background_img),
				Injector.getInstance().inject(com.zalnovio.app.data.IAppData.class).getBackgroundImage());
	}
	
	/**
	 * Not calling super keeps the view and fragment state out of the bundle, so a recreated
	 * activity starts empty and rebuilds through showApplication.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//do not store fragments
	}
	
	@Override
	protected void onDestroy() {
		// Audio services are unbound before super so the controllers can still use this activity;
		// the ad manager is stopped too.
		unBindAudio();
		Injector.getInstance().inject(IAdManager.class).stop();
		super.onDestroy();
	}

	private synchronized void unBindAudio() {
		// Null before showApplication built the controllers, in which case there is nothing to
		// unbind.
		if (mPageControllers != null) {
			for (BasePageController con : mPageControllers) {
				if (con instanceof AudioController) {
					((AudioController) con).unbindAudioService(ConduitFragAct.this);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == FACEBOOK_ACTIVITY_CODE) {
			FacebookRequest.getInstance().onAuthrizationDone(requestCode, resultCode, intent);
		}
		
		// Any other code, including the Facebook one, goes to the plugin set by
		// startActivityForResult or setActivityResultCallback; the callback is not cleared, so
		// later results reach the same plugin.
		if(requestCode != QR_ACTIVITY_CODE && mActivityResultCallback != null){
			try{
				mActivityResultCallback.onActivityResult(requestCode, resultCode, intent);
			} catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Returns the page index of the first controller whose id matches case-insensitively, or -1
	 * for a blank id, no controllers yet, or no match.
	 */
	private int findPageIndexById(String pageId) {
		int pageIndex = -1;
		if (mPageControllers != null && !Utils.Strings.isBlankString(pageId)) {
			for (BasePageController pc : mPageControllers) {
				if (pageId.equalsIgnoreCase(pc.getControllerId())) {
					pageIndex = pc.getPageIndex();
					break;
				}
			}
		}
		return pageIndex;
	}
	
	@Override
	public boolean onPageClicked(int pageIndex) {
		// While paused only the request is stored, and only the last one; onPostResume replays it
		// and false is returned now.
		if (mActivityPaused) {
			mPageToOpenOnResume = pageIndex;
			return false;
		}

		Utils.Log.v(TAG, "PageIndex: " + pageIndex + ", currentPage: " + mCurrentPage);
		// -1 means reselect the current page and forces the selection even when it is already
		// current.
		boolean forceHomePage = pageIndex == -1;
		
		if (pageIndex == -1) {
			pageIndex = mCurrentPage; // reselect the current page
		}

		// Still -1 means no page has been selected yet, so there is nothing to reselect.
		if (pageIndex == -1) {
			return false;
		}
		
		int oldPageIndex = mCurrentPage;
		
		int tabIndex = -1;
		// A pending jump-to-page action redirects this click: e.g. a page id matching the
		// controller with page index 3 makes pageIndex 3, and tab id "2" makes tabIndex 2, while
		// tab id "x" is logged and leaves tabIndex at -1.
		if (mActions != null) {	//Rich push navigation to page. override default pageIndex if required
			Action action = getNotificationActionOfType(Action.ActionType.NAVIGATE_TO_PAGE);
			if (action != null && action instanceof Action.JumpToPage) {
				Action.JumpToPage jumpAction = (Action.JumpToPage) action;
				if (!Utils.Strings.isBlankString(jumpAction.getPageId())) {
					int newPageIndex = findPageIndexById(jumpAction.getPageId());
					Utils.Log.i(TAG, "onPageClicked - Rich Push Override. from: " + pageIndex + ", to: " + newPageIndex);
					if(newPageIndex >= 0){
						pageIndex = newPageIndex;	//Use rich push default page
					}
					if (!Utils.Strings.isBlankString(jumpAction.getTabId())) {
						try {
							int newTabIndex = Integer.parseInt(jumpAction.getTabId());
							if (newTabIndex >= 0) {
								tabIndex = newTabIndex;	//Use rich push default tab
							}
						} catch (NumberFormatException nfe) {
							Utils.Log.e(TAG, "Parsing tab index from rich push exception", nfe);
						}
					}
				}
				// Any JumpToPage action found is removed, even with a blank page id, so it
				// redirects a single click.
				mActions.remove(action);
			}
		}

		// do not reselect the current page unless forced or a home page exists
		if (pageIndex == mCurrentPage && forceHomePage == false
				&& Injector.getInstance().inject(INavigationProvider.class).hasHomePage() == false) {
			return false;
		}

		// Set before selectPage and rolled back below if the controller reports failure.
		mCurrentPage = pageIndex;
		
		BasePageController controller = mPageControllers.get(pageIndex);
		Injector.getInstance().inject(IAppData.class).setCurrentPageControllerInFoucs(controller);

		boolean anyError = true;
		if (controller != null) {
			String pageType = null;
			String pageLabel = null;
			
			if (controller.getIPageData() != null) {
				pageType = controller.getIPageData().getType();
				pageLabel = controller.getIPageData().getLabel();

				// Tablets and handsets each have their own orientation setting per page, applied
				// before the page is selected.
				int orientationLock = DeviceSettings.isTablet()?controller.getIPageData().getOrientationTablet():controller.getIPageData().getOrientationHandset();
				LockOrientation(orientationLock);
			}
			
			if (pageType != null) {
				Injector.getInstance().inject(IAdManager.class).onPageChanged(pageType);
			}
			
			IPageEnvironment env = Injector.getInstance().inject(IPageEnvironment.class);
			env.emptyActions();
			// selectPage returns true on success; tabIndex stays -1 unless a rich push action gave
			// one.
			anyError = !controller.selectPage(this, tabIndex);
			if(anyError) {
				mCurrentPage = oldPageIndex;
			}
			// The page label is reported only after a successful selection.
			if (pageLabel != null && !anyError) {
				env.onPageChanged(pageLabel);
			}
		}
		
		if (!anyError) {
			Injector.getInstance().inject(INavigationProvider.class).onPageRendered(pageIndex);
		}
		// True only when the controller was found and selected the page.
		return !anyError;
	}
	
	private void LockOrientation(int orientationLock)
	{
		// Any value other than the portrait or landscape constant unlocks the orientation.
		switch (orientationLock) {
			case IPageData.ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case IPageData.ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}

	@Override
	public void onNavigationPageDisplay() {
		// Showing the navigation page hides any custom page background.
		mCustomBackground.setVisibility(View.GONE);
		Injector.getInstance().inject(IPageEnvironment.class).onNavigationPageDisplaying();
	}

	public BasePageController getController(int index) {
		return mPageControllers.get(index);
	}

	public boolean isSelectable(int index) {
		BasePageController cont = mPageControllers.get(index);
		String type = cont.getControllerType();
		// Controllers whose type equals either of these two ids cannot be selected.
		return !("308af5fa-e91b-d7e7-1926-acfea8f266dc".equals(type) || "ec79d314-f6aa-f396-a651-3f9b3344dd99".equals(type));
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Deprecated
	public Context getContext() {
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Null until showApplication has found the web view fragment.
		if (mCordovaWvFragment != null) {
			return mCordovaWvFragment.onMessage(id, data);
		}
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		// Save the plugin so it can be notified about results from startActivityForResult
		mActivityResultCallback = plugin;
	}

	private void showHeader() {
		HeaderFragment mHeaderFragment = (HeaderFragment) this.getSupportFragmentManager().findFragmentById(R.id.header_container);
		if (mHeaderFragment != null) {
			mHeaderFragment.applyHeader();
		}
	}

	public HeaderFragment getHeaderFrag() {
		return (HeaderFragment) this.getSupportFragmentManager().findFragmentById(R.id.header_container);
	}

	@Override
	public ExecutorService getThreadPool() {
		// Reads from the web view fragment, which is only set once showApplication has run.
		return mCordovaWvFragment.getThreadPool();
	}

	public void backButtonClicked() {
		// Pops a fragment off the back stack when there is one; otherwise finishes, which the
		// navigation provider can veto.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	public AppWebViewFragment getWebViewFrag() {
		return mCordovaWvFragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_settings) {
			// create intent for SettingsScreen
			Intent settings = new Intent(this, SettingsScreen.class);
			
			// The EULA value from the app brand is passed to the settings screen under the
			// "eulaUrl" extra.
			String eulaUrl = Injector.getInstance().inject(IAppData.class).getApplicationBrand().getEulaText();
			
			settings.putExtra("eulaUrl", eulaUrl);
			startActivity(settings);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Starts an activity for result and remembers the CordovaPlugin to notify about the result.
	 * 
	 * @param command
	 * @param intent
	 * @param requestCode
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is stored before the launch so onActivityResult can hand the result back to
		// it.
		mActivityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	public void showApplication() {
		// Deferred until onResume, which calls this method again.
		if(mIsActive == false){
			mShouldShowAppOnResume = true;
			return;
		}
		
		// Removal may be postponed until the splash has been up SPLASH_SCREEN_MIN_DISPLAY.
		removeSplashScreen();

		showHeader();

		// Controllers must exist before navigation can lead to onPageClicked, which indexes them.
		createPageControllers();
		
		View view = findViewById(R.id.application);
		LayoutApplier.getInstance().applyColors(view);
		setBackgroundImage();
		setNavigationView();
		view.setVisibility(View.VISIBLE);
		Injector.getInstance().inject(INavigationProvider.class).applicationLoaded();
		
		// The audio panel is shown only when the audio service already has a binder.
		if (AudioService.getBinder() != null) {
			showMusicControls();
		}

		// webview handling
		mCordovaWvFragment = (AppWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_container);
		mCordovaWvFragment.setArgUrl(mCordovaUrl);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(mCordovaWvFragment);
		ft.commit();
		
		// true marks app launch, so jump actions are run here only when a home page exists.
		executeAndRemoveRichPushActions(true);
	}

	@Override
	public Activity getActivityContext() {
		return this;
	}

	@Override
	public void displayBannerAd(View ad) {
		// While inactive the ad is parked and onResume calls this again.
		if(mIsActive == false){
			mBannerAd = ad;
			return;
		}
		
		mBannerAd = null;
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.ads_container);
		if (adsContainer != null) {
			adsContainer.setVisibility(View.VISIBLE);
			adsContainer.getLayoutParams().height = Injector.getInstance().inject(IAdManager.class).getAdsHeight();
			// Any earlier ad is removed so the container holds just the newest one.
			adsContainer.removeAllViews();
			adsContainer.addView(ad, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after resume completes, so mActivityPaused is false and onPageClicked carries out
		// the deferred click.
		if (mPageToOpenOnResume != DO_NOT_OPEN) {
			onPageClicked(mPageToOpenOnResume);
			mPageToOpenOnResume = DO_NOT_OPEN;
		}
	}

	public boolean showMap(double lat, double lon, String title, String address) {
		return showMap(new double[]{lat}, new double[]{lon}, new String[]{title}, new String[]{address});
	}
	
	public boolean showMap(double[] lat, double[] lon, String[] title, String[] address) {
		// Latitudes and longitudes must be non-empty and of equal length; titles and addresses are
		// optional, e.g. two coordinates with one title give the second marker a null title.
		if (lat != null && lat.length > 0 && lon != null && lon.length > 0 && lat.length == lon.length) {
			// Uses the current page's label as the map title.
			BasePageController controller = mPageControllers.get(mCurrentPage);
			String pageTitle = null;
			if (controller != null && controller.getIPageData() != null) {
				pageTitle = controller.getIPageData().getLabel();
			}
			ArrayList<MapMarker> markers = new ArrayList<IMapDisplay.MapMarker>();
			for (int i = 0; i < lat.length; i++) {
				final String ttl = title != null && title.length > i? title[i] : null;
				final String addrs = address != null && address.length > i? address[i] : null; 
				markers.add(new MapMarker(lat[i], lon[i], ttl, addrs));
			}
			IMapDisplay mapDisplay = Injector.getInstance().inject(IAppData.class).getMapDisplayer();
			Object o = mapDisplay.showMap(this, pageTitle, markers);
			// A fragment can't be hosted here, and null means nothing was shown: both open the
			// external map instead.
			if (o == null || o instanceof Fragment) {
				o = MapFactory.getExternalMapDisplay().showMap(this, pageTitle, markers);
			}
			// True when either the configured display or the external one returned something.
			return o != null;
		}
			
		return false;
	}
			

	public void showInputBox(String hint, String current, String sendBtnTxt, InputBoxListener inputBoxListener) {
		// Kept for inputSendClicked, which forwards the typed text to it.
		mInputBoxListener = inputBoxListener;
		String hintTxt = hint;
		String initialTxt = current;
		String sendBtnText = sendBtnTxt;

		Bundle bundle = new Bundle();
		bundle.putString("hintTxt", hintTxt);
		bundle.putString("initialTxt", initialTxt);
		bundle.putString("sendBtnTxt", sendBtnText);

		InputBoxFrag inputBox = new InputBoxFrag();
		inputBox.setArguments(bundle);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// add rather than replace, so each call puts another input box in the container.
		fragmentTransaction.add(R.id.input_box_container, inputBox);
		fragmentTransaction.commit();
	}

	public void hideInputBox() {
		// Removes the fragment that findFragmentById returns for the container, if any.
		Fragment inputFrag = getSupportFragmentManager().findFragmentById(R.id.input_box_container);
		if (inputFrag != null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.remove(inputFrag);
			fragmentTransaction.commit();
		}
	}

	public void displayCustomBackground(String imgUrl) {
		// Hidden first; a blank URL leaves it hidden, otherwise the image loader fills it.
		mCustomBackground.setVisibility(View.GONE);
		
		if (!Utils.Strings.isBlankString(imgUrl)) {
			com.zalnovio.app.utils.ImageLoader.getInstance().loadImage(mCustomBackground, imgUrl);
		}
	}

	public void setSoftKeyboardListener(SoftKeyboardListener listener) {
		mSoftKeyboardListener = listener;
	}
	
	public void inputSendClicked(String txt){
		// Needs a listener from an earlier showInputBox call.
		mInputBoxListener.sendButtonClicked(txt);
	}
	
	// interface which will be used for informing about soft keyboard close 
	public interface SoftKeyboardListener {
		void onKeyboardHidden();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsActive = false;
		mActivityPaused = true;
		// Both receivers are registered in onResume, so each pause undoes that resume's
		// registrations.
		unregisterReceiver(mReceiveNotification);
		unregisterReceiver(mReceiveNotificationsActions);
		NotificationHandler.getInstance().setMainActivity(null);
		// Marked as not loaded on every pause.
		AppEngine.getInstance().setWebViewFinishedLoading(false);
		Injector.getInstance().inject(IAdManager.class).pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//Register In app notification dialog receiver
		IntentFilter intentFilterInApp = new IntentFilter("gotNotification");
		// Receives in-app notification broadcasts only while resumed.
		registerReceiver(mReceiveNotification, intentFilterInApp);
		
		//Register the rich push actions receiver
		IntentFilter intentFilter = new IntentFilter("notificationActions");
		registerReceiver(mReceiveNotificationsActions, intentFilter);

		NotificationHandler.getInstance().setMainActivity(this);
		mIsActive = true;
		mActivityPaused = false;
		// Finishes a showApplication call that came in before the activity was resumed.
		if(mShouldShowAppOnResume) {
			mShouldShowAppOnResume = false;
			showApplication();
		}
		
		if(mBannerAd != null){
			displayBannerAd(mBannerAd);
		}

		Injector.getInstance().inject(IAdManager.class).start();
		
		// A stored in-app notification is shown on every resume while the preference holds a
		// non-blank value; it is not cleared here.
		checkIfThereNotificationToShow();
		// Actions are read from the current intent on each resume, which onNewIntent keeps up to
		// date.
		getRichPushActions(getIntent());
		// On the first resume after onCreate, showApplication runs the actions itself.
		if (mIsOnCraeteCalled == false) {	//Execute rich push actions here only when not resuming right after onCreate
			executeAndRemoveRichPushActions(false);
		}
		mIsOnCraeteCalled = false;
	}

	@Override
	public void updateFinishUploadData() {
		// Loading is reported once, so the observer is dropped; runOnUiThread runs the code at
		// once on the UI thread or posts it there from any other thread.
		AppEngine.getInstance().unregisterObserver(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showApplication();
			}
		});
	}

	@Override
	public void appLoadingFailed() {
		// Not cancelable, so the user must choose retry or close; built once and reused.
		if(mRetryDialog == null){
			mRetryDialog = new AlertDialog.Builder(this)
					.setTitle(LocalizationManager.getInstance().getTranslatedString("{$DialogCaptionError}", null, null))
					.setMessage(LocalizationManager.getInstance().getTranslatedString("{$DialogMessageFailGetAppNormal}", null, null))
					.setCancelable(false)
					.setPositiveButton(LocalizationManager.getInstance().getTranslatedString("{$ButtonRetry}", null, null), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							AppEngine.getInstance().startRetryProcess();
						}
					})
					.setNegativeButton(LocalizationManager.getInstance().getTranslatedString("{$ButtonClose}", null, null), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							closeApp();
						}
					})
					.create();
		}

		// Repeated failures do not stack a second dialog.
		if (!mRetryDialog.isShowing()) {
			mRetryDialog.show();
		}
	}
	
	private void checkIfThereNotificationToShow() {
		// A pending in-app notification is kept under this preference key.
		String notification = PreferencesWrapper.getStringValue("notification_inapp", null);
		if (!Utils.Strings.isBlankString(notification)) {
			displayNotificationDialogFragment(notification);
		}	
	}

	//In-app notification dialog receiver
	private final BroadcastReceiver mReceiveNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The notification payload arrives as a parcelable under "inAppData".
			Parcelable data = intent.getParcelableExtra("inAppData");
			displayNotificationDialogFragment(data);
		}
	};
	
	/**
	 * Sends any pending push indication to analytics and clears the notification center before
	 * showing the dialog.
	 */
	private void displayNotificationDialogFragment(Parcelable notification) {
		NotificationHandler.getInstance().sendPushIndicationToAnalyticsIfHaveAny();
		NotificationHandler.getInstance().removeNotificationFromNotificationCenter(this, null, 0);
		
		NotificationDialogFragment newFragment = NotificationDialogFragment.newInstance(notification);
		displayNotificationDialog(newFragment);
	}
	
	/**
	 * Same steps as the parcelable overload, for a notification stored as a string.
	 */
	private void displayNotificationDialogFragment(String notification) {
		NotificationHandler.getInstance().sendPushIndicationToAnalyticsIfHaveAny();
		NotificationHandler.getInstance().removeNotificationFromNotificationCenter(this, null, 0);
		
		NotificationDialogFragment newFragment = NotificationDialogFragment.newInstance(notification);
		displayNotificationDialog(newFragment);
	}

	private void displayNotificationDialog(NotificationDialogFragment newFragment) {
		if (newFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// A dialog already shown under the same tag is removed in the same transaction, so
			// only one is on screen.
			Fragment previous = getSupportFragmentManager().findFragmentByTag("notificationDialog");
			if (previous != null) {
				ft.remove(previous);
			}

			// show adds the fragment under the tag and commits the transaction.
			newFragment.show(ft, "notificationDialog");
		}
	}

	//Rich push notification actions receiver
	private final BroadcastReceiver mReceiveNotificationsActions = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.Log.i(TAG, "InApp Notification action");
			// Replaces the pending actions and runs them at once as a non-launch case.
			getRichPushActions(intent);
			executeAndRemoveRichPushActions(false);
		}
	};

	/**
	 * Returns the first non-null action of the given type, or null.
	 */
	private Action getNotificationActionOfType(Action.ActionType type) {
		Action ret = null;
		if (mActions != null) {
			for (Action action : mActions) {
				if (action != null && action.getType() == type) {
					ret = action;
					break;
				}
			}
		}
		return ret;
	}
	
	private void executeAndRemoveRichPushActions(boolean isAppLaunching) {
		if (mActions != null) {
			// Iterating a copy lets both this loop and onPageClicked remove entries from mActions.
			for (Iterator<Action> iter = new ArrayList<Action>(mActions).iterator(); iter.hasNext();) {	// a copy: onPageClicked removes the jump it carries out
				boolean isToRemoveItem = true;
				Action action = iter.next();
				if (action.getType() == Action.ActionType.NAVIGATE_TO_PAGE) {
					// Actions of this type are cast to JumpToPage.
					Action.JumpToPage jumpAction = (Action.JumpToPage) action;
					if (!Utils.Strings.isBlankString(jumpAction.getPageId())) {
						Utils.Log.i(TAG, "executeAndRemoveRichPushActions - Jump To Page: " + jumpAction.getPageId());
						// On launch without a home page the jump is not triggered here; otherwise
						// page 0 is requested, and onPageClicked swaps in the action's target
						// page.
						if (Injector.getInstance().inject(INavigationProvider.class).hasHomePage() || !isAppLaunching) {
							onPageClicked(0);
						}
						isToRemoveItem = false;	//Do not remove this action ever (so we will override for additional pages meanwhile user in the app)
					}
				} else if (action.getType() == Action.ActionType.OPEN_APP) {
				}
				// Every other action, including OPEN_APP and jumps with a blank page id, is
				// dropped after one pass.
				if (isToRemoveItem) {
					mActions.remove(action);
				}
			}
		}
	}
	
	private void getRichPushActions(Intent intent) {
		try {
			// Intents relaunched from the recent apps list are skipped, so old push actions are
			// not replayed.
			if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				ArrayList<Action> actions = intent.getParcelableArrayListExtra("notificationActions");
				if (actions != null) {
					// Only replaced when the extra is present, so an intent without it keeps
					// earlier actions.
					mActions = actions;
				}
			}
		} catch (Exception e) {
			Utils.Log.e(TAG, "getRichPushActions: ", e);
		}
	}
	
	@Override
	public void onBackPressed() {
		IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class); 
		// The page environment gets first chance at back; a missing environment falls through to
		// the default handling.
		if (pageEnv == null || !pageEnv.handleBackAction()) {
			super.onBackPressed();	
		}
	}
	
	@Override
	public void finish() {
		// The navigation provider may take over and veto finishing; this covers every finish call,
		// including closeApp and backButtonClicked.
		if (!Injector.getInstance().inject(INavigationProvider.class).handleBackPressed(this)) {
			super.finish();
		}
	}
}
