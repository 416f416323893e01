/*
 * Parses a video page's JSON into feeds and, on demand, loads each feed's videos through the
 * CMS_MEDIA_VIDEO_GET service. The page constructor turns every entry of the meta feeds array into
 * a VideoFeedDataImpl, which keeps its request url and open-search flag from the feed's params.
 * Every feed load goes through one getFeedItemsInner path: it builds the service parameters, calls
 * the injected IServices, and parses the response's data items into VideoFeedItemDataImpl objects.
 * Initial and refresh loads replace the cached item list, and next-page loads append to it, using
 * the cache size as the skip. Paging state lives in the superclass and is read and written through
 * parsePagingUrl and getNextUrl.
 */
package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.ICollectionFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IChannel;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IChannelImageCallback;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPageDataImpl extends PageDataImpl<ICollectionFeedData<Void, IVideoFeedItemData>> implements IVideoPageData {
	
	private int 										mLayout;
	private List<ICollectionFeedData<Void, IVideoFeedItemData>> mFeedsList;
		
	public VideoPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		
		// Without a meta object, or when getFeedsArray finds no array, mFeedsList stays null, so
		// getFeeds returns null; the layout then stays 0.
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		mLayout = 0;
		if (metaJson != null) {
			mLayout = metaJson.optInt("pageLayout", 0);
			
			JSONArray itemsJsonArr = this.getFeedsArray(metaJson);
			if (itemsJsonArr != null) {
				int itemsArrLen = itemsJsonArr.length();
				// Feeds keep the array's order, so list index i holds the feed built from array
				// entry i.
				mFeedsList = new LinkedList<ICollectionFeedData<Void, IVideoFeedItemData>>();
				for (int i = 0; i < itemsArrLen; i++) {
					JSONObject itemJson = itemsJsonArr.optJSONObject(i);
					VideoFeedDataImpl newVideoFeed = new VideoFeedDataImpl(itemJson);
					mFeedsList.add(i, newVideoFeed);
				}
			}
		}
	}

	@Override
	protected int getDefaultFeedNavigation() {
		return 3;
	}
	
	@Override
	public int getLayout() {
		return mLayout;
	}
	
	@Override
	public List<ICollectionFeedData<Void, IVideoFeedItemData>> getFeeds() {
		return mFeedsList;
	}

	/**
	 * Read-only video item built from one entry of the service's items array; its fields are set
	 * only in the constructor.
	 */
	private static class VideoFeedItemDataImpl implements IVideoFeedItemData {
		private String mVideoImage;
        private int mVideoNumOfViews = 0;
		private String mVideoTitle;
        private String mVideoDescription;
        private int mVideoDurationInt;
		private String mVideoDuration;
        private long mVideoTime;
		private String mVideoUrl;
		private String mVideoUploader; 
        private SocialInfo mSocialInfo;
		
		public VideoFeedItemDataImpl(JSONObject videoData) {
			// optString yields an empty string, not null, when the thumbnail, title or description
			// is absent.
			mVideoImage = videoData.optString("mediumThumbnail");
			mVideoTitle = videoData.optString("title");
            mVideoDescription = videoData.optString("description");
            // A missing duration is stored as -1, and the text form is derived from that same
            // number.
            mVideoDurationInt = videoData.optInt("duration", -1);
            mVideoDuration = this.secondsToString(mVideoDurationInt);
            // The upload time defaults to 0 when absent.
            mVideoTime = videoData.optLong("time", 0);
			// The link field takes priority; only when that lookup yields null is the url read
			// from the stream object, and with neither present the url stays null.
			mVideoUrl = VideoPageDataImpl.getStringValueNotNull(videoData, "link", null);
            mVideoUploader = VideoPageDataImpl.getStringValueNotNull(videoData, "author", null);
			if (mVideoUrl == null) {
				JSONObject stream = videoData.optJSONObject("stream");
				if (stream != null) {
					mVideoUrl = stream.optString("url");
				}
			}
            // The view count stays 0 when info or stats is missing, but becomes -1 when stats
            // exists without a view value.
            JSONObject info = videoData.optJSONObject("info");
            if (info != null) {
                JSONObject stats = info.optJSONObject("stats");
                if (stats != null) {
                    mVideoNumOfViews = stats.optInt("view", -1);
                }
            }
            mSocialInfo = SocialInfo.build(videoData.optJSONObject("socialInfo"));
		}
        
        /**
         * Formats whole seconds as unpadded minutes and two-digit seconds, e.g. 125 gives 2 and 5,
         * so "2:05", and 3725 gives "62:05".
         */
        public String secondsToString(int time) {
            int minutes = time / 60;
            int seconds = time % 60;
            return String.format("%d:%02d", minutes, seconds);
        }

		@Override
		public String getVideoImage() {
			return mVideoImage;
		}

		@Override
		public String getVideoTitle() {
			return mVideoTitle;
		}

        @Override
        public String getVideoDescription() {
            return mVideoDescription;
        }

		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}
        
        @Override
        public String getVideoDuration() {
            return mVideoDuration;
        }

        @Override
        public String getVideoUploader() {
            return mVideoUploader;
        }

        @Override
        public int getVideoDurationInt() {
            return mVideoDurationInt;
        }

        @Override
        public long getVideoTime() {
            return mVideoTime;
        }

        @Override
        public int getNumberOfViews() {
            return mVideoNumOfViews;
        }

        @Override
        public SocialInfo getSocialInfo() {
            return mSocialInfo;
        }
		
	}
	
	/**
	 * One video feed, holding its item cache, the total reported by the service, and its request
	 * settings.
	 */
	public static class VideoFeedDataImpl extends PageFeedDataImpl<Void, IVideoFeedItemData> implements IPageData.ICollectionFeedData<Void, IVideoPageData.IVideoFeedItemData> {
		
		private static final String VIDEO_SERVICE_NAME 					= "CMS_MEDIA_VIDEO_GET";
		/**
		 * Page size for list loads; the channel image lookup asks for 1 instead.
		 */
		private static final int INITIAL_TAKE						    = 25;
		private static final int PARAM_ANDROID_DEVICE_TYPE				= 2;
		private static final String PARAM_URL							= "url";
		private static final String PARAM_SKIP							= "skip";
		private static final String PARAM_TAKE							= "take";
        private static final String PARAM_PARAMS                        = "params";
		
		/**
		 * Cached items in load order; it starts empty, so the first getFeedInitialItems call
		 * always goes to the service.
		 */
		private List<IVideoPageData.IVideoFeedItemData> mFeedItems		= new ArrayList<IVideoPageData.IVideoFeedItemData>();
		/**
		 * Taken from the total of the last fully parsed response; it stays 0 until such a response
		 * arrives.
		 */
		private int mTotalNumOfVideos;
		private boolean mIsOpenSearch;
		private String mUrl;
		
		public VideoFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			
			// With no params object, the url stays null and isOpenSearch stays false.
			JSONObject paramsJson = feedJson.optJSONObject("params");
			if (paramsJson != null) {
				mUrl = paramsJson.optString("url");
				JSONObject params = paramsJson.optJSONObject("params");
				if (params != null) {
					mIsOpenSearch = params.optBoolean("isOpenSearch");
				}
			}
		}
		
		@Override
		public void getFeedInitialItems(IPageFeedCallback<Void, IVideoFeedItemData> callback) {
			// A cached first page is answered synchronously with no request, and hasMore then
			// depends on whether a next paging url is held.
			if ((mFeedItems == null) || (mFeedItems.size() <= 0)) {
				this.getFeedItemsInner(new IPageFeedCallback<Void, IVideoFeedItemData>() {

					@Override
					public void getFeedItemsResult(Void pageFeedHeaderData,
							List<IVideoFeedItemData> feedItemsList, boolean hasMore) {
						// A null list means the request failed or had no data, so the cache keeps
						// its old items while the caller still receives the null.
						if (feedItemsList != null) {
							mFeedItems.clear();
							mFeedItems.addAll(feedItemsList);
						}
						
						callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
					}
				}, 0, false, false);
			} else {
				callback.getFeedItemsResult(null, mFeedItems, this.getNextUrl() != null);
			}
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback<Void, IVideoFeedItemData> callback) {
			// Same as the initial load, but it always passes forceNetwork, so the first page is
			// fetched again and replaces the cache.
			this.getFeedItemsInner(new IPageFeedCallback<Void, IVideoFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<IVideoFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, 0, true, false);
		}

		@Override
		public void getFeedNextItems(IPageFeedCallback<Void, IVideoFeedItemData> callback) {
			// The skip equals the number of cached items, e.g. 25 after one full page, and the
			// stored next url is handed to the service; the results are appended.
			this.getFeedItemsInner(new IPageFeedCallback<Void, IVideoFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<IVideoFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mFeedItems.addAll(feedItemsList);
					}
					
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, mFeedItems.size(), true, true);
		}
		
		/**
		 * Fills in INITIAL_TAKE as the page size.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<Void, IVideoFeedItemData> callback, int skip, boolean forceNetwork, boolean useOverrideUrl) {
			this.getFeedItemsInner(callback, INITIAL_TAKE, skip, forceNetwork, useOverrideUrl);
		}
		
		/**
		 * Fills in keepPaging as false, so the response is fully parsed and the paging state is
		 * updated.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<Void, IVideoFeedItemData> callback, int take, int skip, boolean forceNetwork, boolean useOverrideUrl) {
			this.getFeedItemsInner(callback, take, skip, forceNetwork, useOverrideUrl, false);
		}
		
		/**
		 * When keepPaging is set, a reduced path returns only the response's first item and
		 * updates neither the paging state nor the total.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<Void, IVideoFeedItemData> callback, int take, int skip, boolean forceNetwork, boolean useOverrideUrl, final boolean keepPaging) {
			JSONObject executionParams = new JSONObject();
            JSONObject params = new JSONObject();
			try {
				// The inner params object is sent as a JSON string rather than a nested object,
				// e.g. {"isOpenSearch":false}.
				executionParams.put("deviceType", PARAM_ANDROID_DEVICE_TYPE);
				executionParams.put(PARAM_TAKE, take);
				executionParams.put(PARAM_SKIP, skip);
				executionParams.put(PARAM_URL, mUrl);
                params.put("isOpenSearch", mIsOpenSearch);
                executionParams.put(PARAM_PARAMS, params.toString());
			} catch (JSONException e) {
				// The error is only logged, and the request still goes out with whatever fields
				// were added before the failure.
				Utils.Log.e(this.getClass().getName(), "Error: service execution params Json");
			}
			
			try {
				// The service is looked up through the injector on each call. The fourth argument
				// is null, the fifth is 2 with forceNetwork and 1 otherwise, and the last is the
				// stored next url only for next-page loads.
				Injector.getInstance().inject(IServices.class).executeService(VIDEO_SERVICE_NAME, executionParams, new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						// A success without "data" is reported as a null result.
						JSONObject resultJson = result.optJSONObject("data");
						if (resultJson == null) {
							callback.getFeedItemsResult(null, null, false);
							return;
						}
						// Used by the channel image lookup: only entry 0 is wrapped, and hasMore
						// reflects the paging url left by earlier loads.
						if (keepPaging) {
							JSONArray itemsJsonArray = resultJson.optJSONArray("items");
							List<IVideoFeedItemData> firstItems = new LinkedList<IVideoFeedItemData>();
							if (itemsJsonArray != null && itemsJsonArray.length() > 0) {
								firstItems.add(new VideoFeedItemDataImpl(itemsJsonArray.optJSONObject(0)));
							}
							callback.getFeedItemsResult(null, firstItems, getNextUrl() != null);
							return;
						}
						List<IVideoFeedItemData> feedItemsList = parseFeedsResult(resultJson);
						callback.getFeedItemsResult(null, feedItemsList, getNextUrl() != null);
					}
					
					// Service failures and exceptions thrown while starting the call are both
					// reported as a null list with hasMore false.
					@Override
					public void fail(String errorMsg) {
						callback.getFeedItemsResult(null, null, false);
					}
				}, null, forceNetwork ? 2 : 1, useOverrideUrl ? this.getNextUrl() : null);
			} catch (Exception e) {
				callback.getFeedItemsResult(null, null, false);
			}
		}
		
		/**
		 * Records the paging url and the total from one response page, then builds its items in
		 * order.
		 */
		private List<IVideoFeedItemData> parseFeedsResult(JSONObject resultJson) {
			this.parsePagingUrl(resultJson);
			mTotalNumOfVideos = resultJson.optInt("total", 0);
			
			List<IVideoFeedItemData> feedItemsList = null;
			JSONArray itemsJsonArray = resultJson.optJSONArray("items");
			if (itemsJsonArray != null) {
				int itemsArrLen = itemsJsonArray.length();
				feedItemsList = new LinkedList<IVideoFeedItemData>();
				for (int i = 0; i < itemsArrLen; i++) {
					// A non-object entry is skipped.
					JSONObject itemJson = itemsJsonArray.optJSONObject(i);
					if (itemJson == null) {
						continue;
					}
					IVideoFeedItemData newItemData = new VideoFeedItemDataImpl(itemJson);
					feedItemsList.add(newItemData);
				}
			}
			
			// Paging is reset through parsePagingUrl(null) when this page is empty or already
			// holds at least the total. The total is compared with this page only: total 25 with
			// 25 items resets it, while a second page of 5 items against a total of 30 keeps the
			// url from that response.
			if ((feedItemsList == null) || (feedItemsList.size() == 0) || (mTotalNumOfVideos <= feedItemsList.size())) {
				this.parsePagingUrl(null);
			}
			
			return feedItemsList;
		}
		
		/**
		 * Counts only the loaded items; getItemsCountInChannel reports the service total instead.
		 */
		@Override
		public int getFeedItemsCount() {
			return mFeedItems == null ? 0 : mFeedItems.size();
		}
		
		/**
		 * itemIndex must be below getFeedItemsCount, or List.get throws IndexOutOfBoundsException.
		 */
		@Override
		public IVideoPageData.IVideoFeedItemData getFeedItem(int itemIndex) {
			return mFeedItems.get(itemIndex);
		}
		
		@Override
		protected IChannel createChannel() {
			// Channel view over this feed, taking its title from the inherited mTitle and its
			// image from the first video of a fresh one-item request.
			return new IChannel() {

				@Override
				public String getTitle() {
					return mTitle;
				}

				@Override
				public void getImage(final IChannelImageCallback callback) {
					// return the first image
					getFeedItemsInner(new IPageFeedCallback<Void, IVideoFeedItemData>() {

						@Override
						public void getFeedItemsResult(Void pageFeedHeaderData,
								List<IVideoFeedItemData> feedItemsList,
								boolean hasMore) {
							
							// When the request fails or returns no items, the image callback is
							// never called.
							if (feedItemsList != null && !feedItemsList.isEmpty()) {
								IVideoFeedItemData firstItem = feedItemsList.get(0);
								callback.success(firstItem.getVideoImage());
							}
						}
						
					}, 1, 0, true, false, true);
				}
				
			};
		}
		
		/**
		 * Reports the service total, not the loaded count; this is 0 before any full list
		 * response.
		 */
		@Override
		public int getItemsCountInChannel() {
			return mTotalNumOfVideos;
		}
		 
	}

}
