/*
 * Extends the base page controller for pages made of feeds, adding a details view opened from list
 * items and the feed bookkeeping that list fragments query. The active feed is the inherited
 * mSelectedTab, so the selected tab and the active feed are one value: setActiveFeed writes it,
 * and getActiveFeed and getActiveFeedIndex read it. On an item click, the fragment from
 * getPageDetailFragment gets page, tab and item indexes as arguments. openDetailsFragment then
 * places it beside the list on multi-pane layouts or over the list otherwise.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCmsPageController extends BasePageController implements IFragmentListController {
    public static final int MINUTE_IN_MILISEC = 30 * 1000;
    
    /**
     * Created lazily by getFeedItemPositions with one zero-filled slot per feed and never resized
     * afterwards, so its length is the feed count seen at the first call.
     */
    private int[] mFeedItemPositions = null;	

    public BaseCmsPageController(final IPageData pageData, final Context context) {
        super(pageData, context);
    }

    /**
     * Unlike the base version, this renders even when the requested tab is already the selected
     * one.
     */
    @Override
    public boolean selectTab(final FragmentActivity activity, int defaultTabIndex) {
    	return renderUI(activity, defaultTabIndex);
    }

    @Override
    public void onItemClicked(final FragmentActivity activity, int itemIndex, boolean addSelectedTab) {
        final Fragment detailsFragment = getPageDetailFragment();

        // Nothing happens unless a subclass overrides getPageDetailFragment, since the version
        // here returns null.
        if (detailsFragment != null) {
            final Bundle args = new Bundle();
            args.putInt(IController.KEY_PAGE_INDEX, mPageIndex);
            args.putInt(IController.KEY_TAB_INDEX, addSelectedTab ? mSelectedTab : -1);
            args.putInt(IController.KEY_ITEM_INDEX, itemIndex);

            detailsFragment.setArguments(args);

            // The flag is set before openDetailsFragment commits the transaction, so it is already
            // in place when the fragment is attached.
            if (isMultiPaneDisplay(activity, detailsFragment) && (detailsFragment instanceof IMultiPaneSupport)) {
                ((IMultiPaneSupport) detailsFragment).setMultiPaneDisplay(true);
            }
            
            openDetailsFragment(activity, detailsFragment, false);
        }
    }
    
    protected void openDetailsFragment(final FragmentActivity activity, final Fragment detailsFragment, boolean addToBackStackOnMultiPane) {
    	final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
    	
    	if(Injector.getInstance().inject(IAppData.class).isRtl()){
    		transaction.setCustomAnimations(
                    R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
    	}
    	else{
    		transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    	}

        // Multi-pane puts the details in detail_content next to the list, and the back-stack entry
        // is optional. Single-pane replaces app_content and always pushes an entry, so Back
        // returns to the list.
        if (isMultiPaneDisplay(activity, detailsFragment)) {
            transaction.replace(R.id.detail_content, detailsFragment);

            if (addToBackStackOnMultiPane) {
                transaction.addToBackStack(null);
            }
            
            final View detailsContent = activity.findViewById(R.id.detail_content);

            if (detailsContent != null) {
                detailsContent.setVisibility(View.VISIBLE);
            }
        } else {
            // Toolbar actions from the list page are cleared, and the environment is told the page
            // changed with no page name, before the details cover the list.
            Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
            transaction.replace(R.id.app_content, detailsFragment);
            transaction.addToBackStack(null);
            Injector.getInstance().inject(IPageEnvironment.class).onPageChanged(null);
        }

        transaction.commit();
    }
    
    @Override
    public void closeDetailsFragment(final FragmentActivity activity) {
    	// Only empties the detail container's child views, and only when it is a LinearLayout; no
    	// fragment transaction runs and the back stack is untouched.
    	final View detailsContent = activity.findViewById(R.id.detail_content);
    	
    	if (detailsContent != null) {
    		if(detailsContent instanceof LinearLayout) {
    			((LinearLayout)detailsContent).removeAllViews();
    		}
    	}
    }

    public Fragment getPageDetailFragment() {
        return null;
    }

    @Override
    public List<IPageData.IPageFeedData.IChannel> getFeedsChannels() {
        // Returns null rather than an empty list when there is no page data or no feeds; otherwise
        // one channel per feed, in feed order.
        final List<IPageData.IPageFeedData> feeds = mNewPageData != null ? mNewPageData.getFeeds() : null;
        List<IPageData.IPageFeedData.IChannel> channels = null;

        if (feeds != null) {
            channels = new ArrayList<IPageData.IPageFeedData.IChannel>();

            for (final IPageData.IPageFeedData feed : feeds) {
                channels.add(feed.getChannel());
            }
        }

        return channels;
    }

    @Override
    public IPageData.IPageFeedData setActiveFeed(int feedIndex) {
        // An index past the last feed is ignored and the current feed stays selected; a negative
        // index is stored, after which getActiveFeed returns null.
        if (mNewPageData.getFeeds() != null && feedIndex < mNewPageData.getFeeds().size()) {
        	this.mSelectedTab = feedIndex;
        }

        return getActiveFeed();
    }

    @Override
    public int getActiveFeedIndex() {
    	return this.mSelectedTab;
    }

    @Override
    public IPageData.IPageFeedData getActiveFeed() {
        return this.mSelectedTab >= 0 && this.mNewPageData.getFeeds() != null && this.mNewPageData.getFeeds().size() > this.mSelectedTab ?
                this.mNewPageData.getFeed(this.mSelectedTab) : null;
    }
    
    @Override
    public int[] getFeedItemPositions() {
    	if(mFeedItemPositions == null && this.mNewPageData != null && this.mNewPageData.getFeeds() != null) {
    		mFeedItemPositions = new int[this.mNewPageData.getFeeds().size()];
    	}
    	
    	return mFeedItemPositions;
    }
}
