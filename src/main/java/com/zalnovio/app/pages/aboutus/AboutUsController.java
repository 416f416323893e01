/*
 * Page controller for the about-us page. It supplies an AboutUsFragment bound to itself and allows
 * dual-pane display for any fragment. It opens the general-info fragment with show() on the
 * support fragment manager in multi-pane mode, or through the base class's list-fragment
 * transaction otherwise.
 */
package com.zalnovio.app.pages.aboutus;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;

public class AboutUsController extends BasePageController implements IAboutUsController {

	public AboutUsController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new AboutUsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}

	@Override
	public void openInfoFragment(FragmentActivity activity, boolean isMultiPane) {
		AboutUsInfoFragment info = new AboutUsInfoFragment();
		if(isMultiPane) {
			FragmentManager fm = activity.getSupportFragmentManager();
	        info.show(fm, "AboutUsInfo");
		} else {
	        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
			// The last argument is the negation of isMultiPaneDisplay, checked for the new info
			// fragment against this activity.
			openListFragment(activity, info, true, fragmentTransaction, !isMultiPaneDisplay(activity, info));
		}
	}

}
