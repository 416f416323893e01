/*
 * Holds a Twitter page's layout and its feeds, parsed from page JSON or copied from other page
 * data. Each feed fetches its tweets through the injected services object, picking a user-timeline
 * or query service by its type. It caches the items it gets back: an initial load or a refresh
 * replaces the cache, and a next-page load appends to it. Parsing a response also updates the
 * feed's shared user object, which items without their own author fall back to, and reads the
 * paging URL that decides whether more items are reported.
 */
package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data whose feeds are Twitter feeds, exposed through getFeeds and getFeed by index.
 */
public class TwitterPageDataImpl extends PageDataImpl<ITwitterPageData.ITwitterFeedData> implements ITwitterPageData
{
	/**
	 * Taken from the source page data in the copy constructor, or from meta.pageLayout in the JSON
	 * constructor, defaulting to 0.
	 */
	private int mLayout;
	/**
	 * Stays null when built by the copy constructor or from JSON without a meta object, until
	 * cloneData assigns a list; getFeed guards for this, getFeeds does not.
	 */
	private List<ITwitterFeedData> mFeedsList;
	
	/**
	 * Mutable author or feed-owner record; both counts read -1 until set, and parseFeedsResult
	 * also writes -1 when the response omits them.
	 */
	public static class TwitterUserImpl implements ITwitterUser
	{
		private String mUserName = "";
		private String mUserDisplay = "";
		private String mUserIcon = "";
		private int mTotalFollowers = -1;
		private int mTotalStatuses =  -1; 
		
		public TwitterUserImpl()
		{
		}

