/*
 * Page controller for the home page that registers the widgets for the given context when it is
 * built; it supplies no page fragment and never adds to the back stack.
 */
package com.zalnovio.app.pages.homepage;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.homepage.widgets.WidgetsRegistery;

public class HomePageController extends BasePageController {

	public HomePageController(IPageData pageData, Context context) {
		super(pageData, context);
		WidgetsRegistery.getInstance().registerWidgets(context);
	}
	
	@Override
	public Fragment getPageFragment() {
		return null;
	}

	@Override
	protected boolean addToBackStack() {
		return false;
	}

}
