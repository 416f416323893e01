/*
 * Runs a Twitter page: it hands out a list fragment and a details fragment bound to itself, and
 * tracks the active feed through the inherited mSelectedTab index. Opening another feed builds
 * that feed from the current page data, clones the page data around it and shows a list fragment
 * wired to a fresh controller, so each opened feed has its own controller and selection. Channel
 * titles come one per feed from the page data.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IChannel;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData;

import java.util.ArrayList;
import java.util.List;

public class TwitterController extends BaseCmsPageController implements ITwitterController {

	/**
	 * Kept so openNextFeed can give the same context to each new controller it creates.
	 */
	private Context mContext;
	
	public TwitterController(IPageData newPageData, Context context) {
		super(newPageData, context);
		mContext = context;
	}
	
	@Override
	public Fragment getPageFragment() {
		return new TwitterListFragment(this);
	}
	
	@Override
	public Fragment getPageDetailFragment() {
		return new TwitterDetailsFragment(this);
	}
	
	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}

	@Override
	public ITwitterPageData getIPageData() {
		// Narrows the inherited page data; the cast throws ClassCastException if the controller
		// was built with data that is not an ITwitterPageData.
		return (ITwitterPageData) super.getIPageData();
	}
	
	@Override
	public void openNextFeed(FragmentActivity activity, int type,String name) {
		ITwitterFeedData newFeed = getIPageData().createFeed(type, name);
		// The new controller gets this cloned data built around the new feed, not this
		// controller's own page data object.
		ITwitterPageData newData = getIPageData().cloneData(newFeed);

		TwitterController newTwitterController = new TwitterController(newData, mContext);
		Fragment listFragment = new TwitterListFragment(newTwitterController);
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		
		openListFragment(activity, listFragment, true, fragmentTransaction, true);
	}
	
	@Override
	public List<IChannel> getFeedsChannels() {
		List<ITwitterFeedData> feeds = getIPageData().getFeeds();
		// Null feeds give null, not an empty list, so callers must check. Otherwise index i of the
		// result is the channel of feed i.
		if (null != feeds) {
			List<IChannel> feedTitles = new ArrayList<IPageFeedData.IChannel>();
			for (IPageFeedData feed : feeds) {
				feedTitles.add(feed.getChannel());
			}
			return feedTitles;
		} else {
			return null;
		}
	}

	@Override
	public boolean selectPage(FragmentActivity activity, int selectedTab) {
		return super.selectPage(activity, selectedTab);
	}
	
	@Override
	public IPageFeedData setActiveFeed(int position) {
		// The position is stored unchecked; an out-of-range value makes getActiveFeed return null
		// rather than throw.
		mSelectedTab = position;
		return getActiveFeed();
	}
	
	@Override
	public int getActiveFeedIndex() {
		return mSelectedTab;
	}
	
	@Override
	public IPageFeedData getActiveFeed() {
		// Returns a feed only when the list exists and 0 <= mSelectedTab < size; with 3 feeds,
		// index 3 or -1 gives null.
		return ((0 <= mSelectedTab) && (mNewPageData.getFeeds() != null) && (mNewPageData.getFeeds().size() > mSelectedTab)) ? (mNewPageData.getFeed(mSelectedTab)) : (null);
	}
}
