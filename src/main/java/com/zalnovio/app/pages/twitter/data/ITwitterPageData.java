/*
 * Interfaces for twitter page data: a page holds feeds, and each feed has a type, an optional user
 * and a list of tweet items. Each item has a message, its author, share info, a retweeter name and
 * a time. createFeed builds a feed from a type and a data string, and cloneData makes a page
 * around a given feed.
 */
package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface ITwitterPageData extends IPageData<ITwitterPageData.ITwitterFeedData> {

	// twitter own abstract data/info
	public interface ITwitterFeedData extends IPageData.IPageFeedData<Void, ITwitterFeedItemData>
	{
		/**
		 * TwitterUtils.onLinkPressed passes TYPE_USER for "@" links and TYPE_QUERY for "#" links,
		 * together with the link text minus its prefix.
		 */
		public static final int TYPE_USER = 0;
		public static final int TYPE_LIST = 1;
		public static final int TYPE_QUERY = 2;

		public int getType();
		public ITwitterUser getUser();
		public List<ITwitterFeedItemData> getItems(); // List of tweet's
	}

	// twitter own abstract data/info
	public interface ITwitterFeedItemData
	{
		public String                    getDescription();       // Message
		public ITwitterUser              getUser();              // User
		public SocialInfo           getShareInfo();
		public String                    getRetweeterName();
		public long                getTimeInMiliSeconds();
	}

	public interface ITwitterUser extends IPageData.IUser {
		public int getTotalFollowers();
		public int getTotalStatuses();
	}

	public ITwitterFeedData createFeed(int type, String data);
	public ITwitterPageData cloneData(ITwitterFeedData feed);

}
