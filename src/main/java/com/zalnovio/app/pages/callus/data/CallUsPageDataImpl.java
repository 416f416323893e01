/*
 * Parses a call-us page from JSON: the base class reads the shared page fields, then the
 * constructor walks the feed array found under meta and wraps each entry in a CallUsFeedDataImpl
 * that keeps the entry's phone number. These feeds have no items and no image, so the list-paging
 * methods do nothing and the channel reports only the feed title.
 */
package com.zalnovio.app.pages.callus.data;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallUsPageDataImpl extends PageDataImpl<ICallUsPageData.ICallUsFeedData> implements ICallUsPageData {

	public static final String KEY_PHONE = "phone";

	public static class CallUsFeedDataImpl extends PageFeedDataImpl<ICallUsFeedData, Void> implements ICallUsFeedData {

		private String mPhone;

		/**
		 * A null entry leaves mPhone null, which CallUsController treats as no number to dial.
		 */
		public CallUsFeedDataImpl(JSONObject data) {
			super(data);
			if (data != null) {
				mPhone = getStringValueNotNull(data, KEY_PHONE, EMPTY_STRING);
			}
		}

		@Override
		public String getPhone() {
			return mPhone;
		}

		@Override
		protected IChannel createChannel() {
			return new IChannel() {

				@Override
				public void getImage(IChannelImageCallback callback) {
					//No image for call us page
					callback.success(null);
				}

				@Override
				public String getTitle() {
					return CallUsFeedDataImpl.this.getTitle();
				}
			};
		}

		@Override
		public void getFeedInitialItems(IPageFeedCallback<ICallUsFeedData, Void> callback) {
			//Only used for list templates
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback<ICallUsFeedData, Void> callback) {
			//Only used for list templates
		}

		@Override
		public void getFeedNextItems(IPageFeedCallback<ICallUsFeedData, Void> callback) {
			//Only used for list templates
		}

		@Override
		public int getFeedItemsCount() {
			// Reports -1 rather than 0, and getFeedItem returns null for every index.
			return -1;
		}

		@Override
		public Void getFeedItem(int index) {
			return null;
		}

	}

	private int mLayout;
	private List<ICallUsFeedData> mFeeds;

	public CallUsPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		// Meta
		JSONObject meta = pageDataJson.optJSONObject(KEY_META);
		mLayout = DEFAULT_LAYOUT;
		if (meta != null) {
			mLayout = meta.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);
			// A pageLayout of -1 is mapped to DEFAULT_LAYOUT (0), as is a missing key.
			if (mLayout == -1) {
				mLayout = DEFAULT_LAYOUT;
			}
			JSONArray feedsArr = getFeedsArray(meta);
			int feedsArrLength = feedsArr.length();
			// mFeeds is created only when meta exists, so without meta getFeeds returns null and
			// getFeed returns null for every index.
			mFeeds = new LinkedList<ICallUsFeedData>();
			for (int i = 0; i < feedsArrLength; i++) {
				// A non-object entry gives null here and still adds a feed with null fields, so
				// list positions match the JSON array positions.
				JSONObject feedObj = feedsArr.optJSONObject(i);
				CallUsFeedDataImpl newCallUsFeed = new CallUsFeedDataImpl(feedObj);
				mFeeds.add(newCallUsFeed);
			}
		}
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<ICallUsFeedData> getFeeds() {
		return mFeeds;
	}


}
