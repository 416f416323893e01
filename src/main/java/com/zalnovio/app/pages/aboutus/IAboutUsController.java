package com.zalnovio.app.pages.aboutus;

import android.support.v4.app.FragmentActivity;

/**
 * The about-us page's controller as its fragment sees it: it opens the app's info.
 */
public interface IAboutUsController {

	/**
	 * Shows the app's info: as a dialog in multi-pane mode, otherwise in place of the page.
	 */
	public void openInfoFragment(FragmentActivity activity, boolean isMultiPane);
}
