/*
 * Turns a page's JSON into a layout number and a list of feeds, then loads posts and comments on
 * demand through the injected IServices object. The page constructor builds one
 * FacebookFeedDataImpl per entry of the feeds array. Each feed requests its posts 25 at a time for
 * its account name, parses them into FacebookFeedItemDataImpl posts and keeps them in mFeedItems.
 * Each post requests its comments 10 at a time in the same way and can also ask for its like
 * count. At both levels, initial load answers from the held list when it is non-empty, refresh
 * replaces the list, and next items appends to it; a failed fetch reaches the caller as a null
 * list with hasMore false.
 */
package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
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

public class FacebookPageDataImpl extends PageDataImpl<IFacebookPageData.IFacebookFeedData> implements IFacebookPageData {
	
	/**
	 * Layout used when "meta" is absent or has no "pageLayout" entry.
	 */
	private static final int DEFAULT_LAYOUT = 0;
	/**
	 * Stays null when the page JSON has no "meta" object, so getFeeds then returns null rather
	 * than an empty list.
	 */
	private List<IFacebookFeedData> mFeedsList;
	private int mLayout;
	
	public FacebookPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		mLayout = DEFAULT_LAYOUT;
		
		if (metaJson != null) {
			mLayout = metaJson.optInt("pageLayout", DEFAULT_LAYOUT);
			
			JSONArray channelsJsonArr = getFeedsArray(metaJson);
			int channelsArrLen = channelsJsonArr.length();
			mFeedsList = new LinkedList<IFacebookPageData.IFacebookFeedData>();
			
			for (int i = 0; i < channelsArrLen; i++) {
				// optJSONObject gives null for a non-object entry, and that null is passed on; the
				// feed constructor then skips its own reads, leaving the account name "" and the
				// post source null.
				JSONObject channelJson = channelsJsonArr.optJSONObject(i);
				FacebookFeedDataImpl newFacebookFeed = new FacebookFeedDataImpl(channelJson);
				// Index i always equals the current size here, so add(i, ...) appends in array
				// order.
				mFeedsList.add(i, newFacebookFeed);
			}
		}
	}
	
	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IFacebookFeedData> getFeeds() {
		return mFeedsList;
	}
	
	public static class FacebookFeedDataImpl extends PageFeedDataImpl<Void, IFacebookFeedItemData> implements IFacebookFeedData {

		/**
		 * Posts per request; next items skip the count already held, e.g. 50 held gives skip 50,
		 * take 25.
		 */
		private static final int INITIAL_TAKE = 25;
		//DeviceUI keys
		private static final String PARAM_TAKE = "take";
		private static final String PARAM_SKIP = "skip";
		private static final String PARAM_USER_NAME = "pageName";
		private static final String PARAM_EXTRA_INFO = "extraInfo";
		//JSON Field names
		private static final String KEY_ITEMS_ARR = "data";
		/**
		 * The reply's "data" object holds the posts under a nested "data" array, so this key is
		 * read at two levels.
		 */
		private static final String KEY_RESULT_DATA = "data";
		private static final String KEY_FEED_NAME = "name";
		private static final String KEY_FEED_PICTURE = "picture";
		//Post
		private static final String FEED_POST_SOURCE_KEY = "postsSource"; 
		private static final String FEED_USERNAME_KEY = "user";
		//Params/Config
		private static final String FACEBOOK_SERVICE_NAME_DATA = "CMS_FACEBOOK_DATA_GET";
		
		/**
		 * Null until the first parsed reply, then replaced by setPageHeader on each one.
		 */
		private IFacebookHeader mFacebookHeaderEntry ;
		/**
		 * Created empty and never reassigned, so getItems hands out the same list object across
		 * refreshes while the callbacks clear and refill it.
		 */
		private List<IFacebookFeedItemData> mFeedItems;
		/**
		 * The feed's own account: the account name comes from the feed JSON, while display name
		 * and picture are filled from each reply; it is also the fallback author for posts.
		 */
		private FacebookUserImpl mUser;
		private String mPostSource;

		public FacebookFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			// Created before the null check, so getUser and the requests have a user even when
			// feedJson is null.
			mUser = new FacebookUserImpl();
			mFeedItems = new ArrayList<IFacebookFeedItemData>();
			if (feedJson != null) {
				// This "user" value is sent as the pageName parameter of every post request.
				mUser.setAccountName(feedJson.optString(FEED_USERNAME_KEY, ""));
				mPostSource = FacebookPageDataImpl.getStringValueNotNull(feedJson, FEED_POST_SOURCE_KEY, "");
			}
		}
		
		@Override
		public IUser getUser() {
			return mUser;
		}
		
		@Override
		protected IChannel createChannel() {
			return new IChannel() {
				
				@Override
				public String getTitle() {
					return mTitle;
				}
				
				@Override
				public void getImage(final IChannelImageCallback callback) {
					// A blank picture URL, such as the "" written when a reply has no "picture",
					// is reported as null.
					if (Utils.Strings.isBlankString(mUser.getImageUrl())) {
						callback.success(null);
					} else {
						callback.success(mUser.getImageUrl());
					}
				}
			};
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, IFacebookFeedItemData> callback) {
			// Answers from memory with no request when posts are held; hasMore then comes from the
			// paging state kept by the last parse.
			if (mFeedItems != null && mFeedItems.size() > 0) {
				callback.getFeedItemsResult(null, mFeedItems, getNextUrl() != null);
			} else {
				// Nothing held yet: fetch from skip 0, without forcing the network and without the
				// paging URL.
				getFeedItemsInner(new IPageFeedCallback<Void, IFacebookFeedItemData>() {

					@Override
					public void getFeedItemsResult(Void pageFeedHeaderData,
							List<IFacebookFeedItemData> feedItemsList,
							boolean hasMore) {
						// A null list leaves the held posts untouched, but the caller still
						// receives the null.
						if (feedItemsList != null) {
							mFeedItems.clear();
							mFeedItems.addAll(feedItemsList);
						}
						callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
					}
				}, 0, false, false);
			}
		}

		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, IFacebookFeedItemData> callback) {
			// Always requests, with skip 0 and forceNetwork true; on success the held posts are
			// replaced by the new first page.
			getFeedItemsInner(new IPageFeedCallback<Void, IFacebookFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<IFacebookFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {//reset list in "refresh" data method.
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, 0, true, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, IFacebookFeedItemData> callback) {
			// The skip is mFeedItems.size() taken when the call is made, and getNextUrl() is
			// passed as the override URL.
			getFeedItemsInner(new IPageFeedCallback<Void, IFacebookFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<IFacebookFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {//no need to reset list in an "next items" data method.
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, mFeedItems.size(), true, true);
		}
		
		/**
		 * Builds the request parameters and runs the service; a parsed reply, a reply without
		 * "data", a service failure and an exception from the call are each turned into a call to
		 * the given callback.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<Void, IFacebookFeedItemData> callback, int skip, boolean forceNetwork, boolean useOverrideUrl) {
			JSONObject params = new JSONObject();
			JSONObject extraInfo = new JSONObject();
			try {
				params.put(PARAM_TAKE, INITIAL_TAKE);
				params.put(PARAM_SKIP, skip);
				params.put(PARAM_USER_NAME, mUser.getAccountName());
				// putOpt leaves the entry out when mPostSource is null, so extraInfo can be an
				// empty object.
				extraInfo.putOpt("type", mPostSource);
				// extraInfo is sent as a JSON string, not as a nested object.
				params.put(PARAM_EXTRA_INFO, extraInfo.toString());
			} catch (JSONException e) {/*Impossible*/}
			try {
				Injector.getInstance().inject(IServices.class).executeService(
						FACEBOOK_SERVICE_NAME_DATA, 
						params, 
						new CallBack<JSONObject>(){

							@Override
							public void success(JSONObject result) {
								// Parsing also updates paging, header and user as a side effect,
								// so it runs before the callback reads getNextUrl(). A result
								// without "data" is reported as a null result.
								JSONObject resultData = result.optJSONObject(KEY_RESULT_DATA);
								if (resultData == null) {
									callback.getFeedItemsResult(null, null, false);
									return;
								}
								List<IFacebookFeedItemData> feedItemsList = parseFeedsResult(resultData);
								callback.getFeedItemsResult(null, feedItemsList, getNextUrl() != null);
							}

							@Override
							public void fail(String errorMsg) {
								callback.getFeedItemsResult(null, null, false);
							}
				}, null, (forceNetwork ? 2 : 1), useOverrideUrl ? getNextUrl() : null);
			} catch (Exception e) {
				// An exception while locating or calling the service is reported like a failed
				// fetch.
				callback.getFeedItemsResult(null, null, false);
			}
		}

		/**
		 * Returns null when the reply has no "data" array and an empty list when that array is
		 * empty, after writing the feed-level state.
		 */
		private List<IFacebookFeedItemData> parseFeedsResult(JSONObject resultJson) {
			List<IFacebookFeedItemData> feedItemsList = null;
			parsePagingUrl(resultJson);
			setPageHeader(resultJson);
			// Missing "name" or "picture" keys write empty strings into the shared user.
			mUser.setUserName(resultJson.optString(KEY_FEED_NAME, ""));
			mUser.setImageUrl(resultJson.optString(KEY_FEED_PICTURE, ""));
			JSONArray itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR);
			if (itemsJsonArr != null) {
				int itemsArrLen = itemsJsonArr.length();
				feedItemsList = new LinkedList<IFacebookFeedItemData>();

				for (int i = 0; i < itemsArrLen; i++) {
					// Each post gets mUser as its fallback author. That user is shared and later
					// fetches change it, so posts that fell back see the new values.
					// A non-object entry is skipped.
					JSONObject itemJson = itemsJsonArr.optJSONObject(i);
					if (itemJson == null) {
						continue;
					}
					IFacebookFeedItemData newItemData = new FacebookFeedItemDataImpl(itemJson, mUser);
					feedItemsList.add(newItemData);
				}
			}
			return feedItemsList;
		}
		
		private void setPageHeader(JSONObject json){
			// A fresh header per reply; a reply without these keys yields empty strings and 0
			// likes.
			FacebookHeaderEntry facebookHeader = new FacebookHeaderEntry();
			facebookHeader.category = FacebookPageDataImpl.getStringValueNotNull(json, "category", "");
			facebookHeader.title = FacebookPageDataImpl.getStringValueNotNull(json, "name", "");
			facebookHeader.likesCount = json.optInt("likes", 0);
			// The default picture path is built from the title, e.g. title "Cafe" gives a path
			// ending "/Cafe/picture?type=large"; with no name the segment is empty.
			facebookHeader.picture = FacebookPageDataImpl.getStringValueNotNull(json, "picture", 
				"http://graph.facebook.com/" + facebookHeader.title + "/picture?type=large");
			mFacebookHeaderEntry = facebookHeader;
		}
		
		@Override
		public int getFeedItemsCount() {
			// mFeedItems is never null after construction, so this is its size.
			return mFeedItems == null ? 0 : mFeedItems.size();
		}

		@Override
		public IFacebookFeedItemData getFeedItem(int itemIndex) {
			// Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
			return mFeedItems.get(itemIndex);
		}

		@Override
		public List<IFacebookFeedItemData> getItems() {
			return mFeedItems;
		}

		@Override
		public IFacebookHeader getHeader() {
			return mFacebookHeaderEntry;
		}
	}

	/**
	 * Has no setters; setPageHeader assigns the private fields directly, which the enclosing class
	 * is allowed to do.
	 */
	public static class FacebookHeaderEntry implements IFacebookHeader
	{
		private String title;
		private String category;
		private String picture;
		private int likesCount; 

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getPicture() {
			return picture;
		}

		@Override
		public String getCategory() {
			return category;
		}

		@Override
		public int getLikesCount() {
			return likesCount;
		}

	}
	/**
	 * A single comment; also the base of the post entry, which reuses its like count and liked
	 * flag.
	 */
	private static class FacebookCommentsItemDataImpl implements IFacebookCommentsItemData{

		private String mFromPicture;
		private String mFromName;
		private int mLikeCount;
		private boolean mWasLike;
		private String mMessage;
		private long mTime;
		private String mObjectId;

		/**
		 * optString without a default gives "" for a missing key and optLong gives 0; like count
		 * and liked flag are not read here and start at 0 and false.
		 */
		public FacebookCommentsItemDataImpl(JSONObject commentData)
		{
			mFromName =commentData.optString("fromName");
			mMessage = commentData.optString("message");
			mFromPicture = commentData.optString("profilePicture");
			mTime = commentData.optLong("time");
			mObjectId = commentData.optString("objectId");
		}

		public void setLikeCount(int likeCount){
			mLikeCount = likeCount;
		}

		/**
		 * Sets the flag without changing the count, for loading the server's state.
		 */
		public void setInitialWasLike(boolean wasLike){
			mWasLike = wasLike;
		}

		/**
		 * The count moves by one on every call, even when the flag already had that value: count 5
		 * with true gives 6, then false gives 5.
		 */
		@Override
		public void setWasLike(boolean wasLike){
			mWasLike = wasLike;

			if(wasLike)
				mLikeCount++;
			else
				mLikeCount--;
		}

		@Override
		public String getCommentMessage() {
			return mMessage;
		}

		@Override
		public String getFromPicture() {
			return mFromPicture;
		}

		@Override
		public String getFromName() {
			return mFromName;
		}

		@Override
		public int getLikeCount() {
			return mLikeCount;
		}
		
		@Override
		public String getObjectId() {
			return mObjectId;
		}

		@Override
		public long getTime() {
			return mTime;
		}

		@Override
		public boolean getWasLike() {
			return mWasLike;
		}

	}
	/**
	 * A post whose own list is its comments, 10 per request; its mTime and mObjectId hide the base
	 * class fields, so getObjectId returns the post "id".
	 */
	private static class FacebookFeedItemDataImpl extends FacebookCommentsItemDataImpl implements IFacebookFeedItemData {

		private static final String CMS_FACEBOOK_SERVICE_NAME_LIKES_GET  = "CMS_FACEBOOK_LIKES_GET";
		private static final String CMS_FACEBOOK_SERVICE_NAME_COMMENTS_GET  = "CMS_FACEBOOK_COMMENTS_GET";

		private static final int INITIAL_TAKE = 10;
		//DeviceUI Params names

		private static final String PARAM_SKIP = "skip";
		private static final String PARAM_USER_NAME = "userName";
		private static final String PARAM_POST_ID = "postId";

		private static final String PARAM_TAKE = "take";
		//Json keys
		private static final String KEY_RESULT_DATA = "data";
		private static final String KEY_PAGING = "paging";
		private static final String KEY_ITEM_SOCIAL_INFO = "socialInfo";
		private static final String KEY_NEXT = "next";
		private static final String KEY_ITEMS_ARR = "data";

		private static final String KEY_ITEM_POST_ID = "id";
		private static final String KEY_ITEM_NAME = "name";
		private static final String KEY_ITEM_DESCRIPTION = "description";
		private static final String KEY_ITEM_FROM = "from";
		private static final String KEY_ITEM_IMAGE = "image";

		private SocialInfo mSocialInfo;
		private long mTime;
		private String mPostId;
		private String mDescription;
		private String mTitle;
		private IUser mUser;
		private List<IFacebookCommentsItemData> mCommentsItems;
		private String mPictureUrl;
		private String mVideoUrl;
		private String mPostMessage;
		private String mName;
		private String mLink;
		private boolean mIsCommentable;
		private boolean mIsLikable;
		private int mCommentsCount;
		/**
		 * Paging URL of the last comments reply; null before any fetch and after a reply without
		 * "paging".
		 */
		private String mNextUrl;
		private String mType;
		private String mObjectId;
		private boolean mCommentsPlusSign;
		private boolean mLikesPlusSign;

		public FacebookFeedItemDataImpl(JSONObject postData, IUser defaultUser) {
			super(postData);
			mCommentsItems = new ArrayList<IFacebookCommentsItemData>();
			mSocialInfo = null;
			// The socialInfo object is converted by Gson into SocialInfo; without it getShareInfo
			// returns null.
			JSONObject shareInfoJson =  postData.optJSONObject(KEY_ITEM_SOCIAL_INFO);
			if(shareInfoJson != null){
				Gson gson = new Gson();
				mSocialInfo = gson.fromJson(shareInfoJson.toString(), SocialInfo.class);
			}
			mPostId = postData.optString(KEY_ITEM_POST_ID, "");
			// The null default makes getDescription return null, not "", for a post with no
			// description.
			mDescription = postData.optString(KEY_ITEM_DESCRIPTION, null);
			mTime = postData.optLong("time", 0);
			mTitle = postData.optString(KEY_ITEM_NAME, "");
			setInitialWasLike(postData.optBoolean("wasLiked", false));
			mPictureUrl = postData.optString(KEY_ITEM_IMAGE, "");
			// optString gives "" when "type" is missing, so such a post takes the last branch
			// below.
			mType = postData.optString("type");
			
			// A video keeps the "image" picture read above and takes "link" as its video URL; a
			// photo uses "largeImage"; other types re-read "image".
			if(mType.equals("video"))
			{
				mVideoUrl = postData.optString("link", "");
			}
			else if(mType.equals("photo"))
			{
				mPictureUrl = postData.optString("largeImage", "");
				mVideoUrl = "";
			}
			else
			{
				mPictureUrl = postData.optString(KEY_ITEM_IMAGE,"");
				mVideoUrl = "";
			}

			mPostMessage = postData.optString("message");
			mName = postData.optString(KEY_ITEM_NAME, "");
			mLink = postData.optString("link", "");
			// Starting comment count; each comments reply later overwrites it with
			// "total_comments_count".
			mCommentsCount = postData.optInt("commentCount", 0);
			mCommentsPlusSign = postData.optBoolean("commentsPlusSign");
			mLikesPlusSign = postData.optBoolean("likesPlusSign");
			setLikeCount(postData.optInt("likesCount",0));
			// Commenting and liking stay allowed unless the JSON sets them to false.
			mIsCommentable = postData.optBoolean("commentable", true);
			mIsLikable = postData.optBoolean("likable", true);
			mObjectId = postData.optString("id","");
			JSONObject fromJson = postData.optJSONObject(KEY_ITEM_FROM);
			// A post without a "from" object gets blank image and name, so it uses defaultUser.
			String userImage = fromJson == null ? "" : fromJson.optString(KEY_ITEM_IMAGE, null);
			String userName = fromJson == null ? "" : fromJson.optString(KEY_ITEM_NAME, null);

			if (userImage == null) {
				// Only reached with a non-null fromJson, since a missing "from" gives "" above.
				userImage = "http://graph.facebook.com/" + fromJson.optString("id") + "/picture?type=large";
			}
			if (Utils.Strings.isBlankString(userImage) && Utils.Strings.isBlankString(userName)) {
				mUser = defaultUser;
			} else {
				// Own author whose account and display name are both the "from" name; the account
				// name is sent as userName when comments are loaded.
				FacebookUserImpl user = new FacebookUserImpl();
				user.setImageUrl(userImage);
				user.setUserName(userName);
				user.setAccountName(userName);
				mUser = user;
			}
		}

		@Override
		public SocialInfo getShareInfo() {
			return mSocialInfo;
		}

		@Override
		public int getFeedItemsCount() {
			return mCommentsItems == null ? 0 : mCommentsItems.size();
		}

		@Override
		public IFacebookCommentsItemData getFeedItem(int itemIndex) {
			return mCommentsItems.get(itemIndex);
		}		

		@Override
		public IUser getUser() {
			return mUser;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getTimeInMilliSeconds() {
			return mTime;
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, IFacebookCommentsItemData> callback) {
			if (mCommentsItems != null && mCommentsItems.size() > 0) {
				// hasMore needs a non-blank mNextUrl, so the "" stored for a paging object without
				// "next" means no more.
				callback.getFeedItemsResult(null, mCommentsItems, !Utils.Strings.isBlankString(mNextUrl));
			} else {
				getFeedItemsInner(new IPageFeedCallback<Void, IFacebookCommentsItemData>() {

					@Override
					public void getFeedItemsResult(Void pageFeedHeaderData,
							List<IFacebookCommentsItemData> feedItemsList,
							boolean hasMore) {
						if (feedItemsList != null) {
							mCommentsItems.clear();
							mCommentsItems.addAll(feedItemsList);
						}
						callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
					}
				}, false, false);
			}
		}

		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, IFacebookCommentsItemData> callback) {
			// Always requests from skip 0 with forceNetwork true, replacing held comments on
			// success.
			getFeedItemsInner(new IPageFeedCallback<Void, IFacebookCommentsItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<IFacebookCommentsItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {//reset list in "refresh" data method.
						mCommentsItems.clear();
						mCommentsItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, IFacebookCommentsItemData> callback) {
			// Passes mNextUrl as the override URL; the skip is computed from the held comments
			// inside getFeedItemsInner.
			getFeedItemsInner(new IPageFeedCallback<Void, IFacebookCommentsItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<IFacebookCommentsItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {//no need to reset list in an "next items" data method.
						mCommentsItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, true);
		}
		/**
		 * Same flow as the feed fetch, but with 10 per request, no extraInfo, and the post id and
		 * author account name as parameters.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<Void, IFacebookCommentsItemData> callback, boolean forceNetwork, boolean useOverrideUrl) {
			JSONObject params = new JSONObject();
			try {
				params.put(PARAM_TAKE, INITIAL_TAKE);
				// The skip equals the comments held now only for next items. Initial load and
				// refresh ask from the start, since they replace the list.
				params.put(PARAM_SKIP, useOverrideUrl ? this.mCommentsItems.size() : 0);
				// mPostId is never null after construction, since optString with a default never
				// returns null, so postId is always sent.
				params.putOpt(PARAM_POST_ID, mPostId);
				params.put(PARAM_USER_NAME, mUser.getAccountName());
			} catch (JSONException e) {/*Impossible*/}
			try {
				Injector.getInstance().inject(IServices.class).executeService(
						CMS_FACEBOOK_SERVICE_NAME_COMMENTS_GET, 
						params, 
						new CallBack<JSONObject>(){

							@Override
							public void success(JSONObject result) {
								JSONObject resultData = result.optJSONObject(KEY_RESULT_DATA);
								if (resultData == null) {
									callback.getFeedItemsResult(null, null, false);
									return;
								}
								List<IFacebookCommentsItemData> feedItemsList = parseFeedsResult(resultData);
								// The parse has run first, so mNextUrl reflects this reply.
								callback.getFeedItemsResult(null, feedItemsList, !Utils.Strings.isBlankString(mNextUrl));
							}

							@Override
							public void fail(String errorMsg) {
								callback.getFeedItemsResult(null, null, false);
							}
				}, null, (forceNetwork ? 2 : 1), useOverrideUrl ? mNextUrl : null );
			} catch (Exception e) {
				callback.getFeedItemsResult(null, null, false);
			}
		}
		private List<IFacebookCommentsItemData> parseFeedsResult(JSONObject resultJson)
		{
			List<IFacebookCommentsItemData> commentsItemsList = null;
			// Reset so that a reply without "paging" ends paging.
			mNextUrl = null;

			JSONObject pagingObj =  resultJson.optJSONObject(KEY_PAGING);

			if(pagingObj != null){
				mNextUrl =  pagingObj.optString(KEY_NEXT, "");
			}
			
			// A missing key gives 0, replacing the count read from the post JSON.
			mCommentsCount = resultJson.optInt("total_comments_count");

			JSONArray itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR);
			if(itemsJsonArr!=null){
				int itemsArrLen = itemsJsonArr.length();
				commentsItemsList   = new LinkedList<IFacebookCommentsItemData>();

				for (int i = 0; i < itemsArrLen; i++) {
					// A non-object entry is skipped.
					JSONObject itemJson = itemsJsonArr.optJSONObject(i);
					if (itemJson == null) {
						continue;
					}
					// Comments come without like counts from JSON; theirs start at 0.
					IFacebookCommentsItemData newCommentItemData = new FacebookCommentsItemDataImpl(itemJson);
					commentsItemsList.add(newCommentItemData);
				}
			}
			return commentsItemsList;
		}

		@Override
		public void serviceGetLikesCount(final LikesCallback callback) {
			JSONObject params = new JSONObject();
			try {
				params.putOpt(PARAM_POST_ID, mPostId);
			} catch (JSONException e) {/*Impossible*/}
			try {
				Injector.getInstance().inject(IServices.class).executeService(
						CMS_FACEBOOK_SERVICE_NAME_LIKES_GET, 
						params, 
						new CallBack<JSONObject>(){

							@Override
							public void success(JSONObject result) {
								JSONObject data = result.optJSONObject("data")	;					
								// A reply without "data" is taken as a failed call: the count is
								// reset to 0 and the caller's callback never runs.
								if (data == null) {
									setLikeCount(0);
									return;
								}
								setLikeCount((data.optInt("total_likes_count")));
								callback.updateLikes(data.optInt("total_likes_count"));
							}

							@Override
							public void fail(String errorMsg) {
								// A failed call does the same as a reply without "data": count 0
								// and no callback.
								setLikeCount(0);
							}
				}, null, 1, null);

			} catch (Exception e) {
				// An exception is only logged; the count is unchanged and the callback is not
				// called.
				Utils.Log.e("FacebookPageDataImpl : serviceGetLikesCount","Error while trying to execute service getLikesCount");
			}
		}

		@Override
		public String getTitle() {
			return this.mTitle;
		}

		@Override
		public IChannel getChannel() {
			// Posts have no channel; callers get null.
			return null;
		}
		@Override
		public String getObjectId() {
			return mObjectId;
		}
		@Override
		public String getPicture() {
			return mPictureUrl;
		}
		@Override
		public String getMessage() {
			return mPostMessage;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public int getCommentsCount() {
			return mCommentsCount;
		}
		
		/**
		 * Local bump after a comment is added; the next comments reply replaces it with the server
		 * total.
		 */
		@Override
		public void updateComment() {
			mCommentsCount += 1;
		}
		
		@Override
		public JSONObject getCustomTranslation()
		{
			return null;
		}

		@Override
		public String getFeedId() {
			return null;
		}

		@Override
		public boolean getCommentsPlusSign() {
			return this.mCommentsPlusSign;
		}

		@Override
		public boolean getLikesPlusSign() {
			return this.mLikesPlusSign;
		}

		@Override
		public boolean getIsCommentable() {
			return this.mIsCommentable;
		}

		@Override
		public boolean getIsLikeable() {
			return this.mIsLikable;
		}

		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}
		@Override
		public void setCommentsPlusSign(Boolean isPlus) {
			this.mCommentsPlusSign = isPlus;
			
		}

		@Override
		public void setLikesPlusSign(Boolean isPlus) {
			this.mLikesPlusSign = isPlus;
			
		}
	}

	/**
	 * Author data with three string fields that start as empty strings, never null.
	 */
	public static class FacebookUserImpl implements IUser {

		private String mUserName;
		private String mUserDisplay;
		private String mUserIcon;

		FacebookUserImpl() {
			mUserName = "";
			mUserDisplay = "";
			mUserIcon = "";
		}

		/**
		 * Sets the display name that getName returns; the account name is separate.
		 */
		public void setUserName(String userName) {
			mUserDisplay = userName;

		}
		@Override
		public String getName() {
			return mUserDisplay;
		}

		/**
		 * The account name that getAccountName returns, which post and comment requests send as
		 * parameters.
		 */
		public void setAccountName(String userAccount) {
			mUserName = userAccount;
		}

		@Override
		public String getAccountName() {
			return mUserName;
		}

		public void setImageUrl(String imageUrl) {
			mUserIcon = imageUrl;
		}

		@Override
		public String getImageUrl() {
			return mUserIcon;
		}
	}
}
