package com.zalnovio.app.ads.AdManager;

import android.content.res.Configuration;
import android.view.View;

import com.zalnovio.app.ads.AdsConfiguration;
import com.zalnovio.app.ads.IAdManager;

import org.json.JSONObject;

/**
 * The IAdManager part common to ad networks: it keeps the delegate and the configuration read in
 * setData, shows the full-screen ad once, at the first start that has both, and asks the network
 * for banners on start and on page changes (the network keeps its own minimum interval).
 */
public abstract class BaseAdManager implements IAdManager {

	protected IAdManager.ManagerDelegate mDelegate;
	protected AdsConfiguration mConfiguration;

	/**
	 * True from a full-screen request until that ad is gone.
	 */
	protected boolean mCurrentlyDisplaying;
	protected long mFullAdLoadingStart;

	/**
	 * The banner view handed to the delegate, null until the first banner.
	 */
	protected View mBannerView;

	/**
	 * Set once: this object asks for the full-screen ad at most once in its life.
	 */
	private boolean mFullAdRequested;

	public BaseAdManager(IAdManager.ManagerDelegate delegate, AdsConfiguration configuration) {
		mDelegate = delegate;
		mConfiguration = configuration;
	}

	protected abstract void loadFullScreenAd();

	protected abstract void loadBannerAds();

	/**
	 * Restarts the banner rotation.
	 */
	public abstract void resume();

	public abstract void onConfigurationChange(Configuration newConfig);

	/**
	 * @return the banner bar's height
	 */
	public abstract int getHeight();

	@Override
	public void setData(JSONObject ams) {
		// Replaces the old configuration even when "ads" is missing, which turns every ad off.
		mConfiguration = new AdsConfiguration(ams);
		// The activity started before the app had loaded: ads begin now.
		if (!mFullAdRequested) {
			// Once the full-screen ad was asked for, the new configuration waits for the next
			// start or page change.
			start();
		}
	}

	@Override
	public void setAdsDelegate(IAdManager.ManagerDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public void start() {
		// Returning here leaves mFullAdRequested false, so a later setData or setAdsDelegate plus
		// start tries again.
		if (mDelegate == null || mConfiguration == null) {
			return;
		}
		if (!mFullAdRequested) {
			// Set before loading, so the full-screen ad is never asked for twice, even when its
			// load fails.
			mFullAdRequested = true;
			loadFullScreenAd();
		}
		// A banner was shown already, so there is a list to rotate again.
		if (mBannerView != null) {
			resume();
		}
		loadBannerAds();
	}

	@Override
	public void onPageChanged(String pageType) {
		// Page changes that come before both the delegate and the configuration are ignored.
		if (mDelegate != null && mConfiguration != null) {
			loadBannerAds();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		onConfigurationChange(newConfig);
	}

	@Override
	public int getAdsHeight() {
		return getHeight();
	}
}
