/*
 * Builds QR scanner page data from a page JSON object. The constructor reads the optional "meta"
 * object for a layout number and a feeds array, and wraps each feed entry in a
 * QRScannerFeedDataImpl. These feeds never hold items, and their channel gives the feed title with
 * a null image.
 */
package com.zalnovio.app.pages.qrcode.data;

import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QRScannerPageDataImpl extends PageDataImpl<IQRScannerPageData.IQRScannerFeedData> implements
		IQRScannerPageData {

    /**
     * Stays null when the page JSON has no "meta" object, so getFeeds then returns null.
     */
    private List<IQRScannerFeedData> 	mFeeds;
    private int 					    mLayout;

	public QRScannerPageDataImpl(JSONObject pageData) {
		super(pageData);
        JSONObject metaJson = pageData.optJSONObject("meta");
        mLayout = 0;
        if(metaJson != null){
            mLayout = metaJson.optInt("pageLayout", 0);
            // -1 is folded into 0 and mLayout is set nowhere else, so getLayout never returns -1;
            // a pageLayout of -1 and a missing pageLayout both give 0.
            if(mLayout == -1) mLayout = 0;
            JSONArray feedsJsonArr = getFeedsArray(metaJson);
            int feedsArrLength = feedsJsonArr.length();
            mFeeds = new LinkedList<IQRScannerFeedData>();

            for (int i = 0; i < feedsArrLength; i++) {
                // optJSONObject yields null for an entry that is not a JSON object, and that null
                // goes on to the feed constructor.
                JSONObject feedJson = feedsJsonArr.optJSONObject(i);
                QRScannerFeedDataImpl newQRScannerFeed = new QRScannerFeedDataImpl(feedJson);
                mFeeds.add(newQRScannerFeed);
            }
        }
	}

    @Override
    public int getLayout(){
        return mLayout;
    }
    @Override
    public List getFeeds() {
        return mFeeds;
    }

    public static class QRScannerFeedDataImpl extends
            PageFeedDataImpl<IQRScannerFeedData, Void> implements
            IQRScannerFeedData {

        public QRScannerFeedDataImpl(JSONObject feedData) {
            super(feedData);
        }

        @Override
        protected IChannel createChannel() {
            return new IChannel() {
                @Override
                public String getTitle() {
                    return QRScannerFeedDataImpl.this.getTitle();
                }

                @Override
                public void getImage(IChannelImageCallback callback) {
                    // Completes at once with a null image, since this channel has no picture.
                    callback.success(null);
                }
            };
        }

        @Override
        public int getFeedItemsCount() {
            // Zero items, matching getFeedItem returning null and the three fetch methods below
            // never invoking their callback.
            return 0;
        }

        @Override
        public Void getFeedItem(int itemIndex) {
            return null;
        }

        @Override
        public void getFeedInitialItems(
                IPageFeedCallback<IQRScannerFeedData, Void> callback) {
        }

        @Override
        public void refreshFeedItems(
                IPageFeedCallback<IQRScannerFeedData, Void> callback) {
        }

        @Override
        public void getFeedNextItems(
                IPageFeedCallback<IQRScannerFeedData, Void> callback) {
        }
    }
}
