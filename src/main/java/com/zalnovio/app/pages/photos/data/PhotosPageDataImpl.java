/*
 * Builds a photos page model from page JSON and loads each feed's photos through the
 * CMS_PHOTOS_GET service. The page constructor turns each entry of the feeds array under "meta"
 * into a PhotosFeedDataImpl, which keeps its own list of loaded items. Initial, refresh and
 * next-page requests all go through getFeedItemsInner, which sends take/skip paging params and
 * hands the "data" object to parseFeedsResult. That parser updates the album fields and the paging
 * URL, then builds PhotosFeedItemDataImpl objects. Each request's callback then replaces or
 * appends to the item list before forwarding the result to the caller.
 */
package com.zalnovio.app.pages.photos.data;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosPageDataImpl extends PageDataImpl<IPhotosPageData.IPhotosFeedData> implements IPhotosPageData {
	/**
	 * Taken from meta.pageLayout; 0 when "meta" or the key is absent.
	 */
	private int mLayout;
	/**
	 * Stays null when the page JSON has no "meta" object or getFeedsArray returns null; otherwise
	 * holds one feed per array entry, in array order.
	 */
	private List<IPhotosFeedData> mFeedsList;
	
	public PhotosPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);

		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		if (metaJson != null) {
			mLayout = metaJson.optInt("pageLayout", 0);
			JSONArray feedsJsonArr = getFeedsArray(metaJson);
			if (feedsJsonArr != null) {
				mFeedsList = new ArrayList<IPhotosFeedData>();
				for (int i = 0; i < feedsJsonArr.length(); i++) {
					// optJSONObject yields null for a non-object entry; the feed is still added,
					// and PhotosFeedDataImpl then uses empty params and the default user name.
					JSONObject feedJson = feedsJsonArr.optJSONObject(i);
					IPhotosFeedData photosFeed = new PhotosFeedDataImpl(feedJson);
					mFeedsList.add(photosFeed);
				}
			}

		}
		
	}
	
	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IPhotosFeedData> getFeeds() {
		return mFeedsList;
	}
	
	@Override
	protected int getDefaultFeedNavigation() {
		return 4;
	}
	
	/**
	 * Snapshot of one photo, read once from an entry of the "photos" array in a service result.
	 */
	private static class PhotosFeedItemDataImpl implements IPhotosFeedItemData {
		private static final String TITLE_KEY = "title";
		private static final String DESCRIPTION_KEY = "description";
		private static final String LARGE_IMAGE_KEY = "largeImage";
		private static final String SMALL_IMAGE_KEY = "smallImage";
		private static final String MEDIUM_IMAGE_KEY = "mediumImage";
		private static final String ID_KEY = "id";
		private static final String PHOTO_TIME_KEY = "photoTime";
		private static final String SOCIAL_INFO_KEY = "socialInfo";
		
		private String mPhotoTitle;
		private String mPhotoDescription;
		private String mPhotoId;
		private String mPhotoSmallImage;
		private String mPhotoMediumImage;
		private String mPhotoLargeImage;
		private long mPhotoTime;
		private SocialInfo mSocialInfo;

		public PhotosFeedItemDataImpl(JSONObject photoData) {
			mPhotoTitle = getStringValueNotNull(photoData, TITLE_KEY, null);
			mPhotoDescription = getStringValueNotNull(photoData, DESCRIPTION_KEY, null);
			// optString returns an empty string, not null, when "id" is missing.
			mPhotoId = photoData.optString(ID_KEY);
			mPhotoLargeImage = getStringValueNotNull(photoData, LARGE_IMAGE_KEY, null);
			mPhotoMediumImage = getStringValueNotNull(photoData, MEDIUM_IMAGE_KEY, null);
			mPhotoSmallImage = getStringValueNotNull(photoData, SMALL_IMAGE_KEY, null);
			// Photo time is 0 when the key is absent or not numeric.
			mPhotoTime = photoData.optLong(PHOTO_TIME_KEY, 0);
			
			// getJSONObject throws when "socialInfo" is missing or not an object; the exception is
			// swallowed, so mSocialInfo stays null and getPhotoSocialInfo returns null.
			try {
				mSocialInfo = SocialInfo.build(photoData.getJSONObject(SOCIAL_INFO_KEY));
			} catch (JSONException e) {
			}
		}
		
		@Override
		public String getPhotoTitle() {
			return mPhotoTitle;
		}

		@Override
		public String getPhotoDescription() {
			return mPhotoDescription;
		}

		@Override
		public String getPhotoId() {
			return mPhotoId;
		}

		@Override
		public String getPhotoLargeImage() {
			return mPhotoLargeImage;
		}

		@Override
		public String getPhotoMediumImage() {
			return mPhotoMediumImage;
		}

		@Override
		public String getPhotoSmallImage() {
			return mPhotoSmallImage;
		}

		@Override
		public long getPhotoTime() {
			return mPhotoTime;
		}

		@Override
		public SocialInfo getPhotoSocialInfo() {
			return mSocialInfo;
		}
	}
	
	/**
	 * One album feed whose items are fetched lazily and kept in mFeedItems; album name,
	 * description, cover URL and total count change only when a response is parsed with
	 * saveFeedToCache set.
	 */
	public static class PhotosFeedDataImpl extends PageFeedDataImpl<Void, IPhotosFeedItemData> implements IPhotosFeedData {

		private static final String KEY_RESULT_DATA = "data";
		/**
		 * Page size for every request except the one-item image probe; e.g. after two full pages
		 * mFeedItems holds 50, so the next request sends skip 50, take 25.
		 */
		private static final int INITIAL_TAKE_KEY = 25;

		private static final String USER_NAME_KEY = "userName";
		private static final String TYPE_KEY = "type";
		private static final String PARAMS_KEY = "params";
		private static final String DESCRIPTION_KEY = "description";
		private static final String COVER_PHOTO_URL_KEY = "coverPhotoUrl";
		private static final String ALBUM_NAME_KEY = "albumName";
		private static final String PHOTOS_KEY = "photos";
		private static final String TOTAL_PHOTOS_KEY = "totalPhotos";
		private static final String OPEN_SEARCH_KEY = "opeanSearch";
		private static final String TOTAL_RESULTS_KEY = "TotalResults";
		private static final String PARAM_TAKE_KEY = "take";
		private static final String PARAM_SKIP_KEY = "skip";
		private static final String PARAM_EXTRA_INFO_KEY = "extraInfo";
		
		private static final String PHOTOS_SERVICE_NAME = "CMS_PHOTOS_GET";

		private String mType;
		/**
		 * Sent as userName when the feed JSON lacks that key.
		 */
		private String mUserName = "undefined";
		private JSONObject mParams;
		private String mCoverPhotoUrl = "";
		private String mDescription = "";
		private String mAlbumName = "";
		private int mTotalNumOfPhotos = 0;
		
		/**
		 * On a cached hit getFeedInitialItems hands this list itself to the callback, so later
		 * appends are visible through that reference.
		 */
		private List<IPhotosFeedItemData> mFeedItems = new ArrayList<IPhotosFeedItemData>();
		
		public PhotosFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			
			if (feedJson != null) {
				mType = getStringValueNotNull(feedJson, TYPE_KEY, "");
				mUserName = getStringValueNotNull(feedJson, USER_NAME_KEY, mUserName);
				mParams = feedJson.optJSONObject(PARAMS_KEY);
			}
			
			// Ensures mParams is non-null, since getFeedItemsInner serializes it into the
			// extraInfo param on every request.
			if (mParams == null) {
				mParams = new JSONObject();
			}
		}
		
		@Override
		protected IChannel createChannel() {
			// The channel title comes from the base class's mTitle; the image is the medium image
			// of the first photo.
			return new IChannel() {
				
				@Override
				public String getTitle() {
					return PhotosFeedDataImpl.this.mTitle;
				}
				
				@Override
				public void getImage(final IChannelImageCallback callback) {
					// Uses the first loaded item when one exists, so no request is made.
					if(mFeedItems.size() > 0) {
						IPhotosFeedItemData item = mFeedItems.get(0);
						callback.success(item.getPhotoMediumImage());
					} else {
						// Probe request with take 1, skip 0, forced network, no override URL and
						// saveFeedToCache false, so album fields, the paging URL and mFeedItems
						// are left untouched; success fires only when the probe returns at least
						// one item.
						getFeedItemsInner(new IPageFeedCallback<Void, IPhotosFeedItemData>() {
							
							@Override
							public void getFeedItemsResult(Void pageFeedHeaderData, List<IPhotosFeedItemData> feedItemsList,
									boolean hasMore) {
								if(feedItemsList != null && !feedItemsList.isEmpty()) {
									IPhotosFeedItemData item = feedItemsList.get(0);
									callback.success(item.getPhotoMediumImage());
								}
							}
						}, 1, 0, true, false, false);
					}
				}
					
			};
		}
		
		@Override
		public int getFeedItemsCount() {
			return mFeedItems == null ? 0 : mFeedItems.size();
		}

		@Override
		public IPhotosFeedItemData getFeedItem(int itemIndex) {
			// Index is not range-checked here; ArrayList.get throws IndexOutOfBoundsException
			// outside 0..getFeedItemsCount()-1.
			return mFeedItems == null ? null : mFeedItems.get(itemIndex);
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, IPhotosFeedItemData> callback) {
			// Cached hit: answers synchronously with the stored list, and hasMore reflects whether
			// a next-page URL is currently held.
			if (mFeedItems != null && mFeedItems.size() > 0) {
				callback.getFeedItemsResult(null, mFeedItems, (getNextUrl() != null));
			} else {
				// Cache miss: fetches the first page without forcing the network; a null list,
				// from a failure or a missing "photos" array, leaves mFeedItems empty but is still
				// forwarded.
				getFeedItemsInner(new IPageFeedCallback<Void, IPhotosPageData.IPhotosFeedItemData>() {

					@Override
					public void getFeedItemsResult(Void pageFeedHeaderData, List<IPhotosFeedItemData> feedItemsList,
							boolean hasMore) {
						if (feedItemsList != null) {
							// Replaces rather than appends, because this is the first page.
							mFeedItems.clear();
							mFeedItems.addAll(feedItemsList);
						}

						callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
					}
				}, 0, false, false);
			}
		}

		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, IPhotosFeedItemData> callback) {
			// Always forces the network with skip 0; on failure the callback gets a null list and
			// the previously loaded items are kept.
			getFeedItemsInner(new IPageFeedCallback<Void, IPhotosPageData.IPhotosFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IPhotosFeedItemData> feedItemsList,
						boolean hasMore) {
					if (feedItemsList != null) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}

					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, 0, true, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, IPhotosFeedItemData> callback) {
			// Skip equals the number of items already held, and useOverrideUrl passes the stored
			// next-page URL to the service; results are appended, so the list grows page by page.
			getFeedItemsInner(new IPageFeedCallback<Void, IPhotosPageData.IPhotosFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IPhotosFeedItemData> feedItemsList,
						boolean hasMore) {
					if (feedItemsList != null) {
						mFeedItems.addAll(feedItemsList);
					}

					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, mFeedItems.size(), true, true);
		}
		
		/**
		 * Overload that takes INITIAL_TAKE_KEY items and saves the response's album fields and
		 * paging URL.
		 */
		private void getFeedItemsInner(IPageFeedCallback<Void, IPhotosFeedItemData> callback, int skip,
				boolean forceNetwork, boolean useOverrideUrl) {
			getFeedItemsInner(callback, INITIAL_TAKE_KEY, skip, forceNetwork, useOverrideUrl, true);
		}
		

		/**
		 * On service failure, a result without "data", or an exception from executeService, the
		 * callback gets a null list with hasMore false; otherwise it gets the parsed list.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<Void, IPhotosFeedItemData> callback, int take,
				int skip, boolean forceNetwork, boolean useOverrideUrl, final boolean saveFeedToCache) {
			// build params
			JSONObject params = new JSONObject();
			try {
				params.put(PARAM_TAKE_KEY, take);
				params.put(PARAM_SKIP_KEY, skip);
				params.put(TYPE_KEY, mType);
				params.put(USER_NAME_KEY, mUserName);
				// The feed's own params object is sent as a JSON string, not as a nested object.
				params.put(PARAM_EXTRA_INFO_KEY, mParams.toString());
			} catch (JSONException e) {}

			try {
				Injector.getInstance().inject(IServices.class).executeService(PHOTOS_SERVICE_NAME, params, new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						JSONObject resultData = result.optJSONObject(KEY_RESULT_DATA);
						if (resultData == null) {
							callback.getFeedItemsResult(null, null, false);
							return;
						}
						List<IPhotosFeedItemData> feedItemsList = parseFeedsResult(resultData, saveFeedToCache);
						// hasMore is read after parseFeedsResult, so when saveFeedToCache is set
						// it reflects the paging URL just parsed from this response.
						callback.getFeedItemsResult(null, feedItemsList, (getNextUrl() != null));
					}

					@Override
					public void fail(String errorMsg) {
						callback.getFeedItemsResult(null, null, false);
					}
				}, null, (forceNetwork ? 2 : 1),
						(useOverrideUrl ? getNextUrl() : null));
			} catch (Exception e) {
				callback.getFeedItemsResult(null, null, false);
			}
		}
		
		
		/**
		 * Returns null when the result has no "photos" array, and every caller then leaves
		 * mFeedItems unchanged; an empty array yields an empty list, which clears the items on
		 * initial and refresh loads.
		 */
		private List<IPhotosFeedItemData> parseFeedsResult(JSONObject resultJson, boolean saveFeedToCache) {
			List<IPhotosFeedItemData> feedItemsList = null;
			
			if (saveFeedToCache) {
				// get all feed cover attributes
				mCoverPhotoUrl = getStringValueNotNull(resultJson, COVER_PHOTO_URL_KEY, mCoverPhotoUrl);
				// Each album field passes its current value as the fallback for a missing key.
				mDescription = getStringValueNotNull(resultJson, DESCRIPTION_KEY, mDescription);
				mAlbumName = getStringValueNotNull(resultJson, ALBUM_NAME_KEY, mAlbumName);

				// get total number of photos	
				JSONObject openSearch = resultJson.optJSONObject(OPEN_SEARCH_KEY);
				
				if(openSearch != null) {
					// Prefers opeanSearch.TotalResults, then totalPhotos, then 0; e.g.
					// {"opeanSearch":{"TotalResults":120},"totalPhotos":100} gives 120, and
					// without opeanSearch the same result gives 100.
					mTotalNumOfPhotos = openSearch.optInt(TOTAL_RESULTS_KEY, resultJson.optInt(TOTAL_PHOTOS_KEY));
				} else {
					mTotalNumOfPhotos = resultJson.optInt(TOTAL_PHOTOS_KEY);
				}
				
				resultJson.optInt(TOTAL_PHOTOS_KEY, mTotalNumOfPhotos);
			}
			
			// Paging URL is parsed for every saved response so next-page requests continue from
			// the latest one; one-item image probes leave it untouched.
			if (saveFeedToCache) {
				parsePagingUrl(resultJson);
			}

			// get all feed items
			JSONArray itemsJsonArray = resultJson.optJSONArray(PHOTOS_KEY);
			if (itemsJsonArray != null) {
				int itemsArrLen = itemsJsonArray.length();
				feedItemsList = new ArrayList<IPhotosFeedItemData>();
				for (int i = 0; i < itemsArrLen; i++) {
					// Items are built in array order; a non-object entry is skipped.
					JSONObject itemJson = itemsJsonArray.optJSONObject(i);
					if (itemJson == null) {
						continue;
					}
					IPhotosFeedItemData newItemData = new PhotosFeedItemDataImpl(itemJson);
					feedItemsList.add(newItemData);
				}
			}

			return feedItemsList;
		}
		
		@Override
		public String getAlbumName() {
			// Empty until a response parsed with saveFeedToCache supplies albumName.
			return mAlbumName;
		}
		
		@Override
		public int getTotalPhotosNum() {
			// 0 until a saved response has been parsed.
			return mTotalNumOfPhotos;
		}
	
		@Override
		public String getAlbumDescription() {
			return mDescription;
		}
	}

}
