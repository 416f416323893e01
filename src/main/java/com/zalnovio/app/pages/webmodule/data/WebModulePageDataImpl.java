/*
 * Turns a page's JSON into web-module page data. The constructor reads the "meta" object: it takes
 * the page layout and builds one feed object per entry of the feeds array, in array order. Each
 * feed keeps only a link, a type and an external-browser flag. Its channel returns the feed title
 * and no image, and its item methods hold no items.
 */
package com.zalnovio.app.pages.webmodule.data;

import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebModulePageDataImpl extends PageDataImpl<IWebModulePageData.IWebModuleFeedData> implements IWebModulePageData{
	
	public static final String TYPE_MENU_LINK = "menulink";
	private static final int DEFAULT_LAYOUT = 0;
	private int mLayout;
	private List<IWebModulePageData.IWebModuleFeedData> mFeeds;
	
	public static class WebModuleFeedDataImpl extends PageFeedDataImpl<IWebModulePageData.IWebModuleFeedData, Void> implements IWebModulePageData.IWebModuleFeedData{
		
		private String mLink;
		private String mType;
		private boolean mOpenInExternalBrowser;
		
		public WebModuleFeedDataImpl(JSONObject data) {
			super(data);
			// Discards any id and title the parent constructor read from the same JSON.
			mId = null;
			mTitle = null;
			
			// A null object leaves link and type null and the flag false.
			if(data != null){

				mLink = getStringValueNotNull(data, "link", "");
				// A missing key gives false, so the feed opens in the web-view.
				mOpenInExternalBrowser = data.optBoolean("openInExternalBrowser", false);
				mType = getStringValueNotNull(data, "type", "");
				
			}
		}

		@Override
		protected IChannel createChannel() {
			return new IChannel() {
				
				@Override
				public String getTitle() {
					return WebModuleFeedDataImpl.this.getTitle();
				}
				
				@Override
				public void getImage(IChannelImageCallback callback) {
					// Reports success with no image rather than failing.
					callback.success(null);
				}
			};
		}

		@Override
		public void getFeedInitialItems(
				IPageFeedCallback<IWebModuleFeedData, Void> callback) {
			
		}

		@Override
		public void refreshFeedItems(
				IPageFeedCallback<IWebModuleFeedData, Void> callback) {
			
		}

		@Override
		public int getFeedItemsCount() {
			// -1 rather than a count, since this feed holds no items.
			return -1;
		}

		@Override
		public Void getFeedItem(int itemIndex) {
			return null;
		}

		@Override
		public void getFeedNextItems(
				IPageFeedCallback<IWebModuleFeedData, Void> callback) {
			
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public boolean getOpenInExternalBrowser() {
			return mOpenInExternalBrowser;
		}	
	}
	
	public WebModulePageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		mLayout = DEFAULT_LAYOUT;
		if(metaJson != null){
			mLayout = metaJson.optInt("pageLayout", DEFAULT_LAYOUT);
			// For example, pageLayout -1 or a missing key gives 0, and pageLayout 3 stays 3.
			if(mLayout == -1 /*no page layout*/)
				mLayout = DEFAULT_LAYOUT;
			JSONArray feedsJsonArr = getFeedsArray(metaJson);
			int feedsArrLength = feedsJsonArr.length();
			// Created only here, so without "meta" getFeeds returns null.
			mFeeds = new LinkedList<IWebModuleFeedData>();
			for(int i = 0; i < feedsArrLength; ++i){
				// A non-object entry gives null here, which produces a feed with default values.
				JSONObject feedJson =  feedsJsonArr.optJSONObject(i);
				WebModuleFeedDataImpl newWebModuleFeed = new WebModuleFeedDataImpl(feedJson);
				mFeeds.add(newWebModuleFeed);
			}
		}
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IWebModulePageData.IWebModuleFeedData> getFeeds() {
		return mFeeds;
	}

}
