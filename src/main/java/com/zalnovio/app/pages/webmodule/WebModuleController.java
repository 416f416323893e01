/*
 * Decides how a web-module tab is shown: either in an outside app or as an in-app web fragment.
 * selectPage reads the tab's feed. If the feed asks for an external browser, it sends the feed
 * link to the system and stops there. Otherwise it hands over to the base class's page selection.
 * renderUI builds a WebModuleFragment from the feed's link and type and swaps it into the app
 * content area. Depending on the navigation provider, it either pushes that change on the back
 * stack or hides the activity's own web view fragment.
 */
package com.zalnovio.app.pages.webmodule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.data.IWebModulePageData;

public class WebModuleController extends BasePageController {

	public WebModuleController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public boolean selectPage(FragmentActivity activity, int tabIndex) {
		// A negative index means no particular tab was asked for, so mDefaultTab is used instead.
		if (tabIndex < 0)
			tabIndex = mDefaultTab;
		boolean result = true;
		// The cast assumes this controller's page data holds web-module feeds. A null feed skips
		// the external branch and is shown in-app.
		IWebModulePageData.IWebModuleFeedData feedData = (IWebModulePageData.IWebModuleFeedData) getIPageData()
				.getFeed(tabIndex);
		if (feedData != null && feedData.getOpenInExternalBrowser()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedData
					.getLink()));
			activity.startActivity(intent);
			// Returns false because the link was handed to another app rather than shown here.
			result = false;
		} else {
			result = super.selectPage(activity, tabIndex);
		}
		return result;
	}

	@Override
	protected boolean renderUI(FragmentActivity activity, int tabIndex) {
		clearBackStack(activity);
		mSelectedTab = tabIndex;
		boolean result = false;

		ConduitFragAct conduitFragAct = (ConduitFragAct) activity;
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		IWebModulePageData.IWebModuleFeedData webModuleFeedData = (IWebModulePageData.IWebModuleFeedData) getIPageData()
				.getFeed(tabIndex);
		// With no feed, both link and type are empty strings, so the type check in createFragment
		// fails and the fragment uses the native layout.
		Fragment fragment = WebModuleFragment.createFragment(
				webModuleFeedData == null ? "" : webModuleFeedData.getLink(),
				webModuleFeedData == null ? "" : webModuleFeedData.getType());
		if (fragment != null) {
			activity.findViewById(R.id.app_content).setVisibility(View.VISIBLE);
			Utils.UI.setTransactionAnimByNav(transaction);
			INavigationProvider navProvider = Injector.getInstance().inject(
					INavigationProvider.class);
			// With a home page, the change goes on the back stack so back can return to it.
			// Without one, a visible web view fragment and its container are hidden so they do not
			// sit over the new content.
			if (navProvider.hasHomePage()) {
				transaction.addToBackStack(null);
			} else if (conduitFragAct.getWebViewFrag().isVisible()) {
				transaction.hide(conduitFragAct.getWebViewFrag());
				activity.findViewById(R.id.webview_container).setVisibility(
						View.GONE);
			}
			transaction.replace(R.id.app_content, fragment);
			// Start the animated transition.
			transaction.commit();
			result = true;
		}

		return result;
	}

}
