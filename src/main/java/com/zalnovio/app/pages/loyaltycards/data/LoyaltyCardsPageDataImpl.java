/*
 * Parses a loyalty-card page's JSON into a layout value and a list of feeds, where each feed loads
 * its cards page by page from a named remote service and each card expands into numbered punch
 * slots. A feed keeps its loaded cards in one list: the initial load fills it once, a refresh
 * replaces it and a next-page load appends to it, and in each case the list is updated before the
 * caller's callback is run. Each card restores its punch count, block time, daily punch count and
 * last punch date from a preferences entry keyed by the card id, and each setter writes its own
 * field back into that same stored JSON object. A slot's texts, layouts, icon and style come from
 * presets chosen by slot type, then from the card's default overrides, then from per-index
 * overrides. A card is listed only when it is not hidden (or has been punched) and its start time
 * has passed.
 */
package com.zalnovio.app.pages.loyaltycards.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the page layout and the feed list, both parsed once in the constructor; getFeeds returns
 * the stored list itself, which is null when the page JSON had no "meta" object or no feeds array.
 */
public class LoyaltyCardsPageDataImpl extends PageDataImpl<ILoyaltyCardsPageData.ILoyaltyCardsFeedData> implements ILoyaltyCardsPageData {
    public static String CLASS_NAME = "LoyaltyCardsPageDataImpl";
    private static final String KEY_RESULT_DATA = "data";
    private ArrayList<ILoyaltyCardsFeedData> mFeedsList;
    private int mLayout;


    /**
     * Feeds on this page report FEED_NAVIGATION_NONE to the base class as their default
     * navigation.
     */
    @Override
    protected int getDefaultFeedNavigation() {

        return IPageData.FEED_NAVIGATION_NONE;
    }


    /**
     * The base constructor runs first with the same JSON, and the inherited getFeedsArray reads
     * the feeds from the "meta" object. Each array entry becomes one feed, in array order. An
     * entry that is not an object still becomes a feed: it reaches the feed constructor as null
     * and leaves that feed's id, type and list id null.
     */
    public LoyaltyCardsPageDataImpl(JSONObject pageDataJson) {
        super(pageDataJson);
        JSONObject metaJson = pageDataJson.optJSONObject("meta");
        if (metaJson != null) {
            // The layout stays 0 when "pageLayout" is missing or when there is no "meta" object at
            // all.
            mLayout = metaJson.optInt("pageLayout", 0);
            JSONArray feedsJsonArr = getFeedsArray(metaJson);
            if (feedsJsonArr != null) {
                mFeedsList = new ArrayList<ILoyaltyCardsPageData.ILoyaltyCardsFeedData>();
                for (int i = 0; i < feedsJsonArr.length(); i++) {
                    JSONObject feedJson = feedsJsonArr.optJSONObject(i);
                    ILoyaltyCardsFeedData loyaltyCardFeed = new LoyaltyCardFeedDataImpl(feedJson);
                    mFeedsList.add(loyaltyCardFeed);
                }
            }
        }
    }

    @Override
    public int getLayout() {
        return mLayout;
    }

    @Override
    public List<ILoyaltyCardsFeedData> getFeeds() {
        return mFeedsList;
    }

    /**
     * A feed loads nothing in its constructor; it fetches cards on demand. mFeedItems is the one
     * list shared by the three loaders and by the count and item getters, so the order in which
     * loads complete decides what it holds.
     */
    public static class LoyaltyCardFeedDataImpl extends PageFeedDataImpl<Void, ILoyaltyCardsFeedItemData> implements ILoyaltyCardsFeedData {

        private static final String LOYALTY_CARDS_SERVICE_NAME = "CMS_LOYALTYCARDS_GET";
        private static final String ID_KEY = "id";
        private static final String TYPE_KEY = "type";
        private static final String PARAMS_KEY = "params";
        private static final String NAME_KEY = "name";
        private static final String LIST_ID_KEY = "listId";
        private static final String TOTAL_ITEMS_KEY = "totalItems";
        private static final String PARAM_TAKE_KEY = "take";
        private static final String PARAM_SKIP_KEY = "skip";
        /**
         * Page size sent as "take" on every request that goes through the short getFeedItemsInner
         * overload, which all three loaders use.
         */
        private static final int INITIAL_TAKE_KEY = 25;

        private String mId;
        private String mName;
        private String mType;
        private String mListId;
        private int mTotalItems = 0;
        /**
         * Never null after construction, because an empty object replaces a missing "params".
         */
        private JSONObject mParams;
        /**
         * Created once and afterwards only cleared or extended, so it is never null.
         */
        private List<ILoyaltyCardsFeedItemData> mFeedItems = new ArrayList<ILoyaltyCardsFeedItemData>();

        /**
         * The id comes from the top level, and the type and list id come from the nested "params"
         * object; the type and list id are sent with every item request. When feedJson is null,
         * all three stay null.
         */
        public LoyaltyCardFeedDataImpl(JSONObject feedJson) {
            super(feedJson);
            if (feedJson != null) {
                mId = ParseUtils.getStringValueNotNull(feedJson, ID_KEY, null);
                mParams = feedJson.optJSONObject(PARAMS_KEY);
                if (mParams != null) {
                    mType = ParseUtils.getStringValueNotNull(mParams, TYPE_KEY, null);
                    mListId = ParseUtils.getStringValueNotNull(mParams, LIST_ID_KEY, null);
                }
            }
            if (mParams == null) {
                mParams = new JSONObject();
            }
        }

        /**
         * These feeds give the base class no channel.
         */
        @Override
        protected IPageData.IPageFeedData.IChannel createChannel() {
            return null;
        }

