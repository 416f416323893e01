/*
 * Base for a feed parsed from one JSON object: it reads the id, title and translation override up
 * front, builds its channel lazily through the subclass's createChannel, and can read a paging URL
 * for the next page of items.
 */
package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import org.json.JSONObject;

public abstract class PageFeedDataImpl<T, K> implements IPageData.IPageFeedData<T, K> {

	protected static final String KEY_ID = "id";

	protected static final String KEY_TITLE = "title";

	protected static final String KEY_PAGING = "paging";

	protected static final String KEY_NEXT_URL = "nextUrl";

	protected static final String KEY_NEXT = "next";

	protected static final String KEY_ITEMS_ARR = "items";

	private static final String KEY_TRANSLATION_OVERRIDE = "overrideTranslation";

	private final JSONObject mCustomTranslation;

	protected IChannel mChannel;

	protected String mId;

	protected String mTitle;

	protected String mPagingNextUrl;

	/**
	 * With null data, id, title and translation all stay null.
	 */
	public PageFeedDataImpl(JSONObject data) {
		if (data != null) {
			mId = ParseUtils.getStringValueNotNull(data, KEY_ID);
			mTitle = ParseUtils.getStringValueNotNull(data, KEY_TITLE);
			mCustomTranslation = data.optJSONObject(KEY_TRANSLATION_OVERRIDE);
		} else {
			mId = null;
			mTitle = null;
			mCustomTranslation = null;
		}
	}

	@Override
	public final String getFeedId() {
		return mId;
	}

	@Override
	public final String getTitle() {
		return mTitle;
	}

	@Override
	public JSONObject getCustomTranslation() {
		return mCustomTranslation;
	}

	@Override
	public final IChannel getChannel() {
		// createChannel runs on first use and its result is cached; a subclass returning null
		// makes every later call run it again.
		if (mChannel == null) {
			mChannel = createChannel();
		}
		return mChannel;
	}

	public final String getNextUrl() {
		return mPagingNextUrl;
	}

	protected abstract IPageData.IPageFeedData.IChannel createChannel();

	protected void parsePagingUrl(JSONObject data) {
		String pagingUrl = null;
		if (data != null) {
			JSONObject pagingObj = data.optJSONObject(KEY_PAGING);
			if (pagingObj != null) {
				// next wins over nextUrl; if neither is present, or there is no paging object, the
				// stored URL is reset to null rather than kept. E.g. paging {nextUrl: u} stores u.
				pagingUrl = ParseUtils.getStringValueNotNull(pagingObj, KEY_NEXT, null);
				if (pagingUrl == null) {
					pagingUrl = ParseUtils.getStringValueNotNull(pagingObj, KEY_NEXT_URL, null);
				}
			}
		}
		mPagingNextUrl = pagingUrl;
	}

}
