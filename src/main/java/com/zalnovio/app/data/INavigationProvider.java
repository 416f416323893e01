package com.zalnovio.app.data;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

/**
 * The app's navigation (tabs, list, grid, sliding menu, dynamic grid) as the AMS sets it.
 */
public interface INavigationProvider {

	/** Chooses the navigation from the AMS settings */
	public void setNavigation(JSONObject settings);

	/** Called when the application has finished loading */
	public void applicationLoaded();

	/** Called when the application is first shown */
	public void applicationShown();

	/**
	 * The listener gets the navigation's page clicks and page displays, as
	 * HomePageNavigationFragment shows.
	 */
	public void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int rootLayoutId);

	/** @return true when the navigation handled the back press */
	public boolean handleBackPressed(Context activityContext);

	public void onConfigurationChange(FragmentActivity activity, Configuration newConfig);

	public void onPageRendered(int position);

	public void handleBackIcon(ImageView imageView, int backStackSize);

	/** @return 0 bottom tabs, 1 top tabs, 2 list, 3 grid, 4 sliding menu, 5 dynamic grid */
	public int getNavigationType();

	/** @return The header display used when the AMS header gives none */
	public int getDefaultHeaderDisplayType();

	public boolean hasHomePage();
}
