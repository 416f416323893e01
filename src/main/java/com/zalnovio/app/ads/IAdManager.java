package com.zalnovio.app.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import org.json.JSONObject;

/**
 * The app's ads: a banner bar at the bottom of the screen and a full-screen ad at start, both
 * asked of the ads service. The launcher activity is its delegate and shows what it hands over.
 */
public interface IAdManager {

	/**
	 * Reads the ads configuration ("ads") from the AMS.
	 */
	public void setData(JSONObject ams);

	/**
	 * Only sets the delegate; ads begin at start or setData.
	 */
	public void setAdsDelegate(ManagerDelegate delegate);

	/**
	 * The activity is shown: ads load and rotate.
	 */
	public void start();

	/**
	 * The activity is hidden: the rotation stops until start.
	 */
	public void pause();

	public void stop();

	/**
	 * The base manager does not read pageType: any page change asks for banners.
	 */
	public void onPageChanged(String pageType);

	public void onConfigurationChanged(Configuration newConfig);

	/**
	 * @return the height the ads bar takes, in pixels, or a LayoutParams constant
	 */
	public int getAdsHeight();

	/**
	 * What shows the ads: the launcher activity.
	 */
	public interface ManagerDelegate {
		/**
		 * The activity the ads are shown in.
		 */
		public Activity getActivityContext();

		/**
		 * Puts the banner view in the ads bar.
		 */
		public void displayBannerAd(View ad);
	}
}
