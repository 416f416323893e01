/*
 * Declares the read-only contract for a blog page as a list of feeds, each exposing its loaded
 * items, and each item giving text, HTML, image, link, timestamp, share info and location.
 */
package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface IBlogPageData extends IPageData<IBlogPageData.IBlogFeedData> {

	public interface IBlogFeedData extends IPageFeedData<Void, IBlogFeedItemData> {

		List<IBlogFeedItemData> getItems();
	}

	public interface IBlogFeedItemData {
		String getTitle();

		String getDescription();

		String getManipulatedHtml();

		String getImageUrl();

		String getLink();

		long getDateTime();

		SocialInfo getShareInfo();

		IGeoLocation getGeo();
	}
}
