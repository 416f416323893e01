/*
 * Shows a page rendered by the activity's shared web view fragment instead of a native fragment.
 * Selecting the page hides the current native content, reveals the web view container and
 * fragment, and registers the selection with PagesManager. With a home page the switch is pushed
 * onto the back stack so Back returns to it; without one the native containers are hidden.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.pages.data.IPageData;

public class WebPageController extends BasePageController {
    private static final String TAG = "WebPageController";

    public WebPageController(final IPageData pageData, final Context context) {
        super(pageData, context);
    }

    @Override
    public boolean selectPage(final FragmentActivity activity, int selectedTab) {
        // If the web page has not finished loading, a flag asks the engine to load the web view.
        if (!AppEngine.getInstance().getWebPageFinishedLoading()) {
            AppEngine.getInstance().setShouldLoadWebView(true);
        }

        clearBackStack(activity);
        final ConduitFragAct mConduitNativeActivity = (ConduitFragAct)activity;
        final PagesManager mgr = PagesManager.getInstance();
        // The selectedTab argument is ignored; the page's own default tab index is reported
        // instead.
        mgr.selectPage(mNewPageData.getDefaultTabIndex(), mNewPageData.getId(), null);

        final AppWebViewFragment webViewFrag = mConduitNativeActivity.getWebViewFrag();
        Fragment activeFrag = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        boolean addToBackStack = Injector.getInstance().inject(INavigationProvider.class).hasHomePage();
        Utils.UI.setTransactionAnimByNav(transaction);

        if (activeFrag != null) {
            // With a home page, the fragment in app_content is hidden only if it is the home
            // fragment; otherwise the fragment tagged home_fragment is hidden in its place.
            if (addToBackStack && (Utils.Strings.isBlankString(activeFrag.getTag()) || !activeFrag.getTag().equalsIgnoreCase("home_fragment"))) {
                activeFrag = activity.getSupportFragmentManager().findFragmentByTag("home_fragment");
            }

            transaction.hide(activeFrag);
        }

		final View webViewContainer = activity.findViewById(R.id.webview_container);
		webViewContainer.setVisibility(View.VISIBLE);

		transaction.show(webViewFrag);
		webViewFrag.getView().requestFocus();

        if (addToBackStack) {
            transaction.addToBackStack(null);
        } else {
            View appContentContainer = activity.findViewById(R.id.app_content);

            if (appContentContainer != null) {
                appContentContainer.setVisibility(View.GONE);
            }

            final View layoutContainer = activity.findViewById(R.id.detail_content);

            if (layoutContainer != null) {
                layoutContainer.setVisibility(View.GONE);
            }
        }

        transaction.commit();

        String bgUrl = null;
        if(mNewPageData != null) {
        	bgUrl = mNewPageData.getCustomBackground(); 
        }
        
        mConduitNativeActivity.displayCustomBackground(bgUrl);

        // Returns true in every case, even while the web content is still loading.
        return true;
    }
}
