/*
 * Builds the audio page model from a page JSON: the constructor reads the layout from "meta" and
 * turns each entry of the feeds array there into an album feed. Each album feed starts with a
 * cover URL generated from the media-art service entry, then loads its tracks in pages of 25
 * through the audio service. The tracks are cached in a list that initial and refresh loads
 * replace and next-page loads extend. Each response also overwrites the album's title, image,
 * author and description, and every track is parsed with its thumbnails, stream link, social info
 * and purchase link.
 */
package com.zalnovio.app.pages.audio.data;

import android.util.Pair;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPageDataImpl extends PageDataImpl<IAudioPageData.IAudioFeedData> implements IAudioPageData {

	/**
	 * Used both when "meta" is absent and when "meta" has no "pageLayout".
	 */
	private static final int DEFAULT_LAYOUT = 0;
	private static final String KEY_RESULT_DATA = "data";
	private static final String FEED_PARAMS_KEY = "params";
	private static final String ALBUM_URL_KEY = "url";
	
	private int mLayout;
	/**
	 * Stays null when the page JSON has no "meta" object, so getFeeds then returns null rather
	 * than an empty list.
	 */
	private List<IAudioPageData.IAudioFeedData> mAlbumsList;

	public AudioPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		mLayout = DEFAULT_LAYOUT;
		if (metaJson != null) {
			// read layout
			mLayout = metaJson.optInt("pageLayout", DEFAULT_LAYOUT);
			// create pageFeedData
			
			JSONArray feedsJsonArr = getFeedsArray(metaJson);
			
			int feedsArrLength = feedsJsonArr.length();
			mAlbumsList = new LinkedList<IAudioPageData.IAudioFeedData>();
			
			for (int i = 0; i < feedsArrLength; i++) {
				// optJSONObject gives null for a non-object entry, and that album is then built
				// with an empty image URL and no params.
				JSONObject albumJson = feedsJsonArr.optJSONObject(i);
				IAudioPageData.IAudioFeedData newAlbumFeed = new AudioFeedDataImpl(albumJson);
				// Index i always equals the current size here, so this appends and keeps the
				// server order.
				mAlbumsList.add(i, newAlbumFeed);
			}
		}
	}

	@Override
	protected int getDefaultFeedNavigation() {
		return IPageData.FEED_NAVIGATION_NONE;
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IAudioPageData.IAudioFeedData> getFeeds() {
		return mAlbumsList;
	}

	public static class AudioFeedDataImpl extends PageFeedDataImpl<IAudioPageData.IAudioFeedData, IAudioPageData.IAudioFeedData.IAudioFeedItemData> implements IAudioPageData.IAudioFeedData {

		private static final String KEY_IMG_URL = "imageUrl";
		private static final String KEY_FEED_AUTHOR = "author";
		private static final String KEY_DESCRIPTION = "description";
		private static final String KEY_ITEM_STREAM = "stream";
		private static final String KEY_ITEM_THUMBNAIL_LARGE = "largeThumbnail";
		private static final String KEY_ITEM_THUMBNAIL_MEDIUM = "mediumThumbnail";
		private static final String KEY_ITEM_THUMBNAIL_SMALL = "smallThumbnail";
		private static final String KEY_ITEM_SOCIAL_INFO = "socialInfo";
		private static final String KEY_ITEM_PURCHASE = "purchase";
		private static final String KEY_ITEM_PURCHASE_METHODS = "methods";
		private static final String KEY_ITEM_PURCHASE_URL = "url";
		private static final String KEY_ALBUM_STREAM_URL = "url";
		
		private static final String MEDIA_AUDIO_GET_SERVICE_NAME = "CMS_MEDIA_AUDIO_GET";
		
		private static final String PARAM_ALBUM_URL = "url";
		private static final String PARAM_PARAMS = "params";
		private static final String PARAM_TAKE = "take";
		private static final String PARAM_SKIP = "skip";
		
		/**
		 * Every request asks for this many items, next pages included; after 25 cached items the
		 * next request sends skip 25, take 25.
		 */
		private static final int INITIAL_TAKE = 25;
		
		private String mImageUrl;
		private String mAuthor;
		private String mDescription;

		/**
		 * Starts empty, and once it holds items getFeedInitialItems answers from it without a
		 * service call.
		 */
		private List<IAudioPageData.IAudioFeedData.IAudioFeedItemData> mAudioFeedItemsList = new ArrayList<IAudioPageData.IAudioFeedData.IAudioFeedItemData>();
		/**
		 * The album's "params" object, null when absent, sent back as a string on every track
		 * request.
		 */
		private JSONObject mParams;
		private String mUrl;
		
		public AudioFeedDataImpl(JSONObject albumJson) {
			super(albumJson);
			
			String imageUrl = "";
			
			if (albumJson != null) {
				// we assume that we have a mediaArt service, which is used to retrieve the album cover image
				mParams = albumJson.optJSONObject(PARAM_PARAMS);
				// A missing "params" object gives an empty album url here, and getFeedItemsInner
				// then sends empty params.
				mUrl = getStringValueNotNull(mParams, ALBUM_URL_KEY, "");
				
				// The cover request always sends the literal string "{}" as params, not the
				// album's own params.
				JSONObject mediaArtParams = new JSONObject();
				try {
					mediaArtParams.put(ALBUM_URL_KEY, mUrl);
					mediaArtParams.put(FEED_PARAMS_KEY, "{}");
				} catch (JSONException e) {
					// swallow
				}
				
				// The cover URL is built from the service map's entry URL plus the album url and
				// params above.
				IServiceMap.IServiceMapEntry smEntry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry("CMS_MEDIA_ART_GET");
				imageUrl = UrlGenerator.getInstance().generateUrl(smEntry.getUrl(), mediaArtParams);
			}
			
			mImageUrl = imageUrl;
		}
		
		@Override
		protected IChannel createChannel() {
			return new IChannel() {
				
				// Both values are filled on first use and then kept, so a title or image that
				// parseFeedResult sets later does not reach a channel that has already read them.
				private String pTitle = null;
				private String pImage = null;
				
				@Override
				public String getTitle() {
					if (pTitle == null) {
						pTitle = AudioFeedDataImpl.this.getTitle();
					}
					return pTitle;
				}
				
				@Override
				public void getImage(IChannelImageCallback callback) {
					if (pImage == null) {
						pImage = mImageUrl;
					}
					
					// A blank image is reported as a successful null, not as a failure.
					if (Utils.Strings.isBlankString(pImage)){
						callback.success(null);
						return;
					}
					callback.success(pImage);
				}
			};
		}
		
		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getAuthor() {
			return mAuthor;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<IAudioFeedData, IAudioFeedItemData> callback) {
			
			// The cached answer passes a null header, and hasMore depends on whether a next-page
			// URL is currently known.
			if (mAudioFeedItemsList != null && mAudioFeedItemsList.size() > 0) {
				callback.getFeedItemsResult(null, mAudioFeedItemsList, getNextUrl() != null);
				return;
			}
			
			getFeedItemsInner(new IPageFeedCallback<IAudioFeedData, IAudioFeedItemData>() {
				@Override
				public void getFeedItemsResult(IAudioFeedData pageFeedHeaderData, List<IAudioFeedItemData> feedItemsList, boolean hasMore) {
					// A failed load delivers a null list, which leaves the cache as it was.
					if (feedItemsList != null) {
						mAudioFeedItemsList.clear();
						mAudioFeedItemsList.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, 0, false, false);
		}

		@Override
		public void refreshFeedItems(
				final IPageFeedCallback<IAudioFeedData, IAudioFeedItemData> callback) {
			// The same first-page request as the initial load, except that forceNetwork is true,
			// which passes 2 instead of 1 to the service.
			getFeedItemsInner(new IPageFeedCallback<IAudioFeedData, IAudioFeedItemData>() {
				@Override
				public void getFeedItemsResult(IAudioFeedData pageFeedHeaderData, List<IAudioFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mAudioFeedItemsList.clear();
						mAudioFeedItemsList.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, 0, true, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<IAudioFeedData, IAudioFeedItemData> callback) {
			// Skips the items already cached and passes the stored next-page URL as the override
			// URL; new items are appended to the cache.
			getFeedItemsInner(new IPageFeedCallback<IAudioFeedData, IAudioFeedItemData>() {
				@Override
				public void getFeedItemsResult(IAudioFeedData pageFeedHeaderData, List<IAudioFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mAudioFeedItemsList.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, mAudioFeedItemsList.size(), false, true);
		}
		
		@Override
		public int getFeedItemsCount() {
			return mAudioFeedItemsList == null ? 0 : mAudioFeedItemsList.size();
		}
		
		@Override
		public IAudioFeedItemData getFeedItem(int itemIndex) {
			return mAudioFeedItemsList.get(itemIndex);
		}
		
		/**
		 * Builds the request params, runs the audio service and hands the parsed page, or nulls
		 * with hasMore false on failure, to the given callback.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<IAudioFeedData, IAudioFeedItemData> callback, int skip, boolean forceNetwork, boolean useOverrideUrl) {
			
			JSONObject params = new JSONObject();
			
			try {
				params.put(PARAM_TAKE, INITIAL_TAKE);
				params.put(PARAM_SKIP, skip);
				params.put(PARAM_ALBUM_URL, mUrl);
				// The album params go as a JSON string; "{}" is sent when the album had none.
				params.put(PARAM_PARAMS, mParams != null ? mParams.toString() : "{}");
			} catch (JSONException e) {
				
			}
			
			try {
				// The last three arguments are passed as null, 2 or 1 chosen by forceNetwork, and
				// the next-page URL only when useOverrideUrl is set.
				Injector.getInstance().inject(IServices.class).executeService(MEDIA_AUDIO_GET_SERVICE_NAME, params, new CallBack<JSONObject>() {
		
					@Override
					public void success(JSONObject result) {
						// A response without a "data" object is reported as a null result with
						// hasMore false.
						JSONObject resultData = result.optJSONObject(KEY_RESULT_DATA);
						if (resultData == null) {
							callback.getFeedItemsResult(null, null, false);
							return;
						}
						Pair<List<IAudioFeedItemData>, AudioFeedDataImpl> feedItemsList = parseFeedResult(resultData);
						// getNextUrl is read after parseFeedResult, so hasMore reflects the paging
						// URL of this response, not the previous one.
						callback.getFeedItemsResult(feedItemsList.second, feedItemsList.first, getNextUrl() != null);
					}
		
					@Override
					public void fail(String errorMsg) {
						callback.getFeedItemsResult(null, null, false);
					}
					
				}, null, forceNetwork ? 2 : 1, useOverrideUrl ? getNextUrl() : null);
			}
			catch (Exception e) {
				// the service call failed because of an internal error.
				callback.getFeedItemsResult(null, null, false);
			}
		}

		private Pair<List<IAudioFeedItemData>, AudioFeedDataImpl> parseFeedResult(JSONObject resultJson) {
			// Must run first so the paging URL matches this response before the caller asks for
			// it.
			parsePagingUrl(resultJson);
			
			// Only the album title is trimmed; items without a title fall back to the untrimmed
			// value read again below.
			this.mTitle = getStringValueNotNull(resultJson, "title", "").trim();
			
			// Replaces the cover URL built in the constructor with the response's imageUrl value.
			this.mImageUrl = getStringValueNotNull(resultJson, KEY_IMG_URL, "");
			this.mAuthor = getStringValueNotNull(resultJson, KEY_FEED_AUTHOR, "");
			this.mDescription = getStringValueNotNull(resultJson, KEY_DESCRIPTION, "");
			
			List<IAudioFeedItemData> feedItemsList = null;
			
			// Without an "items" array the list stays null, and callers treat that like a failure
			// and keep their cache, although the album fields above were already updated.
			JSONArray itemsJsonArr = resultJson.optJSONArray("items");
			
			if (itemsJsonArr != null) {
				int itemsArrLen = itemsJsonArr.length();
			
				feedItemsList = new LinkedList<IAudioPageData.IAudioFeedData.IAudioFeedItemData>();
				
				for (int i = 0; i < itemsArrLen; i++) {
					// The index counts within this response only, so the first item of a second
					// page also gets index 0.
					IAudioFeedItemData newItemData = parseItem(itemsJsonArr.optJSONObject(i), getStringValueNotNull(resultJson, "title", ""), i);
					feedItemsList.add(newItemData);
				}
			}
			// first holds the parsed items, second this album, which callers receive as the feed
			// header.
			return new Pair<List<IAudioPageData.IAudioFeedData.IAudioFeedItemData>, AudioFeedDataImpl>(feedItemsList, this);
		}
		
		private IAudioFeedItemData parseItem(JSONObject itemJson, String feedTitle, int index) {
			AudioFeedItemDataImpl parsedItem = new AudioFeedItemDataImpl();

			// A null entry yields an item whose fields are all unset and whose index is 0.
			if (itemJson != null) {
				parsedItem.mTitle = getStringValueNotNull(itemJson, "title", feedTitle);
				parsedItem.mDescription = getStringValueNotNull(itemJson, KEY_DESCRIPTION, "");	

				JSONObject stream = itemJson.optJSONObject(KEY_ITEM_STREAM);
				
				if (stream != null) {
					parsedItem.mLink =  getStringValueNotNull(stream, KEY_ALBUM_STREAM_URL, "");
				}

				// These default to null so getTrackImage can tell a missing size from a present
				// one.
				parsedItem.mThumbnailLarge = getStringValueNotNull(itemJson,  KEY_ITEM_THUMBNAIL_LARGE, null);
				parsedItem.mThumbnailMedium = getStringValueNotNull(itemJson,  KEY_ITEM_THUMBNAIL_MEDIUM, null);
				parsedItem.mThumbnailSmall = getStringValueNotNull(itemJson,  KEY_ITEM_THUMBNAIL_SMALL, null);
				
				parsedItem.mIndex = index;
				
				JSONObject shareInfoJson = itemJson.optJSONObject(KEY_ITEM_SOCIAL_INFO);
				if (shareInfoJson != null) {
					Gson gson = new Gson();
					// Gson maps the socialInfo JSON onto SocialInfo by field name.
					parsedItem.mSocial = gson.fromJson(shareInfoJson.toString(),SocialInfo.class);
				}
				
				// Stays empty unless a purchase object lists at least one method.
				parsedItem.mBuyLink = "";
				JSONObject purchase = itemJson.optJSONObject(KEY_ITEM_PURCHASE);
				if (purchase != null) {
					JSONArray purchaseMethods = purchase.optJSONArray(KEY_ITEM_PURCHASE_METHODS);
					if(purchaseMethods != null && purchaseMethods.length() > 0){
						// Only the first purchase method is used; its url goes through
						// UrlGenerator with null params.
						JSONObject firstMethod = purchaseMethods.optJSONObject(0);
						if (firstMethod != null) {
							String url = getStringValueNotNull(firstMethod, KEY_ITEM_PURCHASE_URL, "");
							parsedItem.mBuyLink = UrlGenerator.getInstance().generateUrl(url, null);
						}
					}
				}
			}

			return parsedItem;
		}
		
		private static class AudioFeedItemDataImpl implements IAudioFeedItemData {

			private String mTitle;
			private String mDescription;
			private String mLink;
			private String mBuyLink;
			private String mThumbnailLarge = null;
			private String mThumbnailMedium = null;
			private String mThumbnailSmall = null;
			private SocialInfo mSocial = null;
			private int mIndex;
			@Override
			public String getTitle() {
				return mTitle;
			}

			@Override
			public String getDescription() {
				return mDescription;
			}

			@Override
			public String getBuyLink() {
				return mBuyLink;
			}

			@Override
			public String getTrackImage() {
				// Large wins over medium, medium over small: with only medium and small set,
				// medium is returned; with none set, null.
				String thumbnail = mThumbnailSmall;
				if (mThumbnailLarge != null ){							
					thumbnail = mThumbnailLarge;
				}else if (mThumbnailMedium != null ){							
					thumbnail = mThumbnailMedium;			
				}
				
				return thumbnail;
			}

			@Override
			public SocialInfo getSocialInfo() {
				return mSocial;
			}

			@Override
			public int getIndex() {
				return mIndex;
			}

			@Override
			public String getLink() {
				return mLink;
			}
		}
	}
}
