package com.zalnovio.app.pages;

import android.support.v4.app.FragmentActivity;

/**
 * Controller of a page that lists items; a click on an item opens its details.
 */
public interface IListController extends IController {
	/**
	 * @param addSelectedTab when true the open details are added to the back stack
	 */
	void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab);
}
