/*
 * Controller for list pages with several feeds: it tracks the active feed, a kept item position
 * per feed and each feed's channel, and can close the details pane.
 */
package com.zalnovio.app.pages.generic;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.IListController;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface IFragmentListController extends IListController {
	int getActiveFeedIndex();
	List<IPageData.IPageFeedData.IChannel> getFeedsChannels();
	int[] getFeedItemPositions();
	IPageData.IPageFeedData getActiveFeed();
	IPageData.IPageFeedData setActiveFeed(int index);
	void closeDetailsFragment(FragmentActivity activity);
}
