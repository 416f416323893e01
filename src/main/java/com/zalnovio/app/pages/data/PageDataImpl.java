/*
 * Holds the fields every page shares, filled either from a page JSON object or by copying another
 * IPageData, and leaves layout and the feed list to subclasses. getFeed reads through the
 * subclass's getFeeds, and the orientation getters fall back from the handset or tablet value to
 * the general orientation value. getFeedsArray lets subclasses find their feed array under one of
 * three keys.
 */
package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PageDataImpl<T extends IPageData.IPageFeedData> implements IPageData<T> {

	private static final String ICON_KEY = "icon";
	private static final String LABEL_KEY = "label";
	private static final String TYPE_KEY = "type";
	private static final String ID_KEY = "id";

	public static final int DEFAULT_LAYOUT = 0;

	public static final String KEY_ORIENTATION = "orientation";

	protected static final String PAGE_LAYOUT_KEY = "pageLayout";

	private static final String LAYOUT_KEY = "layout";

	private static final String BACKGROUND_IMAGE_KEY = "bgImage";

	private static final String FEEDS_SELECTION_TYPE_KEY = "selectionType";

	protected static final String KEY_META = "meta";

	public static final String EMPTY_STRING = "";

	private static final String KEY_ARR_CHANNELS = "channels";

	private static final String KEY_ARR_ITEMS = "items";

	private static final String KEY_ARR_FEEDS = "feeds";

	private static final String KEY_TRANSLATION_OVERRIDE = "overrideTranslation";

	private String mId;

	private String mType;

	private String mLabel;

	private String mIcon;

	private String mBGImage;

	private int mFeedNavigation;

	/**
	 * Only the copy constructor changes this; pages parsed from JSON always start at tab 0.
	 */
	private int mDefaultTabIndex = 0;

	private int mOrientationHandset;

	private int mOrientationTablet;

	private int mOrientationAms;

	private JSONObject mCustomTranslation;

	/**
	 * Copies the shared fields but not the orientations, so for pages built this way both
	 * orientation getters return ORIENTATION_NOT_SPECIFIED (0); a null source leaves every field
	 * at its default.
	 */
	public PageDataImpl(IPageData pageCompositeData) {
		if (pageCompositeData != null) {
			mId = pageCompositeData.getId();
			mType = pageCompositeData.getType();
			mLabel = pageCompositeData.getLabel();
			mIcon = pageCompositeData.getIcon();
			mBGImage = pageCompositeData.getCustomBackground();
			mFeedNavigation = pageCompositeData.getFeedsNavigation();
			mDefaultTabIndex = pageCompositeData.getDefaultTabIndex();
			mCustomTranslation = pageCompositeData.getCustomTranslation();
		}
	}

	/**
	 * pageData must not be null, since optJSONObject is called on it directly. Most settings sit
	 * two levels deep, at meta.layout.meta, while the translation override is read from the outer
	 * meta.
	 */
	public PageDataImpl(JSONObject pageData) {
		mId = getStringValueNotNull(pageData, ID_KEY, EMPTY_STRING);
		mType = getStringValueNotNull(pageData, TYPE_KEY, EMPTY_STRING);
		mLabel = getStringValueNotNull(pageData, LABEL_KEY, EMPTY_STRING);
		mIcon = getStringValueNotNull(pageData, ICON_KEY, EMPTY_STRING);

		// Set before parsing so a missing selectionType keeps the subclass default; because it is
		// called from the constructor, an override runs before the subclass's own fields are
		// initialised.
		mFeedNavigation = getDefaultFeedNavigation();

		//Parse MetaData of the page composite
		JSONObject metaData = pageData.optJSONObject(KEY_META);
		if(metaData != null) {
			mCustomTranslation = metaData.optJSONObject(KEY_TRANSLATION_OVERRIDE);
			//Parse layout metadata
			metaData = metaData.optJSONObject(LAYOUT_KEY);
			if(metaData != null) {
				//Parse ui specific metadata
				metaData = metaData.optJSONObject(KEY_META);
				// If any level of meta.layout.meta is missing, the background stays null and all
				// orientations stay 0.
				if(metaData != null) {
					//Navigation style
					mFeedNavigation = metaData.optInt(FEEDS_SELECTION_TYPE_KEY, mFeedNavigation);

					//Background image
					mBGImage = getStringValueNotNull(metaData, BACKGROUND_IMAGE_KEY, EMPTY_STRING);
					mOrientationHandset = metaData.optInt(KEY_ORIENTATION_HANDSET, ORIENTATION_NOT_SPECIFIED);
					mOrientationTablet = metaData.optInt(KEY_ORIENTATION_TABLET, ORIENTATION_NOT_SPECIFIED);
					mOrientationAms = metaData.optInt(KEY_ORIENTATION, ORIENTATION_NOT_SPECIFIED);
				}
			}
		}

	}

	protected static String getStringValueNotNull(JSONObject jsonObj, String key, String defaultValue) {
		return ParseUtils.getStringValueNotNull(jsonObj, key, defaultValue);
	}

	protected static JSONArray getFeedsArray(JSONObject meta) {
		JSONArray feedsArr = null;
		if (meta != null) {
			// Keys are tried in the order items, channels, feeds, and has() only checks presence:
			// if items exists but is not an array, the other keys are not tried and an empty array
			// is returned. The result is never null.
			if (meta.has(KEY_ARR_ITEMS)) {
				feedsArr = meta.optJSONArray(KEY_ARR_ITEMS);
			} else if (meta.has(KEY_ARR_CHANNELS )) {
				feedsArr = meta.optJSONArray(KEY_ARR_CHANNELS);
			} else {
				feedsArr = meta.optJSONArray(KEY_ARR_FEEDS);
			}
		}
		if (feedsArr == null) {
			feedsArr = new JSONArray();
		}
		return feedsArr;
	}

	protected int getDefaultFeedNavigation() {
		return FEED_NAVIGATION_PAGER;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getType() {
		return mType;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String getIcon() {
		return mIcon;
	}

	@Override
	public int getOrientationHandset() {
		// E.g. handset 0 with general orientation 2 gives 2, while handset 1 gives 1 whatever the
		// general value; getOrientationTablet follows the same rule.
		return mOrientationHandset == ORIENTATION_NOT_SPECIFIED ? mOrientationAms : mOrientationHandset;
	}

	@Override
	public int getOrientationTablet() {
		return mOrientationTablet == ORIENTATION_NOT_SPECIFIED ? mOrientationAms : mOrientationTablet;
	}

	@Override
	public String getCustomBackground() {
		return mBGImage;
	}

	@Override
	public int getFeedsNavigation() {
		return mFeedNavigation;
	}

	@Override
	public T getFeed(int index) {
		List<T> feedsList = getFeeds();
		// With two feeds, index 2 or -1 returns null, as does any index when getFeeds returns
		// null.
		if (index < 0 || feedsList == null || feedsList.size() <= index) {
			return null;
		}
		return feedsList.get(index);
	}

	@Override
	public int getDefaultTabIndex() {
		return mDefaultTabIndex;
	}

	@Override
	public JSONObject getCustomTranslation() {
		return mCustomTranslation;
	}
}
