/*
 * Drives how one page is shown: it holds the page data, the page's index among the app's pages and
 * the selected tab, and turns a selection into a fragment transaction. selectPage resets the tab
 * state and calls selectTab, which calls renderUI. renderUI takes the fragment from
 * getPageFragment, records analytics, attaches tab and page indexes, and calls
 * doFragmentTransition. That method clears the back stack, sets container and web view visibility,
 * and ends in openListFragment. The hooks getPageFragment, addToBackStack and
 * supportDualPaneDisplay return fixed defaults for subclasses to replace, and activities passed in
 * must be ConduitFragAct instances.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.List;

public class BasePageController implements IController {

    protected IPageData mNewPageData = null;
    /**
     * The tab currently rendered. It starts at 0 by field default and is -1 right after
     * selectPage.
     */
    protected int mSelectedTab;
    /**
     * The tab to render on selection; only ever assigned non-negative values, so it is never below
     * 0.
     */
    protected int mDefaultTab = 0;
    protected int mPageIndex;

    public BasePageController(final IPageData pageData, final Context context) {
    	this.mNewPageData = pageData;
    	// pageData must not be null, because its id is dereferenced to look up the page index
    	// through IAppData.
    	mPageIndex = Injector.getInstance().inject(IAppData.class).getPageIndexWithPageId(pageData.getId());
    	mDefaultTab = 0;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    /*
    *  Selects the given tab, or the previously selected tab when the given one is negative.
    */ 
    public boolean selectPage(final FragmentActivity activity, int selectedTab) {
    	
    	final ConduitFragAct activityInstance = (ConduitFragAct)activity;
    	
    	// Hide Input box (if open).
    	activityInstance.hideInputBox();
        
    	// Clear previous actions (if any).
    	final IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
    	
    	if(pageEnvironment != null) {
    		pageEnvironment.emptyActions();
        }

        if (selectedTab >= 0) {
            mDefaultTab = selectedTab;
        } else if (mSelectedTab >= 0) {
        	mDefaultTab = mSelectedTab;
        }
        
        // Reset to -1 so selectTab's same-tab check never skips the render, since mDefaultTab is
        // never negative. Example: with tab 1 showing, selectPage(activity, -1) sets mDefaultTab
        // to 1, clears mSelectedTab, and tab 1 is rendered again.
        mSelectedTab = -1;
        
        return selectTab(activity, mDefaultTab);
    }

    public boolean selectTab(final FragmentActivity activity, int subPageIndex) {
        return mSelectedTab != subPageIndex ? renderUI(activity, subPageIndex) : false;
    }

    public Fragment getPageFragment() {
        return null;
    }

    public String getControllerType() {
        return mNewPageData.getType();
    }

    public String getControllerId() {
        return mNewPageData.getId();
    }

    @Override
    public IPageData getIPageData() {
        return mNewPageData;
    }

    protected boolean renderUI(final FragmentActivity activity, int currentTabIndex) {
    	// The tab is recorded before the null check, so it counts as selected even when there is
    	// no fragment and false is returned.
    	mSelectedTab = currentTabIndex;

        final Fragment pageFragment = getPageFragment();

        // Nothing to show for this page.
        if(pageFragment == null) {
        	return false;
        }

        reportUsageForPage();
        
    	final Bundle listFragArgs = new Bundle();
        listFragArgs.putInt(KEY_TAB_INDEX, currentTabIndex);
    	listFragArgs.putInt(KEY_PAGE_INDEX, mPageIndex);
    	
    	pageFragment.setArguments(listFragArgs);
    	doFragmentTransition(activity, pageFragment);
    	
    	return true;
    }
    
    protected void reportUsageForPage() {
    	// Without page data the analytics record is still sent, with null id, label and type.
    	String pageType = null, pageId = null, pageTitle = null;
    	
    	if(getIPageData() != null) {
    		pageType = getIPageData().getType();
    		pageTitle = getIPageData().getLabel();
    		pageId = getIPageData().getId();
    	}

    	Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
				 new AnalyticsBuilderObject.Builder()
				 		.category(AnalyticsCategory.Category_Nav)
						.action(AnalyticsAction.Action_PageChanged)
						.pageId(pageId)
						.pageLabel(pageTitle)
						.pageType(pageType)
						.build()
		);
    }
    
    protected void doFragmentTransition(final FragmentActivity activity, final Fragment fragmentToPresent) {
    	// Popping the whole back stack first makes each page selection start from an empty
    	// history.
    	clearBackStack(activity);

        View appContentContainer = activity.findViewById(R.id.app_content);
        
        if (appContentContainer != null) {
            appContentContainer.setVisibility(View.VISIBLE);
        }

        final View detailsContent = activity.findViewById(R.id.detail_content);
        
        if (detailsContent != null) {
        	detailsContent.setVisibility(View.VISIBLE);
        }
        
        final ConduitFragAct mConduitNativeActivity = (ConduitFragAct)activity;
        boolean addToBackStack = false;
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        
        // The navigation-based animation is set here, which is why openListFragment is later
        // called with adjustAnimation false.
        Utils.UI.setTransactionAnimByNav(transaction);

        boolean hasHomePage = Injector.getInstance().inject(INavigationProvider.class).hasHomePage();

        // HOMEPAGE CASE.
        if(hasHomePage) {
        	addToBackStack = addToBackStack();
        }
        else {
        	// WEB VIEW HANDLING.
        	transaction.hide(mConduitNativeActivity.getWebViewFrag());
            final View  webViewContainer = activity.findViewById(R.id.webview_container);
            webViewContainer.setVisibility(View.GONE);
        }

        String bgUrl = null;
        
        if(mNewPageData != null) {
        	bgUrl = mNewPageData.getCustomBackground(); 
        }
        
        // A null URL is passed on when the page has no data or no custom background.
        mConduitNativeActivity.displayCustomBackground(bgUrl);

        openListFragment(activity, fragmentToPresent, addToBackStack, transaction, false);
    }
    
    protected boolean isMultiPaneDisplay(final Context context, final Fragment pageFragment) {
        // True only when the subclass opts in and the current resources mark the layout as
        // multi-pane.
        return supportDualPaneDisplay(pageFragment) && context.getResources().getBoolean(R.bool.isMultipane);
    }

    /**
     * Commits the transaction it is given, so callers must not commit it themselves. The fragment
     * replaces app_content, tagged with the page id, so page data must be present.
     */
    public void openListFragment(final FragmentActivity activity, final Fragment fragmentToPresent, 
    							 boolean addToBackStack, final FragmentTransaction transaction, boolean adjustAnimation) {
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        
        if (adjustAnimation) {
			if(Injector.getInstance().inject(IAppData.class).isRtl()){
				transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else {
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			}
        }

        if (isMultiPaneDisplay(activity, fragmentToPresent) && (fragmentToPresent instanceof IMultiPaneSupport)) {
            // In multi-pane mode, multi-pane support should be turned on.
            ((IMultiPaneSupport)fragmentToPresent).setMultiPaneDisplay(true);
        }

        transaction.replace(R.id.app_content, fragmentToPresent, getIPageData().getId());
        transaction.commit();
    }

    protected void clearBackStack(final FragmentActivity activity) {
    	// A null name with POP_BACK_STACK_INCLUSIVE pops every entry; popBackStack is
    	// asynchronous, so the pop is queued rather than run at once.
    	activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected boolean addToBackStack() {
        return true;
    }

    protected boolean supportDualPaneDisplay(final Fragment pageFragment) {
        return false;
    }
    
	@Override
	public boolean showMap(final FragmentActivity activity, final List<IMapDisplay.MapMarker> pageMarkers) {
		return this.showMap(activity, pageMarkers, false);
	}
	
	/**
	 * Returns true only when the map displayer returns a Fragment; an Intent or a null result
	 * gives false. With openOnTop the map replaces the page after history is cleared; otherwise it
	 * is pushed onto the back stack with slide animations.
	 */
	protected boolean showMap(final FragmentActivity activity, final List<IMapDisplay.MapMarker> pageMarkers, boolean openOnTop) {
    	String pageTitle = null;
    	
    	if(getIPageData() != null) {
    		pageTitle = getIPageData().getLabel();
    	}
		
    	final IMapDisplay mMapDisplayer = Injector.getInstance().inject(IAppData.class).getMapDisplayer();
    	final Object mapResponse = mMapDisplayer.showMap(activity, pageTitle, pageMarkers);
    	
    	if(mapResponse != null) {
	    	if(mapResponse instanceof Fragment) {
	    		if(openOnTop) {
	    			doFragmentTransition(activity, (Fragment) mapResponse);
	    		}
	    		else {
	    			openListFragment(activity, (Fragment) mapResponse, true, activity.getSupportFragmentManager().beginTransaction(), true);
	    		}
	    		
	    		return true;
	    	}
	    	else if(mapResponse instanceof Intent) {
	    		return false;
	    	}
    	}
    	
    	return false;
    }
}
