package com.zalnovio.app.fragments.nav;

/**
 * Told by the navigation views (tabs, list, grid, sliding menu) what the user picked.
 */
public interface NavigationListener {

	/**
	 * A page of the navigation was picked.
	 * 
	 * @param pageIndex index of the page in IAppData.getPages(), -1 to reselect the current page
	 * @return true when the page was shown
	 */
	boolean onPageClicked(int pageIndex);

	/**
	 * The navigation page itself (the home page) is being displayed.
	 */
	void onNavigationPageDisplay();
}