		/**
		 * Writes the display name returned by getName, not the account name returned by
		 * getAccountName.
		 */
		public void setUserName(String userName)
		{
			mUserDisplay = userName;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterUser#getName()
		 */
		@Override
		public String getName()
		{
			return mUserDisplay;
		}

		public void setAccountName(String userAccount)
		{
			// Surrounding whitespace is trimmed; a null account name is stored as null.
			mUserName = userAccount != null ? userAccount.trim() : userAccount;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterUser#getAccountName()
		 */
		@Override
		public String getAccountName()
		{
			return mUserName;
		}

		public void setImageUrl(String imageUrl)
		{
			mUserIcon = imageUrl;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterUser#getImageUrl()
		 */
		@Override
		public String getImageUrl()
		{
			return mUserIcon;
		}
		
		public void setTotalFollower(int totalFollowers)
		{
			mTotalFollowers = totalFollowers;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterUser#getTotalFollowers()
		 */
		@Override
		public int getTotalFollowers()
		{
			return mTotalFollowers;
		}
		
		public void setTotalStatuses(int totalStatuses)
		{
			mTotalStatuses = totalStatuses;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterUser#getTotalStatuses()
		 */
		@Override
		public int getTotalStatuses()
		{
			return mTotalStatuses;
		}
	}
	
	/**
	 * Copies only the layout from the given page data; the feed list is left null for the caller,
	 * as cloneData does, to fill.
	 */
	public TwitterPageDataImpl(IPageData pageData)
	{
		super(pageData);
		mLayout = pageData.getLayout();
	}
	
	/**
	 * Without a meta object the layout stays 0 and no feed list is created.
	 */
	public TwitterPageDataImpl(JSONObject pageDataJson)
	{
		super(pageDataJson);
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		mLayout = 0;
		if (metaJson != null)
		{
			mLayout = metaJson.optInt("pageLayout", 0);
			JSONArray feedsJsonArr = getFeedsArray(metaJson);
			int feedsArrLen = feedsJsonArr.length();
			mFeedsList = new LinkedList<ITwitterFeedData>();
			for (int i=0; i<feedsArrLen; i++)
			{
				// A non-object entry yields null here, which TwitterFeedDataImpl accepts and turns
				// into a type-0 feed with an empty account name and empty params.
				JSONObject feedJson = feedsJsonArr.optJSONObject(i);
				TwitterFeedDataImpl newTwitterFeed = new TwitterFeedDataImpl(feedJson);
				// Adding at index i appends, since the list holds exactly i entries at that point,
				// so feeds keep their JSON order.
				mFeedsList.add(i, newTwitterFeed);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData#getLayout()
	 */
	@Override
	public int getLayout()
	{
		return mLayout;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData#getFeed(int)
	 */
	@Override
	public ITwitterFeedData getFeed(int index)
	{
		// Returns null, rather than throwing, for a negative or too-large index or when no feed
		// list exists.
		return mFeedsList != null && index >=0 && index < mFeedsList.size() ? mFeedsList.get(index) : null;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData#createFeed(int, java.lang.String)
	 */
	@Override
	public ITwitterFeedData createFeed(int type, String userName)
	{
		// Built with null JSON, so it starts with type 0 and empty params before the given type
		// and account name are applied.
		TwitterFeedDataImpl feedImpl = new TwitterFeedDataImpl(null);
		feedImpl.setType(type);
		((TwitterUserImpl)feedImpl.getUser()).setAccountName(userName);
		return feedImpl;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnovio.app.pages.data.PageDataImpl#cloneData(com.zalnovio.app.pages.data.IPageData.IPageFeedData)
	 */
	@Override
	public ITwitterPageData cloneData(ITwitterFeedData feedData)
	{
		// The copy carries this page's data and layout plus a new list holding only the given
		// feed; this page's own list is not changed.
		TwitterPageDataImpl newDataObject = new TwitterPageDataImpl(this);
		newDataObject.mFeedsList = new LinkedList<ITwitterFeedData>();
		newDataObject.mFeedsList.add(feedData);
		return newDataObject; 
	}
	
	/* (non-Javadoc)
	 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData#getFeeds()
	 */
	@Override
	public List<ITwitterFeedData> getFeeds()
	{
		// Returns the live list itself, or null when none exists.
		return mFeedsList;
	}
	
	/**
	 * One tweet, with every field read once from its JSON in the constructor.
	 */
	private static class TweetFeedItemDataImpl implements ITwitterFeedItemData
	{
		private static final String KEY_ITEM_DESCRIPTION = "description";
		private static final String KEY_ITEM_RETWEETED_FROM = "TwitterRetweetDetails";
		private static final String KEY_ITEM_RETWEETER = "retweeter";
		private static final String KEY_ITEM_ICON = "icon";
		private static final String KEY_ITEM_USER = "user";
		private static final String KEY_ITEM_NAME = "name";
		private static final String KEY_ITEM_SCREEN_NAME = "screenName";
		private static final String KEY_ITEM_TIME = "time";
		private static final String KEY_ITEM_SOCIAL_INFO = "socialInfo";
		
		private String mDescription;
		private String mRetweetedFrom;
		private ITwitterUser mUser;
		private long mTime;
		private SocialInfo mSocialInfo;
		
		public TweetFeedItemDataImpl(JSONObject source, ITwitterUser defaultUser)
		{
			String description = source.optString(KEY_ITEM_DESCRIPTION, null);
			mDescription = TwitterUtils.processDescription(description);
			
			// The retweeter's name starts from the TwitterRetweetDetails string, and a retweeter
			// object, when present, replaces it with its name value.
			mRetweetedFrom = source.optString(KEY_ITEM_RETWEETED_FROM, null);
			
			JSONObject retweeter = source.optJSONObject(KEY_ITEM_RETWEETER);
			if (retweeter != null)
			{
				mRetweetedFrom = getStringValueNotNull(retweeter, KEY_ITEM_NAME, null);
			}
			mSocialInfo = null;
			JSONObject shareInfoJson = source.optJSONObject(KEY_ITEM_SOCIAL_INFO);
			if (shareInfoJson != null)
			{
				// A socialInfo object is mapped onto SocialInfo by Gson through its string form;
				// without one the share info stays null.
				Gson gson = new Gson();
				mSocialInfo = gson.fromJson(shareInfoJson.toString(), SocialInfo.class);
			}
			
			// Stays -1 when the item has no time value.
			mTime = source.optLong(KEY_ITEM_TIME, -1);
			
			String userImage = source.optString(KEY_ITEM_ICON, null);
			String displayName = source.optString(KEY_ITEM_USER, null);
			String accountName = source.optString(KEY_ITEM_SCREEN_NAME, null);
			
			// An item with neither a blank-free icon nor a display name uses the feed's shared
			// user object, so later updates to that object show through. For example, an item
			// carrying only screenName gets the default user and its screenName is not used.
			if (Utils.Strings.isBlankString(userImage) && Utils.Strings.isBlankString(displayName)) 
			{
				mUser = defaultUser;
			}
			else
			{
				TwitterUserImpl user = new TwitterUserImpl();
				user.setImageUrl(userImage);
				user.setUserName(displayName);
				user.setAccountName(accountName);
				mUser = user;
			}
		}

		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData#getUser()
		 */
		@Override
		public ITwitterUser getUser()
		{
			return mUser;
		}

		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData#getDescription()
		 */
		@Override
		public String getDescription()
		{
			return mDescription;
		}

		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData#getTimeInMiliSeconds()
		 */
		@Override
		public long getTimeInMiliSeconds()
		{
			return mTime;
		}

		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData#getRetweeterName()
		 */
		@Override
		public String getRetweeterName()
		{
			return mRetweetedFrom;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData#getShareInfo()
		 */
		@Override
		public SocialInfo getShareInfo()
		{
			return mSocialInfo;
		}
	}
	
	/**
	 * One Twitter feed: its type, owner, extra params and cached items, with paging state kept by
	 * the base class through getNextUrl.
	 */
	public static class TwitterFeedDataImpl extends PageFeedDataImpl<Void, ITwitterFeedItemData> implements ITwitterFeedData
	{
		private static final String KEY_FEED_USER = "user";
		private static final String KEY_FEED_ICON = "icon";
		private static final String KEY_FEED_TOTAL_FOLLOWERS = "totalFollowers";
		private static final String KEY_FEED_TOTAL_STATUSES = "totalStatuses";
		private static final String KEY_ITEMS_ARR = "statuses";
		private static final String KEY_ITEMS_ARR2 = "results";
		
		private static final String FEED_TYPE_KEY = "type";
		private static final String FEED_USERNAME_KEY = "userName";
		/**
		 * Page size sent with every request, including refreshes and next-page loads, not only the
		 * first.
		 */
		private static final int INITIAL_TAKE = 25;
		private static final String FEED_PARAMS_KEY = "params";
		
		private static final String PARAM_QUERY = "query";
		private static final String PARAM_TYPE = "type";
		private static final String PARAM_USER_NAME = "userName";
		private static final String PARAM_EXTRA_INFO = "extraInfo";
		private static final String PARAM_TAKE = "take";
		private static final String PARAM_SKIP = "skip";
		
		private static final String KEY_RESULT_DATA = "data";
		
		private static final String TWITTER_SERVICE_NAME_QUERY = "CMS_TWITTER_QUERY_GET"; 
		private static final String TWITTER_SERVICE_NAME_USER_NAME = "CMS_TWITTER_USER_GET";
		
		/**
		 * 0 unless set from JSON or by setType; ITwitterFeedData.TYPE_USER selects the user
		 * service, and any other value the query service.
		 */
		private int mType = 0;
		/**
		 * Item cache, assigned once here and never replaced, only cleared and refilled.
		 */
		private List<ITwitterFeedItemData> mFeedItems = new ArrayList<ITwitterFeedItemData>();
		private TwitterUserImpl mUser = new TwitterUserImpl();
		/**
		 * Never null once the constructor returns; sent as a string under extraInfo on every
		 * request.
		 */
		private JSONObject mParams;
		
		public TwitterFeedDataImpl(JSONObject feedJson)
		{
			super(feedJson);
			if (feedJson != null)
			{
				mType = feedJson.optInt(FEED_TYPE_KEY, 0);
				mUser.setAccountName(feedJson.optString(FEED_USERNAME_KEY, ""));
				mParams = feedJson.optJSONObject(FEED_PARAMS_KEY);
			}
			if (mParams == null)
			{
				mParams = new JSONObject();
			}
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.data.PageFeedDataImpl#createChannel()
		 */
		@Override
		protected IChannel createChannel()
		{
			// The channel's title delegates to this feed's title, and its image is the owner's
			// icon URL, reported as null when blank; the callback runs at once, on the calling
			// thread.
			return new IChannel()
			{
				
				@Override
				public String getTitle()
				{
					return TwitterFeedDataImpl.this.getTitle();
				}
				
				@Override
				public void getImage(IChannelImageCallback callback)
				{
					if (Utils.Strings.isBlankString(mUser.getImageUrl()))
					{
						callback.success(null);
					}
					else
					{
						callback.success(mUser.getImageUrl());
					}
				}
			};
		}

		public void setType(int type)
		{
			mType = type;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData#getType()
		 */
		@Override
		public int getType()
		{
			return mType;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData#getUser()
		 */
		@Override
		public ITwitterUser getUser()
		{
			return mUser;
		}

		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData#getFeedInitialItems(com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback)
		 */
		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, ITwitterFeedItemData> callback)
		{
			// A non-empty cache is returned straight away, with hasMore true only when a next URL
			// is known; otherwise items are fetched without forcing the network.
			if (mFeedItems != null && mFeedItems.size() > 0)
			{
				callback.getFeedItemsResult(null, mFeedItems, getNextUrl() != null);
			}
			else
			{
				getFeedItemsInner(new IPageFeedCallback<Void, ITwitterFeedItemData>()
				{
					@Override
					public void getFeedItemsResult(Void pageFeedHeaderData, List<ITwitterFeedItemData> feedItemsList, boolean hasMore)
					{
						// A null list means the request failed or returned no data, so the cache
						// keeps its previous contents while the caller still gets the null.
						if (feedItemsList != null)
						{
							mFeedItems.clear();
							mFeedItems.addAll(feedItemsList);
						}
						callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
					}
				}, false, false);
			}
		}

		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData#refreshFeedItems(com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback)
		 */
		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, ITwitterFeedItemData> callback)
		{
			// Always fetches from the first item with the network forced; a successful result
			// replaces the whole cache.
			getFeedItemsInner(new IPageFeedCallback<Void, ITwitterFeedItemData>()
			{
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<ITwitterFeedItemData> feedItemsList, boolean hasMore)
				{
					if (feedItemsList != null)
					{
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, false);
		}

		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData#getFeedNextItems(com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback)
		 */
		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, ITwitterFeedItemData> callback)
		{
			// Fetches through the next URL with skip set to the cache size, and appends the result
			// instead of replacing the cache.
			getFeedItemsInner(new IPageFeedCallback<Void, ITwitterFeedItemData>()
			{
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<ITwitterFeedItemData> feedItemsList, boolean hasMore)
				{
					if (feedItemsList != null)
					{
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, true);
		}
		
		/**
		 * Builds the request parameters, picks the service by type and reports every outcome
		 * through the callback: a parsed list on success, and a null list with hasMore false
		 * otherwise.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<Void, ITwitterFeedItemData> callback, boolean forceNetwork, boolean useOverrideUrl)
		{
			JSONObject params = new JSONObject();
			// Overwritten by the switch below; this value only stands if that switch is not
			// reached.
			String serviceName = TWITTER_SERVICE_NAME_USER_NAME;
			
			try
			{
				// type 0 is a user timeline, any other type is a search query
				switch (mType)
				{
				case ITwitterFeedData.TYPE_USER:
					serviceName = TWITTER_SERVICE_NAME_USER_NAME;
					break;
				default:
					serviceName = TWITTER_SERVICE_NAME_QUERY;
					break;
				}
				
				params.put(PARAM_TAKE, INITIAL_TAKE);
				// For next-page loads, skip equals the number of items already held, so paging
				// continues where the cache ends. For example, with 25 cached items the next request
				// asks for 25 more starting after item 25. Other loads start from the first item.
				params.put(PARAM_SKIP, useOverrideUrl ? mFeedItems.size() : 0);
				params.put(PARAM_EXTRA_INFO, mParams.toString());
				params.put(PARAM_TYPE, mType);
				// The account name goes under both the query key and the userName key, whichever
				// service is chosen.
				params.put(PARAM_QUERY, mUser.getAccountName());
				params.put(PARAM_USER_NAME, mUser.getAccountName());
			}
			catch (JSONException ignore)
			{}
			
			try
			{
				Injector.getInstance().inject(IServices.class).executeService(serviceName, params, new CallBack<JSONObject>()
				{
					@Override
					public void success(JSONObject result)
					{
						// A response without a data object is reported like a failure.
						JSONObject resultData = result.optJSONObject(KEY_RESULT_DATA);
						if (resultData == null)
						{
							callback.getFeedItemsResult(null, null, false);
							return;
						}
						List<ITwitterFeedItemData> feedItemsList = parseFeedsResult(resultData);
						// hasMore is read only after parseFeedsResult, because that call updates
						// the paging URL first.
						callback.getFeedItemsResult(null, feedItemsList, getNextUrl() != null);
					}
					
					@Override
					public void fail(String errorMsg)
					{
						callback.getFeedItemsResult(null, null, false);
					}
				}, null, forceNetwork ? 2 : 1, useOverrideUrl ?  getNextUrl() : null);
			}
			catch (Exception ex)
			{
				// Any exception thrown while resolving or starting the service call is reported as
				// a failed load.
				callback.getFeedItemsResult(null, null, false);
			}
		}

		/**
		 * Updates paging and the shared user from the response, then builds items from statuses,
		 * falling back to results. Returns null when neither array exists, which callers treat as
		 * no data, but an empty array gives an empty list, which a refresh would then use to clear
		 * the cache.
		 */
		private List<ITwitterFeedItemData> parseFeedsResult(JSONObject resultJson)
		{
			List<ITwitterFeedItemData> feedItemsList = null;
			ITwitterFeedItemData newItemData;
			
			parsePagingUrl(resultJson);
			
			// A missing user key sets the display name to an empty string, while a missing icon
			// keeps the previous image URL.
			mUser.setUserName(resultJson.optString(KEY_FEED_USER, ""));
			mUser.setImageUrl(resultJson.optString(KEY_FEED_ICON, getUser().getImageUrl()));
			mUser.setTotalFollower(resultJson.optInt(KEY_FEED_TOTAL_FOLLOWERS, -1));
			mUser.setTotalStatuses(resultJson.optInt(KEY_FEED_TOTAL_STATUSES, -1));
			
			JSONArray itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR);
			
			if (itemsJsonArr == null)
			{
				itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR2);
			}
			
			if (itemsJsonArr != null)
			{
				int itemsArrLen = itemsJsonArr.length();
				feedItemsList = new LinkedList<ITwitterFeedItemData>();
				
				for (int i=0; i<itemsArrLen; i++)
				{						
					// A non-object entry is skipped.
					JSONObject itemJson = itemsJsonArr.optJSONObject(i);
					if (itemJson == null)
					{
						continue;
					}
					// Passing mUser lets items without their own icon or name share this feed's
					// owner object.
					newItemData = new TweetFeedItemDataImpl(itemJson, mUser);
					feedItemsList.add(newItemData);
				}
			}
			return feedItemsList;
		}

		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData#getFeedItemsCount()
		 */
		@Override
		public int getFeedItemsCount()
		{
			// Counts the cached items only, not what the server may still hold.
			return mFeedItems == null ? 0 : mFeedItems.size();
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData#getItems()
		 */
		@Override
		public List<ITwitterFeedItemData> getItems()
		{
			// Returns the live cache, which later loads modify in place.
			return mFeedItems;
		}
		
		/* (non-Javadoc)
		 * @see com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData#getFeedItem(int)
		 */
		@Override
		public ITwitterFeedItemData getFeedItem(int itemIndex)
		{
			// Unlike getFeed, an index outside the cache throws IndexOutOfBoundsException instead
			// of returning null.
			return mFeedItems.get(itemIndex);
		}
	}
}
