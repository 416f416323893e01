/*
 * Parses a page's JSON into a layout number and a list of PDF feeds, one per entry of the feeds
 * array read from the "meta" object. The constructor does all the parsing up front, so the getters
 * just return stored values. Each feed keeps only its "link" string. Its item-loading calls do
 * nothing, its item count is -1, and its channel gives a null image and the feed's own title.
 */
package com.zalnovio.app.pages.pdf.data;

import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfPageDataImpl extends PageDataImpl<IPdfPageData.IPdfFeedData> implements IPdfPageData {

	private List<IPdfFeedData> mFeeds;
	private int mLayout;
	
	public PdfPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		// Layout stays 0 when "meta" is missing. In that case mFeeds is never created, and
		// getFeeds returns null.
		mLayout = 0;
		if(metaJson != null) {
			mLayout = metaJson.optInt("pageLayout", 0);
			// A stored -1 is treated like an absent value, so both end as layout 0.
			if(mLayout == -1)
				mLayout = 0;
			
			JSONArray feedsJsonArr = getFeedsArray(metaJson);
			int feedArrLength = feedsJsonArr.length();
			
			mFeeds = new LinkedList<IPdfPageData.IPdfFeedData>();
			
			for(int i=0; i<feedArrLength; i++){
				JSONObject feedJson = feedsJsonArr.optJSONObject(i);
				PdfFeedDataImpl newPdfFeed = new PdfFeedDataImpl(feedJson);
				mFeeds.add(newPdfFeed);
			}
		}
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IPdfFeedData> getFeeds() {
		return mFeeds;
	}

	public class PdfFeedDataImpl extends PageFeedDataImpl<IPdfFeedData, Void> implements IPdfFeedData {
		
		public static final String KEY_PDF_URL = "link";
		
		private String mPdfUrl;
		
		public PdfFeedDataImpl(JSONObject data) {
			super(data);
			
			// With null JSON the URL stays null rather than empty.
			if(data != null) {
				mPdfUrl = PdfPageDataImpl.getStringValueNotNull(data, KEY_PDF_URL, "");
			}
		}

		@Override
		public void getFeedInitialItems(IPageFeedCallback<IPdfFeedData, Void> callback) {
			// PDF feeds do not support item generation
		}
	
		@Override
		public void refreshFeedItems(IPageFeedCallback<IPdfFeedData, Void> callback) {
			// PDF feeds do not support item generation
		}
	
		@Override
		public void getFeedNextItems(IPageFeedCallback<IPdfFeedData, Void> callback) {
			// PDF feeds do not support item generation
		}
	
		@Override
		public int getFeedItemsCount() {
			return -1;
		}
	
		@Override
		public Void getFeedItem(int itemIndex) {
			// PDF feeds do not support item generation, items count is fixed to -1
			return null;
		}
	
		@Override
		protected IChannel createChannel() {
			return new IChannel() {
				
				@Override
				public void getImage(IChannelImageCallback callback) {
					// Reports success with a null image rather than failing the callback.
					callback.success(null);
				}
				
				@Override
				public String getTitle() {
					return PdfFeedDataImpl.this.getTitle();
				}
			};
		}

		@Override
		public String getPdfUrl() {
			return mPdfUrl;
		}
	}
}
