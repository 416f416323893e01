/*
 * Callback run when a feed's initial items have loaded, receiving that feed and the item list.
 */
package com.zalnovio.app.pages.generic;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface ILoadingWait {
	void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData activeFeed, List items);
}
