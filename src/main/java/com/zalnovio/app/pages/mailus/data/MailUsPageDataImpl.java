/*
 * Builds mail-us page data from JSON: the constructor reads a layout number and a list of feeds
 * from the "meta" object, creating one MailUsFeedDataImpl per entry that holds an email address.
 * The feeds have no items, so their loading methods do nothing and the channel has a title but no
 * image.
 */
package com.zalnovio.app.pages.mailus.data;

import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailUsPageDataImpl extends PageDataImpl<IMailUsPageData.IMailUsFeedData> implements IMailUsPageData {
	
	private static final int DEFAULT_LAYOUT = 0;
	
	private int mLayout;
	private List<IMailUsFeedData> mFeeds;

	public MailUsPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		
		// Layout defaults to 0; a missing "pageLayout" or an explicit -1 both give 0, while 2
		// stays 2.
		mLayout = DEFAULT_LAYOUT;
		
		// Without "meta", mFeeds stays null and getFeeds returns null, not an empty list.
		if (metaJson != null) {
			mLayout = metaJson.optInt("pageLayout", DEFAULT_LAYOUT);
			if (mLayout == -1) {
				mLayout = DEFAULT_LAYOUT;
			}
			
			JSONArray feedsJsonArr = getFeedsArray(metaJson);
			int feedsArrLength = feedsJsonArr.length();
			mFeeds = new LinkedList<IMailUsFeedData>();
			
			for (int i = 0; i < feedsArrLength; i++) {
				// optJSONObject gives null for an entry that is not an object; the feed is still
				// added with a null email, which MailUsController then skips.
				JSONObject feedJson = feedsJsonArr.optJSONObject(i);
				IMailUsFeedData newMailUsFeed = new MailUsFeedDataImpl(feedJson);
				mFeeds.add(newMailUsFeed);
			}
		}
	}
	
	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IMailUsFeedData> getFeeds() {
		return mFeeds;
	}
	
	public static class MailUsFeedDataImpl extends PageFeedDataImpl<IMailUsFeedData, Void> implements IMailUsFeedData {
		
		private static final String KEY_EMAIL = "email";
		
		private String mEmail;
		
		public MailUsFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			
			// With null JSON, mEmail stays null; otherwise "" is passed as the fallback.
			if (feedJson != null) {
				mEmail = getStringValueNotNull(feedJson, KEY_EMAIL, "");
			}
		}
		
		@Override
		public String getEmail() {
			return mEmail;
		}

		@Override
		protected IChannel createChannel() {
			return new IChannel() {

				@Override
				public String getTitle() {
					return MailUsFeedDataImpl.this.getTitle();
				}

				@Override
				public void getImage(IChannelImageCallback callback) {
					// Calls success(null) at once, so this channel never supplies an image.
					callback.success(null);
				}
			};
		}
		
		@Override
		public void getFeedInitialItems(IPageFeedCallback<IMailUsFeedData, Void> callback) {
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback<IMailUsFeedData, Void> callback) {
		}

		@Override
		public void getFeedNextItems(IPageFeedCallback<IMailUsFeedData, Void> callback) {
		}

		@Override
		public int getFeedItemsCount() {
			// The -1 count, the null item and the loaders that never call their callback all
			// describe a feed without items.
			return -1;
		}

		@Override
		public Void getFeedItem(int index) {
			return null;
		}
		
	}

}
