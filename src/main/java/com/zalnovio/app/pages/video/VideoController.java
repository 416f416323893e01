/*
 * Runs a video CMS page: it chooses the collection fragment from the isMultipane resource and
 * keeps the selected feed index in the inherited mSelectedTab. It opens collection or details
 * fragments, passing page, tab and item indices in a Bundle. Callers should select a feed with
 * setActiveFeed before reading getActiveFeed or opening items, because both read mSelectedTab.
 */
package com.zalnovio.app.pages.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.ICollectionFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IChannel;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;

import java.util.ArrayList;
import java.util.List;

public class VideoController extends BaseCmsPageController implements IVideoController
{
	Context mContext;

	public VideoController(IPageData pageData, Context context)
	{
		super(pageData, context);
		mContext = context;
	}

	@Override
	public Fragment getPageFragment()
	{
		// The multi-pane fragment is used only when the boolean resource isMultipane is true for
		// the current configuration.
		return mContext.getResources().getBoolean(R.bool.isMultipane) ?
				new VideoCollectionMultiPaneFragment(this) : new VideoCollectionFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment()
	{
		return new VideoDetailsFragment(this);
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int position, boolean addSelectedTab) { }

	@Override
	public IVideoPageData getIPageData()
	{
		// The cast requires the page data given to the constructor to implement IVideoPageData;
		// any other type throws ClassCastException here.
		return (IVideoPageData) super.getIPageData();
	}

	@Override
	public List<IChannel> getFeedsChannels()
	{
		List<ICollectionFeedData<Void, IVideoFeedItemData>> feeds = getIPageData().getFeeds();
		// Stays null, not an empty list, when the page has no feeds; channels are appended in feed
		// order, so a list position matches the index expected by setActiveFeed.
		List<IChannel> feedTitles = null;
		if(feeds != null)
		{
			feedTitles = new ArrayList<IChannel>();
			for (ICollectionFeedData<?, IVideoFeedItemData> feed : feeds)
			{
				feedTitles.add(feed.getChannel());
			}
		}
		return feedTitles;
	}

	@Override
	public IPageFeedData setActiveFeed(int index)
	{
		// No bounds check is made here; an out-of-range index is only caught by getActiveFeed,
		// which then returns null.
		mSelectedTab = index;
		return getActiveFeed();
	}

	@Override
	public int getActiveFeedIndex()
	{
		return mSelectedTab;
	}

	@Override
	public ICollectionFeedData getActiveFeed()
	{
		// With 3 feeds, index 2 returns the third feed, while 3 or -1 returns null.
		return mSelectedTab >= 0 && mNewPageData.getFeeds() != null && mNewPageData.getFeeds().size() > mSelectedTab ? 
				(ICollectionFeedData) mNewPageData.getFeed(mSelectedTab) : null;
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment detailsFragment)
	{
		// Returns false only for VideoDetailsFragment instances.
		return !(detailsFragment instanceof VideoDetailsFragment);
	}

	@Override
	public void onVideoFeedSelected(FragmentActivity activity, int index)
	{
		Fragment videoCollectionFragment = new VideoCollectionFragment(this);
		Bundle bundle = new Bundle();
		// These keys are read back by the opened fragment; VideoDetailsFragment reads "item_index"
		// with a default of 0.
		bundle.putInt("page_index", mPageIndex);
		bundle.putInt("tab_index", mSelectedTab);
		bundle.putInt("item_index", index);
		videoCollectionFragment.setArguments(bundle);

		FragmentManager mFragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		openListFragment(activity, videoCollectionFragment, true, ft, true);
	}

	@Override
	public void onVideoItemSelected(FragmentActivity activity, int index)
	{
		// With getPageDetailFragment as written, the result is a new VideoDetailsFragment, so this
		// null check does not fail.
		Fragment fragment = getPageDetailFragment();
		if (fragment != null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("page_index", mPageIndex);
			bundle.putInt("tab_index", mSelectedTab);
			bundle.putInt("item_index", index);
			fragment.setArguments(bundle);

			openDetailsFragment(activity, fragment, false);
		}
	}

}
