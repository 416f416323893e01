/*
 * Builds a blog page model from page JSON by reading the layout from "meta" and turning each
 * element of the feeds array into a feed object. Each feed loads its items through the
 * CMS_FEEDS_GET service and keeps them in one list that all its loaders and getters share. Initial
 * loading reuses that list when it is non-empty, refreshing replaces it, and next-page loading
 * appends to it. Every response goes through parseFeedsResult, which records the paging URL before
 * building items. Any failure reports a null item list and no more pages.
 */
package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogPageDataImpl extends PageDataImpl<IBlogPageData.IBlogFeedData> implements IBlogPageData {

	private static final String FEED_URL_KEY = "url";
	private static final String FEED_PARAMS_KEY = "params";

	/**
	 * Comes from "pageLayout" in the meta object and stays 0 when meta or the key is absent.
	 */
	private int mLayout;
	
	/**
	 * Holds one feed per element of the feeds array, in array order, and is assigned only when the
	 * page JSON has a meta object.
	 */
	private List<IBlogFeedData> mFeedsList;

	public BlogPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);

		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		mLayout = 0;
		if (metaJson != null){
			mLayout = metaJson.optInt("pageLayout", 0);
			JSONArray feedsJsonArr = getFeedsArray(metaJson);

			int feedsArrLen = feedsJsonArr.length();
			mFeedsList = new LinkedList<IBlogFeedData>();
			// add(i, …) appends here because the list grows by one per pass. A non-object element
			// yields a null feedJson, and that feed then keeps its url and params unset.
			for(int i = 0; i < feedsArrLen; i++ ){
				JSONObject feedJson = feedsJsonArr.optJSONObject(i);
				BlogFeedDataImpl newBlogFeed = new BlogFeedDataImpl(feedJson);
				mFeedsList.add(i, newBlogFeed);
			}
		}
	}

	public int getLayout(){
		return mLayout;
	}

	@Override
	public List<IBlogFeedData> getFeeds() {
		return mFeedsList;
	}

	/**
	 * Has no setters; parseItem fills the private fields directly, which works because both
	 * classes are nested in the same top-level class.
	 */
	private static class BlogFeedItemDataImpl implements IBlogPageData.IBlogFeedItemData {

		private String mTitle;
		private String mDescription;
		private String mManipulatedHtml;
		private String mImageUrl;
		private String mLink;
		private long mDateTime;
		private SocialInfo mShareInfo;
		/**
		 * Stays null when the item JSON has no geo object.
		 */
		private BlogFeedItemGeoDataImpl mGeo;

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getManipulatedHtml() {
			return mManipulatedHtml;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public long getDateTime() {
			return mDateTime;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}

		@Override
		public IGeoLocation getGeo() {
			return mGeo;
		}

		/**
		 * Either coordinate defaults to 0 when its key is missing from the geo object.
		 */
		private static class BlogFeedItemGeoDataImpl implements IGeoLocation {

			private double mLongitude;
			private double mLatitude;

			@Override
			public double getLatitude() {
				return mLatitude;
			}

			@Override
			public double getLongitude() {
				return mLongitude;
			}

		}
	}

	private static class BlogFeedDataImpl extends PageFeedDataImpl<Void, IBlogFeedItemData> implements IBlogFeedData {

		private static final String KEY_ITEMS_ARR = "items";

		private static final String KEY_CONTENT_IMG_URL = "contentImageUrl";
		private static final String KEY_CONTENT_WITH_HTML = "contentWithHtml";
		private static final String KEY_DESCRIPTION_WITH_HTML = "descriptionWithHtml";
		private static final String KEY_DESCRIPTION = "description";
		private static final String KEY_IMG_URL = "imageUrl";
		private static final String KEY_LINK = "link";
		private static final String KEY_DATE_TIME = "datetime";
		private static final String KEY_GEO = "geo";
		private static final String KEY_GEO_LONG = "long";
		private static final String KEY_GEO_LAT = "lat";
		private static final String KEY_SHARE_INFO = "shareInfo";
		private static final String KEY_SHARE_INFO_TITLE = "title";
		private static final String KEY_SHARE_INFO_SHORT_DESC = "shortDesc";
		private static final String KEY_SHARE_INFO_URL = "url";
		
		private static final String KEY_SOCIAL_INFO = "socialInfo";
		
		private static final String KEY_RESULT_DATA = "data";

		private static final String PARAM_TAKE = "take";
		private static final String PARAM_SKIP = "skip";
		private static final String PARAM_FEED_URL = "feedUrl";
		private static final String PARAM_EXTRA_INFO = "extraInfo";

		private static final String BLOG_SERVICE_NAME = "CMS_FEEDS_GET";

		private static final int INITIAL_TAKE = 25;

		/**
		 * Initialized here and never reassigned, so the load callbacks can add to it without a
		 * null check. getItems, getFeedItem and getFeedItemsCount all read this same list.
		 */
		private List<IBlogFeedItemData> mBlogFeedItemsList = new ArrayList<IBlogFeedItemData>();
		private String mUrl;
		private JSONObject mParams;

		public BlogFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			if (feedJson != null) {
				mUrl = getStringValueNotNull(feedJson, FEED_URL_KEY, "");
				mParams = feedJson.optJSONObject(FEED_PARAMS_KEY);
			}
		}

		@Override
		protected IChannel createChannel() {
			// The title is the mTitle field that the feed inherits, and no image is ever supplied:
			// the callback always receives null.
			return new IChannel() {

				@Override
				public String getTitle() {
					return mTitle;
				}

				@Override
				public void getImage(IChannelImageCallback callback) {
					callback.success(null);
				}
			};
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
			// On a cache hit the callback runs synchronously with the cached list, and hasMore is
			// true when a next URL is already known.
			if (mBlogFeedItemsList != null && (mBlogFeedItemsList.size()) > 0) {
				callback.getFeedItemsResult(null, mBlogFeedItemsList, getNextUrl() != null);
			} else {
				// Neither forces the network nor uses the next URL. The fetched items are added to
				// the cache before the caller is notified.
				getFeedItemsInner(new IPageFeedCallback<Void, IBlogFeedItemData>() {

					@Override
					public void getFeedItemsResult(Void pageFeedHeaderData, List<IBlogFeedItemData> feedItemsList,
							boolean hasMore) {

						if (feedItemsList != null) {
							mBlogFeedItemsList.addAll(feedItemsList);
						}
						callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
					}
				}, false, false);
			}
		}

		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
			getFeedItemsInner(new IPageFeedCallback<Void, IBlogFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IBlogFeedItemData> feedItemsList,
						boolean hasMore) {

					// The cache is replaced only when a list came back, so a failed refresh keeps
					// the items already shown.
					if (feedItemsList != null) {
						mBlogFeedItemsList.clear();
						mBlogFeedItemsList.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
			// Passing true for useOverrideUrl makes the request carry getNextUrl(). The new page
			// is appended after the cached items.
			getFeedItemsInner(new IPageFeedCallback<Void, IBlogFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IBlogFeedItemData> feedItemsList,
						boolean hasMore) {

					if (feedItemsList != null) {
						mBlogFeedItemsList.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, false, true);
		}

		private void getFeedItemsInner(final IPageFeedCallback<Void, IBlogFeedItemData> callback, boolean forceNetwork,
				boolean useOverrideUrl) {

			// Take is always 25 and skip always 0; later pages are reached through the next URL
			// passed to the service, not through skip.
			JSONObject params = new JSONObject();
			try {
				params.put(PARAM_TAKE, INITIAL_TAKE);
				params.put(PARAM_SKIP, 0);
				params.put(PARAM_FEED_URL, mUrl);
				// mParams is null when the feed JSON had no "params" object, and empty extra info is
				// then sent.
				params.put(PARAM_EXTRA_INFO, mParams != null ? mParams.toString() : "{}");
			} catch (JSONException e) {
			}

			try {
				Injector.getInstance().inject(IServices.class)
						.executeService(BLOG_SERVICE_NAME, params, new CallBack<JSONObject>() {

							@Override
							public void success(JSONObject result) {
								// A response without a "data" object is reported like a failure:
								// null items and no more pages.
								JSONObject resultData = result.optJSONObject(KEY_RESULT_DATA);
								if (resultData == null) {
									callback.getFeedItemsResult(null, null, false);
									return;
								}
								List<IBlogFeedItemData> feedItemsList = parseFeedsResult(resultData);
								// hasMore is read after parseFeedsResult, which calls
								// parsePagingUrl first, so it reflects the paging URL of this
								// response.
								callback.getFeedItemsResult(null, feedItemsList, getNextUrl() != null);
							}

							@Override
							public void fail(String errorMsg) {
								callback.getFeedItemsResult(null, null, false);
							}
						}, null, forceNetwork ? 2 : 1, useOverrideUrl ? getNextUrl()
								: null);
			} catch (Exception e) {
				// An exception thrown while getting the service or starting the call reaches the
				// caller as an ordinary failure.
				callback.getFeedItemsResult(null, null, false);
			}
		}

		@Override
		public int getFeedItemsCount() {
			return mBlogFeedItemsList == null ? 0 : mBlogFeedItemsList.size();
		}

		@Override
		public IBlogFeedItemData getFeedItem(int itemIndex) {
			// Throws IndexOutOfBoundsException when itemIndex is outside 0 to getFeedItemsCount()
			// - 1.
			return mBlogFeedItemsList.get(itemIndex);
		}
		
		private List<IBlogFeedItemData> parseFeedsResult(JSONObject resultJson) {

			// Stays null when the result has no "items" array, so the loaders leave the cache
			// untouched. An empty array yields an empty list instead.
			List<IBlogFeedItemData> feedItemsList = null;

			parsePagingUrl(resultJson);

			JSONArray itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR);
			if (itemsJsonArr != null) {
				int itemsArrLen = itemsJsonArr.length();
				feedItemsList = new LinkedList<IBlogFeedItemData>();
				for (int i = 0; i < itemsArrLen; i++) {
					// The response-level "title" is passed to every item, where it fills the share
					// email subject.
					IBlogFeedItemData newItemData = parseItem(itemsJsonArr.optJSONObject(i), resultJson.optString(
							"title", ""));
					feedItemsList.add(newItemData);
				}
			}

			return feedItemsList;
		}

		private IBlogFeedItemData parseItem(JSONObject itemJson, String feedTitle) {

			BlogFeedItemDataImpl parsedItem = new BlogFeedItemDataImpl();

			// A null element still yields an item, with null strings, no geo, no share info and a
			// date of 0.
			if (itemJson != null) {
				parsedItem.mTitle = itemJson.optString("title", "");
				parsedItem.mImageUrl = getStringValueNotNull(itemJson, KEY_IMG_URL, "");
				parsedItem.mDescription = itemJson.optString(KEY_DESCRIPTION, "");
				parsedItem.mLink = itemJson.optString(KEY_LINK, "");
				parsedItem.mDateTime = itemJson.optLong(KEY_DATE_TIME, 0);

				JSONObject geoJson = itemJson.optJSONObject(KEY_GEO);
				if (geoJson != null) {
					parsedItem.mGeo = new BlogFeedItemDataImpl.BlogFeedItemGeoDataImpl();
					parsedItem.mGeo.mLongitude = geoJson.optDouble(KEY_GEO_LONG, 0);
					parsedItem.mGeo.mLatitude = geoJson.optDouble(KEY_GEO_LAT, 0);
				}

				JSONObject shareInfoJson = itemJson.optJSONObject(KEY_SHARE_INFO);
				// "shareInfo" takes precedence, and "socialInfo" is read only when "shareInfo" is
				// missing or not an object.
				if (shareInfoJson == null) {
					shareInfoJson = itemJson.optJSONObject(KEY_SOCIAL_INFO);
				}
				if (shareInfoJson != null) {
					SocialInfo shareInfo = new SocialInfo();
					HashMap<String, String> emailSubjectParam = new HashMap<String, String>();
					emailSubjectParam.put("title", feedTitle);
					shareInfo.setEmailSubject(LocalizationManager.getInstance().getTranslatedString(
							"SRssShareEmailSubject", getCustomTranslation(), emailSubjectParam));
					shareInfo.setShortDesc(shareInfoJson.optString(KEY_SHARE_INFO_SHORT_DESC, ""));
					// The body depends on the short description set just above. For example, title
					// "A" and shortDesc "B" give "A\n\nB".
					shareInfo.setEmailBody(shareInfoJson.optString(KEY_SHARE_INFO_TITLE, "") + "\n\n" + shareInfo.getShortDesc());
					shareInfo.setTitle(shareInfoJson.optString(KEY_SHARE_INFO_TITLE, ""));
					shareInfo.setUrl(shareInfoJson.optString(KEY_SHARE_INFO_URL, ""));
					parsedItem.mShareInfo = shareInfo;
				}

				// The HTML falls back from contentWithHtml to descriptionWithHtml and then to an
				// empty string.
				String manipulatedHtml = getStringValueNotNull(itemJson, KEY_CONTENT_WITH_HTML, null);
				if (Utils.Strings.isBlankString(manipulatedHtml)) {
					manipulatedHtml = getStringValueNotNull(itemJson, KEY_DESCRIPTION_WITH_HTML, "");
				}
				String contentImgUrl = getStringValueNotNull(itemJson, KEY_CONTENT_IMG_URL, null);
				// A non-blank content image is prepended as a full-width img tag. For example, src
				// "x.png" and HTML "<p>t</p>" give the img tag, then "<br/><br/>", then
				// "<p>t</p>".
				if (!Utils.Strings.isBlankString(contentImgUrl)) {
					manipulatedHtml = "<img border=\"0\" width=\"100%\" src=\"" + contentImgUrl
							+ "\" alt=\"\" /><br/><br/>" + manipulatedHtml;
				}

				parsedItem.mManipulatedHtml = manipulatedHtml;
			}

			return parsedItem;
		}

		@Override
		public List<IBlogFeedItemData> getItems() {
			// Returns the live cache list, the same object that the load methods mutate.
			return mBlogFeedItemsList;
		}
	}
}