        /**
         * When any cards are already held, they are returned from memory with hasMore taken from
         * the base class's next URL, so a second call makes no request. Otherwise the first page
         * (skip 0) is requested without forcing the network. A null result leaves the held list
         * untouched, while a non-null list, even an empty one, replaces it.
         */
        @Override
        public void getFeedInitialItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData> callback) {
            if ((mFeedItems != null) && (mFeedItems.size() > 0)) {
                callback.getFeedItemsResult(null, mFeedItems, (getNextUrl() != null));
            } else {
                getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData>() {
                    @Override
                    public void getFeedItemsResult(Void pageFeedHeaderData, List<ILoyaltyCardsFeedItemData> feedItemsList, boolean hasMore) {
                        if (feedItemsList != null) {
                            mFeedItems.clear();
                            mFeedItems.addAll(feedItemsList);
                        }
                        callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
                    }
                }, 0, false, false);
            }
        }

        /**
         * Fixes take at INITIAL_TAKE_KEY (25) and passes true for saveFeedToCache.
         */
        private void getFeedItemsInner(final IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData> callback, int skip, boolean forceNetwork, boolean useOverrideUrl) {
            getFeedItemsInner(callback, INITIAL_TAKE_KEY, skip, forceNetwork, useOverrideUrl, true);
        }

        /**
         * Builds the request body from take, skip and the feed's type and list id, then runs the
         * "CMS_LOYALTYCARDS_GET" service through the injected IServices. A failure, a thrown
         * exception and a response without "data" all reach the callback as a null list with
         * hasMore false, which the wrappers read as "keep the current list".
         */
        private void getFeedItemsInner(final IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData> callback, int take, int skip, boolean forceNetwork, boolean useOverrideUrl, final boolean saveFeedToCache) {
            // In org.json, put with a null value removes the key, so a null type or list id is
            // left out of the request body.
            JSONObject params = new JSONObject();
            try {
                params.put(PARAM_TAKE_KEY, take);
                params.put(PARAM_SKIP_KEY, skip);
                params.put(TYPE_KEY, mType);
                params.put(LIST_ID_KEY, mListId);
            } catch (JSONException e) {
            }

            try {
                // Passes 2 as the mode argument when forceNetwork is set and 1 otherwise. It
                // passes the base class's next URL as the last argument only for next-page loads;
                // the other loads pass null there.
                Injector.getInstance().inject(IServices.class).executeService(LOYALTY_CARDS_SERVICE_NAME, params, new CallBack<JSONObject>() {

                    @Override
                    public void success(JSONObject result) {
                        // A success with no "data" object is reported as a null result.
                        JSONObject resultData = result.optJSONObject(KEY_RESULT_DATA);
                        if (resultData == null) {
                            callback.getFeedItemsResult(null, null, false);
                            return;
                        }
                        List<ILoyaltyCardsFeedItemData> feedItemsList = parseFeedsResult(resultData);
                        // parseFeedsResult has already parsed the paging URL from this response,
                        // so hasMore reflects this very page.
                        callback.getFeedItemsResult(null, feedItemsList, getNextUrl() != null);


                    }

                    @Override
                    public void fail(String errorMsg) {
                        callback.getFeedItemsResult(null, null, false);
                    }
                }, null, forceNetwork ? 2 : 1, useOverrideUrl ? getNextUrl() : null);
            } catch (Exception e) {
                callback.getFeedItemsResult(null, null, false);
            }

        }

        /**
         * Updates the paging URL, then overwrites the feed's id, total and name from the response,
         * before building items; these fields therefore reflect the latest page loaded. Returns
         * null when "items" is missing. Otherwise the list may be shorter than the array, because
         * non-object entries and cards rejected by checkIfToShowItem are dropped. Example: 5
         * entries, one a string and one a hidden card never punched, give a list of 3.
         */
        private List<ILoyaltyCardsFeedItemData> parseFeedsResult(JSONObject resultJson) {
            List<ILoyaltyCardsFeedItemData> feedItemsList = null;

            parsePagingUrl(resultJson);

            mId = ParseUtils.getStringValueNotNull(resultJson, ID_KEY, null);
            mTotalItems = resultJson.optInt(TOTAL_ITEMS_KEY);
            mName = ParseUtils.getStringValueNotNull(resultJson, NAME_KEY, null);


            JSONArray itemsJsonArray = resultJson.optJSONArray("items");
            if (itemsJsonArray != null) {
                feedItemsList = new ArrayList<ILoyaltyCardsFeedItemData>();

                for (int i = 0; i < itemsJsonArray.length(); i++) {
                    JSONObject obj = itemsJsonArray.optJSONObject(i);
                    // A non-object entry is skipped.
                    if (obj == null) {
                        continue;
                    }

                    ILoyaltyCardsFeedItemData newItemData = new LoyaltyCardFeedItemDataImpl(obj);
                    // The cached punch state must be restored before the visibility check, because
                    // getIsPunchedOnce is only set by this restore and it is what lets a hidden
                    // card through.
                    newItemData.updateLoyaltyCardFeedItemFromCache();
                    {
                        if (checkIfToShowItem(newItemData)) {
                            feedItemsList.add(newItemData);
                        }
                    }
                }

            }
            return feedItemsList;
        }

        /**
         * A card is shown when it is not hidden or has been punched at least once, and its start
         * time has passed or is unset. isEndDateValid runs only to set the card's expired flag;
         * its result does not filter, so expired cards stay listed with isExpired true. Both date
         * checks run before the hidden test, so every card gets its flags, including rejected
         * ones. Example: a hidden card with 2 of 8 punches stored and a past validFrom is shown.
         */
        private boolean checkIfToShowItem(ILoyaltyCardsFeedItemData newItemData) {
            boolean isStartDateValid = newItemData.isStartDateValid();
            newItemData.isEndDateValid();
            if (!newItemData.isHidden() || newItemData.getIsPunchedOnce()) {

                if (isStartDateValid) {
                    return true;
                }


            }
            return false;
        }

        /**
         * Requests the first page again with forceNetwork set and replaces the held list when the
         * result is non-null. On a null result the held cards stay as they were, and the caller
         * still receives null.
         */
        @Override
        public void refreshFeedItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData> callback) {
            getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData>() {
                @Override
                public void getFeedItemsResult(Void pageFeedHeaderData, List<ILoyaltyCardsFeedItemData> feedItemsList, boolean hasMore) {
                    if (feedItemsList != null) {
                        mFeedItems.clear();
                        mFeedItems.addAll(feedItemsList);
                    }
                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
                }
            }, 0, true, false);
        }

        /**
         * Uses the held card count as skip and the base class's next URL as the request address,
         * then appends any non-null result. The skip counts only cards that passed
         * checkIfToShowItem. Example: if 3 of a first page of 25 are filtered out, 22 are held and
         * the next request sends skip 22.
         */
        @Override
        public void getFeedNextItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData> callback) {
            getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData>() {
                @Override
                public void getFeedItemsResult(Void pageFeedHeaderData, List<ILoyaltyCardsFeedItemData> feedItemsList, boolean hasMore) {
                    if (feedItemsList != null) {
                        mFeedItems.addAll(feedItemsList);
                    }
                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
                }
            }, mFeedItems.size(), true, true);
        }

        @Override
        public int getFeedItemsCount() {
            return mFeedItems == null ? 0 : mFeedItems.size();
        }

        @Override
        public ILoyaltyCardsFeedItemData getFeedItem(int itemIndex) {
            // Throws IndexOutOfBoundsException for an index outside 0 to count-1.
            return mFeedItems == null ? null : mFeedItems.get(itemIndex);
        }

    }

    /**
     * One card, built from its JSON. Slots are generated at the end of the constructor, while
     * cached punch state is applied only when updateLoyaltyCardFeedItemFromCache is called. The
     * card id serves both as the server id and as the preferences key for all stored state.
     */
    public static class LoyaltyCardFeedItemDataImpl implements ILoyaltyCardsFeedItemData {

        private static final String ID_KEY = "id";
        private static final String ISHIDDEN_KEY = "isHidden";
        private static final String TITLE_KEY = "title";
        private static final String DESCRIPTION_KEY = "description";
        private static final String DISCLAIMER_KEY = "disclaimer";
        private static final String OFFERTITLE_KEY = "offerTitle";
        private static final String ICONS_KEY = "icons";
        private static final String SOCIALINFO_KEY = "socialInfo";
        private static final String VALIDFROM_KEY = "validFrom";
        private static final String VALIDUNTIL_KEY = "validUntil";
        private static final String TOTALSLOTS_KEY = "totalSlots";
        private static final String LISTORDER_KEY = "listOrder";
        private static final String OVERRIDES_KEY = "overrides";
        private static final String AT_KEY = "at";
        private static final String SLOTTYPE_KEY = "slotType";
        private static final String ICON_KEY = "icon";
        private static final String FREEBIENAME_KEY = "freebieName";
        private static final String PUNCHLAYOUT_KEY = "punchLayout";
        private static final String AFTERPUNCHLAYOUT_KEY = "afterPunchLayout";
        private static final String PUNCHTEXT_KEY = "punchText";
        private static final String AFTERPUNCHTEXT_KEY = "afterPunchText";
        private static final String STYLE_KEY = "style";
        private static final String DEFAULTOVERRIDES_KEY = "defaultOverrides";
        private static final String HEADER_KEY = "header";
        private static final String BACKGROUND_KEY = "background";
        private static final String IMAGES_KEY = "images";
        private static final String LIMITS_KEY = "limits";
        private static final String PUNCHESPERDAY_KEY = "punchesPerDay";
        private static final String CODEATTEMPTS_KEY = "codeAttempts";
        private static final String CODEATTEMPTSCOOLDOWN_KEY = "codeAttemptsCoolDown";
        private static final String VALIDITY_KEY = "validity";

        /**
         * The next three fields are restored from the preferences entry by
         * updateLoyaltyCardFeedItemData and written back by their setters; mBlockUntil is stored
         * under "blockUntilTimeMS".
         */
        private int mPunchesPerCurrentDay = 0;
        private String mLastPunchDate = null;
        private long mBlockUntil = 0L;

        /**
         * Recounted from the slots each time a slot's punched state is set; it is never read
         * directly from the cache.
         */
        private int mNumberOfSlotsPunched = 0;
        private String mId;
        private boolean mIsHidden;
        private String mTitle;
        private String mOfferTitle;
        private String mDisclaimer;
        private String mDescription;
        private String mValidFrom;
        private String mValidUntil;
        private int mListOrder;
        private int mTotalSlots;
        /**
         * Changed only through setNextSlotToProcess and read only through getNextSlotToProcess;
         * the card itself never sets it.
         */
        private ILoyaltyCardsFeedItemSlot mLastSlotPressed = null;
        private JSONObject mIcons;
        private JSONObject mSocialInfo;
        private ArrayList<LoyaltyCardsFeedItemOverrides> mOverrides;
        /**
         * Null when "defaultOverrides" is absent. Otherwise it supplies the starting slot type for
         * every slot and fallback values in applyPresetForSlot.
         */
        private LoyaltyCardsFeedItemDefaultOverrides mDefultOverrides;
        private ArrayList<LoyaltyCardsFeedItemSlot> mSlotsArray;
        private LoyaltyCardsFeedItemImages mImages;
        private LoyaltyCardsFeedItemLimits mLimits;
        private LoyaltyCardsFeedItemValidity mValidity;
        /**
         * These flags are set as side effects of isEndDateValid, setIsPunchedOnce and
         * isStartDateValid, and keep their last value until those run again.
         */
        private boolean mIsExpired = false;
        private boolean mIsStamped = false;
        private boolean mIsComingSoon = false;


        /**
         * itemData must not be null, since its fields are read from it directly.
         */
        public LoyaltyCardFeedItemDataImpl(JSONObject itemData) {
            mId = ParseUtils.getStringValueNotNull(itemData, ID_KEY, null);
            mIsHidden = itemData.optBoolean(ISHIDDEN_KEY);
            mTitle = ParseUtils.getStringValueNotNull(itemData, TITLE_KEY, null);
            mOfferTitle = ParseUtils.getStringValueNotNull(itemData, OFFERTITLE_KEY, null);
            mDisclaimer = ParseUtils.getStringValueNotNull(itemData, DISCLAIMER_KEY, null);
            mDescription = ParseUtils.getStringValueNotNull(itemData, DESCRIPTION_KEY, null);
            mValidFrom = ParseUtils.getStringValueNotNull(itemData, VALIDFROM_KEY, null);
            mValidUntil = ParseUtils.getStringValueNotNull(itemData, VALIDUNTIL_KEY, null);
            mListOrder = itemData.optInt(LISTORDER_KEY);
            mTotalSlots = itemData.optInt(TOTALSLOTS_KEY);

            mIcons = itemData.optJSONObject(ICONS_KEY);
            mSocialInfo = itemData.optJSONObject(SOCIALINFO_KEY);

            // Each entry of "overrides" becomes one override, in array order. That order matters
            // because applyPresetForSlot applies overrides in sequence and a later match
            // overwrites an earlier one.
            JSONArray itemsJsonArray = itemData.optJSONArray(OVERRIDES_KEY);

            if (itemsJsonArray != null) {
                mOverrides = new ArrayList<LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemOverrides>();

                for (int i = 0; i < itemsJsonArray.length(); i++) {
                    LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemOverrides override = new LoyaltyCardsFeedItemOverrides(itemsJsonArray.optJSONObject(i));
                    mOverrides.add(override);
                }
            }

            // Both the default and the per-index overrides are parsed before generateSlots runs,
            // because each new slot calls applyPresetForSlot, which reads both.
            JSONObject overrideDefaults = itemData.optJSONObject(DEFAULTOVERRIDES_KEY);
            if (overrideDefaults != null) {
                mDefultOverrides = new LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemDefaultOverrides(overrideDefaults);
            }


            JSONObject imagesJson = itemData.optJSONObject(IMAGES_KEY);
            if (imagesJson != null) {
                mImages = new LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemImages(imagesJson);
            }


            JSONObject limitsJson = itemData.optJSONObject(LIMITS_KEY);

            // Limits are always created and fall back to defaults when "limits" is missing, so
            // getFeedItemLimits never returns null.
            mLimits = new LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemLimits(limitsJson);

            JSONObject validityJson = itemData.optJSONObject(VALIDITY_KEY);
            if (validityJson != null) {
                // Without a "validity" object, getValidFrom and getValidUntil return 0, which the
                // date checks treat as no limit.
                mValidity = new LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemValidity(validityJson);
            }

            generateSlots();
        }

        /**
         * Creates slots numbered 1 to totalSlots, all starting unpunched. Every slot starts with
         * the default overrides' slot type when that is set and "punch" otherwise; a per-index
         * override can change the type inside the slot constructor. A total of 0 or less leaves
         * the slot list null, and then cached punches are never applied.
         */
        private void generateSlots() {
            if (mTotalSlots > 0) {
                mSlotsArray = new ArrayList<LoyaltyCardsFeedItemSlot>();

                String slotType = "punch";


                if (mDefultOverrides != null) {
                    if (mDefultOverrides.mSlotType != null) {
                        slotType = mDefultOverrides.mSlotType;
                    }
                }

                for (int i = 1; i <= mTotalSlots; i++) {
                    LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemSlot slot = new LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemSlot(this, slotType, i);

                    mSlotsArray.add(slot);
                }
            }

        }

        /**
         * Deletes the card's whole preferences entry, so punches, block time, daily count and last
         * punch date all return to their defaults on the next restore.
         */
        @Override
        public void removeLoyaltyCardFeedItemFromCache() {
            PreferencesWrapper.removeValue(getId(), true);
        }

        /**
         * Returns a fresh empty object when nothing is stored or the stored text fails to parse
         * (the parse error is logged), so callers can always add to it and save it back.
         */
        private JSONObject getLoyaltyCardFeedItemJsonObjectFromCache() {
            JSONObject item = new JSONObject();
            String itemStr = PreferencesWrapper.getStringValue(getId());
            if (!Utils.Strings.isBlankString(itemStr)) {
                try {
                    item = new JSONObject(itemStr);
                } catch (JSONException e) {
                    Utils.Log.e(CLASS_NAME, "ERROR getLoyaltyCardFeedItemJsonObjectFromCache FROM JSON", e);
                }
            }
            return item;
        }

        /**
         * Values of 0 or less are ignored entirely, so this setter can never clear the field or
         * the stored entry. The other stored fields survive because the existing entry is read,
         * extended and written back.
         */
        @Override
        public void setLoyaltyCardFeedItemBlockUntilTime(long blockUntil) {
            if (blockUntil > 0) {
                this.mBlockUntil = blockUntil;
                JSONObject item = getLoyaltyCardFeedItemJsonObjectFromCache();

                try {
                    item.put("blockUntilTimeMS", mBlockUntil);
                    saveLoyaltyCardFeedItemToCach(item);
                } catch (JSONException e) {

                    Utils.Log.e(CLASS_NAME, "ERROR setLoyaltyCardFeedItemBlockUntilTime TO JSON", e);

                }
            }
        }

        /**
         * Stores the current recounted punch count as "currentPunches". Slot states must be set
         * before calling this, because the count changes only through setSlotPunched.
         */
        @Override
        public void setLoyaltyCardFeedItemSlots() {
            JSONObject item = getLoyaltyCardFeedItemJsonObjectFromCache();

            try {
                item.put("currentPunches", mNumberOfSlotsPunched);
                saveLoyaltyCardFeedItemToCach(item);
            } catch (JSONException e) {

                Utils.Log.e(CLASS_NAME, "ERROR MAKE setLoyaltyCardFeedItemSlots TO JSON", e);

            }


        }

        /**
         * Writes the serialized object under the card id, replacing any earlier entry for that id.
         */
        private void saveLoyaltyCardFeedItemToCach(JSONObject item) {
            String itemStr = item.toString();
            if (!Utils.Strings.isBlankString(itemStr)) {
                PreferencesWrapper.saveString(getId(), itemStr, true);
            }
        }

        /**
         * With nothing stored, the empty object yields the defaults applied in
         * updateLoyaltyCardFeedItemData.
         */
        @Override
        public void updateLoyaltyCardFeedItemFromCache() {
            JSONObject item = getLoyaltyCardFeedItemJsonObjectFromCache();

            if (item != null) {
                updateLoyaltyCardFeedItemData(item);
            } else {
                Utils.Log.e(CLASS_NAME, "ERROR updateLoyaltyCardFeedItemFromCache FROM JSON");
            }

        }

        /**
         * Loads the block time, daily punch count and last punch date before the slot check, so
         * they are restored even for a card with no slots. Defaults for missing keys: 0 punches,
         * block time 0, 3 punches for the current day, and an empty last punch date. Example with
         * 10 slots: a stored 4 marks slots 1 to 4 punched and recounts to 4. A stored 10 drops the
         * entry, but the values just loaded stay set on this instance.
         */
        private void updateLoyaltyCardFeedItemData(JSONObject item) {

            int numberOfSlotsPunched = item.optInt("currentPunches");
            this.mBlockUntil = item.optLong("blockUntilTimeMS", 0);
            this.mPunchesPerCurrentDay = item.optInt("punches_per_current_day", 3);
            this.mLastPunchDate = item.optString("last_punch_date", "");
            boolean punch = false;
            if (mSlotsArray == null) {
                return;
            }
            // A stored count equal to the slot count means the card was completed, so its cache
            // entry is dropped and the loop below marks those slots unpunched; a count between 1
            // and size-1 restores them as punched. Counts above the slot count match neither
            // branch and leave the slots unpunched.
            if (numberOfSlotsPunched == mSlotsArray.size()) {
                removeLoyaltyCardFeedItemFromCache();
                punch = false;
            } else if (numberOfSlotsPunched > 0 && numberOfSlotsPunched < mSlotsArray.size()) {
                setIsPunchedOnce(true);
                punch = true;
            }


            // Bounded by both the stored count and the slot count, so it never indexes past the
            // last slot; each setSlotPunched call recounts all slots.
            for (int i = 0; i < numberOfSlotsPunched && i < mSlotsArray.size(); i++) {
                mSlotsArray.get(i).setSlotPunched(punch);
            }
        }

        @Override
        public int getPunchesPerCurrentDay() {
            return mPunchesPerCurrentDay;
        }

        /**
         * Updates the field and stores it as "punches_per_current_day" in the same entry; no range
         * check is made.
         */
        @Override
        public void setPunchesPerCurrentDay(int mPunchesPerCurrentDay) {
            this.mPunchesPerCurrentDay = mPunchesPerCurrentDay;
            JSONObject item = getLoyaltyCardFeedItemJsonObjectFromCache();

            try {
                item.put("punches_per_current_day", this.mPunchesPerCurrentDay);
                saveLoyaltyCardFeedItemToCach(item);
            } catch (JSONException e) {

                Utils.Log.e(CLASS_NAME, "ERROR MAKE setPunchesPerCurrentDay TO JSON", e);

            }
        }

        @Override
        public String getLastPunchDate() {
            return mLastPunchDate;
        }

        /**
         * Updates the field and stores it as "last_punch_date". A null value removes that key from
         * the stored entry, so the next restore reads it back as an empty string.
         */
        @Override
        public void setLastPunchDate(String mLastPunchDate) {
            this.mLastPunchDate = mLastPunchDate;

            JSONObject item = getLoyaltyCardFeedItemJsonObjectFromCache();

            try {
                item.put("last_punch_date", this.mLastPunchDate);
                saveLoyaltyCardFeedItemToCach(item);
            } catch (JSONException e) {

                Utils.Log.e(CLASS_NAME, "ERROR MAKE setLastPunchDate TO JSON", e);

            }
        }

        @Override
        public int getNumberOfSlotsPunched() {
            return mNumberOfSlotsPunched;
        }

        @Override
        public LoyaltyCardsFeedItemLimits getFeedItemLimits() {
            return mLimits;
        }

        /**
         * Counts punched slots from scratch instead of adjusting by one, so repeated calls on the
         * same state give the same count. It is reached through setSlotPunched, which exists only
         * when slots were generated.
         */
        private int updateNumberOfSlotsPunched() {
            int numberOfSlotsPunched = 0;

            for (ILoyaltyCardsFeedItemSlot slot : mSlotsArray) {
                if (slot.isSlotPunched()) {
                    numberOfSlotsPunched++;
                }
            }
            this.mNumberOfSlotsPunched = numberOfSlotsPunched;
            return mNumberOfSlotsPunched;
        }


        /**
         * Picks the icon entry named by the slot's icon when mIcons has that key, and the
         * "default" entry otherwise. It then takes that entry's "punched" or "whole" object by
         * slot state, and from it "bg" for BG_IMAGE or "overlay" for OVERLAY_IMAGE. Any other
         * imageType, a null mIcons or a missing "punched"/"whole" object gives null. Example: a
         * punched slot with icon "star" and OVERLAY_IMAGE reads icons.star.punched.overlay.
         */
        @Override
        public String getImageForKey(ILoyaltyCardsFeedItemSlot slot, int imageType) {
            String image = null;
            JSONObject defaultOrOtherJson;
            JSONObject wholeOrPunchedJson;

            if (mIcons != null) {
                if (mIcons.has(slot.getIcon())) {
                    defaultOrOtherJson = mIcons.optJSONObject(slot.getIcon());
                    if (slot.isSlotPunched()) {
                        wholeOrPunchedJson = defaultOrOtherJson.optJSONObject("punched");
                        if (wholeOrPunchedJson != null) {
                            if (imageType == ILoyaltyCardsPageData.BG_IMAGE) {
                                image = ParseUtils.getStringValueNotNull(wholeOrPunchedJson, "bg", null);
                            } else if (imageType == ILoyaltyCardsPageData.OVERLAY_IMAGE) {
                                image = ParseUtils.getStringValueNotNull(wholeOrPunchedJson, "overlay", null);
                            }
                        }
                    } else {
                        wholeOrPunchedJson = defaultOrOtherJson.optJSONObject("whole");
                        if (wholeOrPunchedJson != null) {
                            if (imageType == ILoyaltyCardsPageData.BG_IMAGE) {
                                image = ParseUtils.getStringValueNotNull(wholeOrPunchedJson, "bg", null);
                            } else if (imageType == ILoyaltyCardsPageData.OVERLAY_IMAGE) {
                                image = ParseUtils.getStringValueNotNull(wholeOrPunchedJson, "overlay", null);
                            }
                        }
                    }
                } else {
                    defaultOrOtherJson = mIcons.optJSONObject("default");
                    if (slot.isSlotPunched()) {
                        wholeOrPunchedJson = defaultOrOtherJson.optJSONObject("punched");
                        if (wholeOrPunchedJson != null) {
                            if (imageType == ILoyaltyCardsPageData.BG_IMAGE) {
                                image = ParseUtils.getStringValueNotNull(wholeOrPunchedJson, "bg", null);
                            } else if (imageType == ILoyaltyCardsPageData.OVERLAY_IMAGE) {
                                image = ParseUtils.getStringValueNotNull(wholeOrPunchedJson, "overlay", null);
                            }
                        }
                    } else {
                        wholeOrPunchedJson = defaultOrOtherJson.optJSONObject("whole");
                        if (wholeOrPunchedJson != null) {
                            if (imageType == ILoyaltyCardsPageData.BG_IMAGE) {
                                image = ParseUtils.getStringValueNotNull(wholeOrPunchedJson, "bg", null);
                            } else if (imageType == ILoyaltyCardsPageData.OVERLAY_IMAGE) {
                                image = ParseUtils.getStringValueNotNull(wholeOrPunchedJson, "overlay", null);
                            }
                        }
                    }
                }
                return image;
            }
            return image;
        }

        @Override
        public long getBlockUntil() {
            return mBlockUntil;
        }

        /**
         * Returns whatever was last set, or null until setNextSlotToProcess runs.
         */
        @Override
        public ILoyaltyCardsFeedItemSlot getNextSlotToProcess() {
            return mLastSlotPressed;
        }

        @Override
        public void setNextSlotToProcess(ILoyaltyCardsFeedItemSlot slot) {
            mLastSlotPressed = slot;
        }

        @Override
        public String getDisclaimer() {
            return mDisclaimer;
        }

        @Override
        public JSONObject getIconsJSON() {
            return mIcons;
        }

        @Override
        public ArrayList<LoyaltyCardsFeedItemSlot> getSlotsArray() {
            return mSlotsArray;
        }

        @Override
        public int getTotalSlots() {
            return mTotalSlots;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }

        /**
         * True only after setIsPunchedOnce(true); the cache restore makes that call for a partly
         * punched card but not for a completed one.
         */
        @Override
        public boolean getIsPunchedOnce() {
            return mIsStamped;
        }

        @Override
        public boolean isExpired() {
            return mIsExpired;
        }

        @Override
        public void setIsPunchedOnce(boolean mIsStamped) {
            this.mIsStamped = mIsStamped;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        /**
         * Null when the card had no "images" object.
         */
        @Override
        public String getHeaderImage() {
            return (mImages != null) ? mImages.mHeaderImage : null;
        }

        @Override
        public long getValidFrom() {
            return (mValidity != null) ? mValidity.mValidFrom : 0;
        }

        @Override
        public long getValidUntil() {
            return (mValidity != null) ? mValidity.mValidUntil : 0;
        }

        @Override
        public boolean isComingSoon() {
            return mIsComingSoon;
        }

        /**
         * validFrom is in seconds since the epoch and is compared with the current time in
         * milliseconds divided by 1000. When validFrom is set, the card is valid from that second
         * on, and mIsComingSoon is set to the opposite of the result. When validFrom is 0, the
         * result is true and the flag is left unchanged. Example: validFrom 1000 checked at second
         * 900 gives false, with coming-soon true.
         */
        @Override
        public boolean isStartDateValid() {
            boolean result = false;
            if (getValidFrom() > 0) {
                long currentTimeSeconds = (System.currentTimeMillis() / 1000);
                long time = currentTimeSeconds - getValidFrom();

                boolean isValid = time >= 0;

                result = !isValid;
                mIsComingSoon = result;
                result = isValid;
            } else {
                result = true;
            }
            return result;
        }

        /**
         * Works like isStartDateValid but for validUntil: the card is valid up to and including
         * that second, and mIsExpired is set to the opposite of the result. A value of 0 means no
         * end and leaves the flag unchanged. Example: validUntil 1000 checked at second 1001 gives
         * false, with expired true.
         */
        @Override
        public boolean isEndDateValid() {
            boolean result = false;
            if (getValidUntil() > 0) {
                long currentTimeSeconds = (System.currentTimeMillis() / 1000);
                long time = getValidUntil() - currentTimeSeconds;

                boolean isValid = time >= 0;

                result = !isValid;
                mIsExpired = result;
                result = isValid;
            } else {
                result = true;
            }
            return result;
        }

        @Override
        public String getOfferTitle() {
            return mOfferTitle;
        }

        /**
         * Applies three layers in order, each replacing only the fields it sets: built-in presets
         * for the slot's current type, then the default overrides, then every per-index override
         * whose "at" list holds the slot's 1-based index. Presets are chosen before the overrides
         * run, so an override that changes the type does not bring in that type's presets.
         * Example: slot 5 of type "punch", with an override at [5] setting "freebie", becomes a
         * freebie slot but keeps the watermark style.
         */
        public void applyPresetForSlot(LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemSlot slot) {

            slot.mIcon = "default";
            slot.mFreebieName = "{$HtmlTextLoyaltyCardsDefaultFreebieName}";
            slot.mPunchText = "$auto";
            slot.mAfterPunchText = "$auto";

            // The type comparison ignores case. A type other than the three listed leaves the
            // layouts and style null unless an override sets them.
            if (slot.mSlotType.equalsIgnoreCase("punch")) {
                slot.mPunchLayout = "{$HtmlTextLoyaltyCardsDialogStampCaption}";
                slot.mAfterPunchLayout = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
                slot.mStyle = "watermark";

            } else if (slot.mSlotType.equalsIgnoreCase("mid-freebie")) {
                slot.mPunchLayout = "{$HtmlTextLoyaltyCardsDialogStampCaption}";
                slot.mAfterPunchLayout = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
                slot.mStyle = "watermark";

            } else if (slot.mSlotType.equalsIgnoreCase("freebie")) {
                slot.mPunchLayout = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
                slot.mAfterPunchLayout = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
                slot.mStyle = "normal";

            }

            // The slot type is not copied at this layer, because generateSlots has already used it
            // as the slot's starting type.
            if (mDefultOverrides != null) {
                slot.mIcon = (mDefultOverrides.mIcon == null) ? slot.mIcon : mDefultOverrides.mIcon;
                slot.mFreebieName = (mDefultOverrides.mFreebieName == null) ? slot.mFreebieName : mDefultOverrides.mFreebieName;
                slot.mPunchLayout = (mDefultOverrides.mPunchLayout == null) ? slot.mPunchLayout : mDefultOverrides.mPunchLayout;
                slot.mAfterPunchLayout = (mDefultOverrides.mAfterPunchLayout == null) ? slot.mAfterPunchLayout : mDefultOverrides.mAfterPunchLayout;
                slot.mPunchText = (mDefultOverrides.mPunchText == null) ? slot.mPunchText : mDefultOverrides.mPunchText;
                slot.mAfterPunchText = (mDefultOverrides.mAfterPunchText == null) ? slot.mAfterPunchText : mDefultOverrides.mAfterPunchText;
                slot.mStyle = (mDefultOverrides.mStyle == null) ? slot.mStyle : mDefultOverrides.mStyle;

            }

            // Overrides are visited in list order, so when two overrides name the same index, the
            // later one wins for each field it sets.
            if (mOverrides != null) {
                for (int i = 0; i < mOverrides.size(); i++) {


                    LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemOverrides currentOverride = mOverrides.get(i);

                    if (currentOverride.mAt != null) {

                        // Only the first matching index of an override is applied
                        for (int atSlotIndex : currentOverride.mAt) {
                            if (atSlotIndex == slot.mSlotIndex) {
                                slot.mSlotType = (currentOverride.mSlotType == null) ? slot.mSlotType : currentOverride.mSlotType;
                                slot.mIcon = (currentOverride.mIcon == null) ? slot.mIcon : currentOverride.mIcon;
                                slot.mFreebieName = (currentOverride.mFreebieName == null) ? slot.mFreebieName : currentOverride.mFreebieName;
                                slot.mPunchLayout = (currentOverride.mPunchLayout == null) ? slot.mPunchLayout : currentOverride.mPunchLayout;
                                slot.mAfterPunchLayout = (currentOverride.mAfterPunchLayout == null) ? slot.mAfterPunchLayout : currentOverride.mAfterPunchLayout;
                                slot.mPunchText = (currentOverride.mPunchText == null) ? slot.mPunchText : currentOverride.mPunchText;
                                slot.mAfterPunchText = (currentOverride.mAfterPunchText == null) ? slot.mAfterPunchText : currentOverride.mAfterPunchText;
                                slot.mStyle = (currentOverride.mStyle == null) ? slot.mStyle : currentOverride.mStyle;

                                break;
                            }
                        }
                    }
                }
            }

        }

        /**
         * Times are in seconds since the epoch, as the date checks expect. A missing key reads as
         * 0, which means no limit on that side.
         */
        public static class LoyaltyCardsFeedItemValidity {
            private long mValidFrom;
            private long mValidUntil;

            public LoyaltyCardsFeedItemValidity(JSONObject validityJson) {
                this.mValidFrom = validityJson.optLong(VALIDFROM_KEY);
                this.mValidUntil = validityJson.optLong(VALIDUNTIL_KEY);
            }
        }

        /**
         * Each value falls back to the matching ILoyaltyCardsPageData default when its key is
         * missing or the whole "limits" object is absent.
         */
        public static class LoyaltyCardsFeedItemLimits {
            private int mPunchesPerDay;
            private int mCodeAttempts;
            private long mCodeAttemptsCoolDown;

            public LoyaltyCardsFeedItemLimits(JSONObject limitsJson) {
                if (limitsJson != null) {
                    mPunchesPerDay = limitsJson.optInt(PUNCHESPERDAY_KEY, ILoyaltyCardsPageData.PUNCHES_PER_DAY_DEFAULT);
                    mCodeAttempts = limitsJson.optInt(CODEATTEMPTS_KEY, ILoyaltyCardsPageData.CODE_ATTEMPTS_DEFAULT);
                    mCodeAttemptsCoolDown = limitsJson.optLong(CODEATTEMPTSCOOLDOWN_KEY, ILoyaltyCardsPageData.CODE_ATTEMPTS_COOLDOWN_DEFAULT);
                } else {
                    mPunchesPerDay = ILoyaltyCardsPageData.PUNCHES_PER_DAY_DEFAULT;
                    mCodeAttempts = ILoyaltyCardsPageData.CODE_ATTEMPTS_DEFAULT;
                    mCodeAttemptsCoolDown = ILoyaltyCardsPageData.CODE_ATTEMPTS_COOLDOWN_DEFAULT;
                }
            }

            public int getPunchesPerDay() {
                return mPunchesPerDay;
            }

            public int getCodeAttempts() {
                return mCodeAttempts;
            }

            public long getCodeAttemptsCoolDown() {
                return mCodeAttemptsCoolDown;
            }
        }


        /**
         * Parsed exactly like a per-index override. Any "at" list it carries is read, but
         * applyPresetForSlot does not consult it for the default layer.
         */
        public static class LoyaltyCardsFeedItemDefaultOverrides extends LoyaltyCardsFeedItemOverrides {

            public LoyaltyCardsFeedItemDefaultOverrides(JSONObject overrideJson) {
                super(overrideJson);
            }

        }


        /**
         * Holds the header and background values from "images"; only the header is exposed,
         * through getHeaderImage.
         */
        public static class LoyaltyCardsFeedItemImages {
            private String mHeaderImage;
            private String mBackgroundImage;

            public LoyaltyCardsFeedItemImages(JSONObject jsonImages) {
                this.mHeaderImage = ParseUtils.getStringValueNotNull(jsonImages, HEADER_KEY, null);

                this.mBackgroundImage = ParseUtils.getStringValueNotNull(jsonImages, BACKGROUND_KEY, null);

            }
        }

        /**
         * Reuses the slot's text fields as optional values. A field stays null unless its key is
         * present in the JSON, and a null field leaves the slot's value alone in
         * applyPresetForSlot. It is built with the no-argument slot constructor, so it has no
         * owning card and no index.
         */
        public static class LoyaltyCardsFeedItemOverrides extends LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemSlot {
            /**
             * Null when the JSON has no "at" key, in which case the override matches no slot. An
             * "at" that is not an array gives an empty list, which also matches none. Non-numeric
             * entries read as 0, which never equals a slot index, since slots start at 1.
             */
            private ArrayList<Integer> mAt;

            public LoyaltyCardsFeedItemOverrides(JSONObject overrideJson) {
                parseAtArray(overrideJson);
                parseDefaultProperties(overrideJson);
            }

            private void parseAtArray(JSONObject overrideJson) {
                if (overrideJson != null) {
                    if (overrideJson.has(AT_KEY)) {
                        mAt = new ArrayList<Integer>();
                        JSONArray atArrayJson = overrideJson.optJSONArray(AT_KEY);
                        if (atArrayJson != null) {
                            for (int i = 0; i < atArrayJson.length(); i++) {
                                mAt.add(atArrayJson.optInt(i));
                            }
                        }
                    }
                }
            }

            private void parseDefaultProperties(JSONObject overrideJson) {
                mIcon = overrideJson.has(ICON_KEY) ? ParseUtils.getStringValueNotNull(overrideJson, ICON_KEY, null) : mIcon;
                mSlotType = overrideJson.has(SLOTTYPE_KEY) ? ParseUtils.getStringValueNotNull(overrideJson, SLOTTYPE_KEY, null) : mSlotType;
                mFreebieName = overrideJson.has(FREEBIENAME_KEY) ? ParseUtils.getStringValueNotNull(overrideJson, FREEBIENAME_KEY, null) : mFreebieName;
                mPunchLayout = overrideJson.has(PUNCHLAYOUT_KEY) ? ParseUtils.getStringValueNotNull(overrideJson, PUNCHLAYOUT_KEY, null) : mPunchLayout;
                mAfterPunchLayout = overrideJson.has(AFTERPUNCHLAYOUT_KEY) ? ParseUtils.getStringValueNotNull(overrideJson, AFTERPUNCHLAYOUT_KEY, null) : mAfterPunchLayout;
                mPunchText = overrideJson.has(PUNCHTEXT_KEY) ? ParseUtils.getStringValueNotNull(overrideJson, PUNCHTEXT_KEY, null) : mPunchText;
                mAfterPunchText = overrideJson.has(AFTERPUNCHTEXT_KEY) ? ParseUtils.getStringValueNotNull(overrideJson, AFTERPUNCHTEXT_KEY, null) : mAfterPunchText;
                mStyle = overrideJson.has(STYLE_KEY) ? ParseUtils.getStringValueNotNull(overrideJson, STYLE_KEY, null) : mStyle;
            }
        }

        /**
         * Starts unpunched. The constructor runs the owner's applyPresetForSlot, so the texts,
         * layouts, icon, style and possibly the type are already set when it returns.
         */
        public static class LoyaltyCardsFeedItemSlot implements ILoyaltyCardsFeedItemSlot {

            protected String mSlotType;
            protected String mIcon;
            protected String mPunchText;
            protected String mAfterPunchText;
            protected String mFreebieName;
            protected String mPunchLayout;
            protected String mAfterPunchLayout;
            protected String mStyle;
            protected int mSlotIndex;
            protected boolean isSlotPunched = false;
            /**
             * The owning card, used to recount punches; it is null for overrides built through the
             * no-argument constructor.
             */
            LoyaltyCardFeedItemDataImpl mLoyaltyCardFeedItemData;


            public LoyaltyCardsFeedItemSlot() {
            }

            public LoyaltyCardsFeedItemSlot(LoyaltyCardFeedItemDataImpl loyaltyCardFeedItemData, String mSlotType, int slotIndex) {
                super();
                this.mSlotType = mSlotType;
                this.mSlotIndex = slotIndex;
                mLoyaltyCardFeedItemData = loyaltyCardFeedItemData;
                mLoyaltyCardFeedItemData.applyPresetForSlot(this);
            }

            /**
             * Each call triggers a recount on the owning card, but nothing is written to
             * preferences until setLoyaltyCardFeedItemSlots is called.
             */
            @Override
            public void setSlotPunched(boolean isSlotPunched) {
                this.isSlotPunched = isSlotPunched;
                mLoyaltyCardFeedItemData.updateNumberOfSlotsPunched();
            }

            @Override
            public boolean isSlotPunched() {
                return isSlotPunched;
            }

            @Override
            public String getAfterPunchText() {
                return mAfterPunchText;
            }

            @Override
            public String getPunchText() {
                return mPunchText;
            }

            @Override
            public String getFreebieName() {
                return mFreebieName;
            }

            @Override
            public String getSlotType() {
                return mSlotType;
            }

            @Override
            public String getAfterPunchLayout() {
                return mAfterPunchLayout;
            }

            @Override
            public String getPunchLayout() {
                return mPunchLayout;
            }

            @Override
            public String getIcon() {
                return mIcon;
            }

            @Override
            public int getSlotIndex() {
                return mSlotIndex;
            }

            @Override
            public String getStyle() {
                return mStyle;
            }
        }

    }

}
