package com.zalnovio.app.pages.data;

import java.util.List;

import org.json.JSONObject;

public interface IPageData<P extends IPageData.IPageFeedData> {

	public static final int ORIENTATION_NOT_SPECIFIED = 0;
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_LANDSCAPE = 2;

	public static final String KEY_ORIENTATION_TABLET = "orientation-tablet";
	public static final String KEY_ORIENTATION_HANDSET = "orientation-handset";

	public static final int FEED_NAVIGATION_NONE = 0;
	public static final int FEED_NAVIGATION_TABS = 1;
	public static final int FEED_NAVIGATION_SPINNER = 2;
	public static final int FEED_NAVIGATION_PAGER = 3;
	public static final int FEED_NAVIGATION_THUMBNAIL = 4;

	/**
	 * T is the concrete feed type passed back through callbacks, K the item type.
	 */
	public interface IPageFeedData<T, K> {
		public interface IChannelImageCallback {
			//imagePath = null. on error
			public void success(String imagePath);
		}

		public interface IChannel {
			public String getTitle();

			public void getImage(IChannelImageCallback callback);
		}

		public interface IPageFeedCallback<T, K> {
			/**
			 * thisFeed identifies which feed produced the items, so one callback can serve several
			 * feeds.
			 */
			public void getFeedItemsResult(T thisFeed, List<K> items, boolean hasMoreItems);
		}

		public String getFeedId();

		public String getTitle();

		public JSONObject getCustomTranslation();

		public IChannel getChannel();

		// Retrieve first items
		public void getFeedInitialItems(IPageFeedCallback<T, K> callback);

		// Retrieve latest items
		public void refreshFeedItems(IPageFeedCallback<T, K> callback);

		// Retrieve next items
		public void getFeedNextItems(IPageFeedCallback<T, K> callback);

		// Get the number of items of this feed
		public int getFeedItemsCount();

		// Get a feed item
		public K getFeedItem(int index);
	}

	/**
	 * Feed that also reports how many items a single channel holds.
	 */
	public interface ICollectionFeedData<T, K> extends IPageFeedData<T, K> {
		public int getItemsCountInChannel();
	}

	public String getId();

	public String getType();

	public String getLabel();

	public String getIcon();

	public int getLayout();

	public int getOrientationHandset();

	public int getOrientationTablet();

	public String getCustomBackground();


	/**
	 * Returns an int referring to the navigation type
	 */
	public int getFeedsNavigation();

	/**
	 * Returns the default tab index
	 */
	public int getDefaultTabIndex();

	/**
	 * Returns the feed if exists, or null otherwise
	 */
	public P getFeed(int index);

	/**
	 * Returns list of feeds, or null otherwise
	 */
	public List<P> getFeeds();

	/**
	 * Contains data about POSTING user
	 */
	public interface IUser {

		// get user image url
		public String getImageUrl();

		// get user name
		public String getName();

		// get user account name
		public String getAccountName();

	}

	/**
	 * Returns the overriding translation JSONObject
	 */
	public JSONObject getCustomTranslation();
}
