/*
 * Turns an events page's JSON description into a layout value and a list of event feeds. Each feed
 * fetches its event items from a calendar service when asked, then keeps them in its own list. The
 * constructor reads meta.pageLayout and walks the feed items returned by getFeedsArray. It creates
 * one feed per object in each item's views array and gives that feed the id and type from the
 * item's params. A feed's initial-load, refresh and next-page calls all go through
 * getFeedItemsInner, which builds the paging params and runs the service. A wrapping callback
 * updates the feed's item list before passing the result on. Static helpers parse each item's JSON
 * into items, times, venues and owners by setting the private fields of small value classes
 * directly.
 */
package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events page data whose feeds are EventsFeedDataImpl instances built from the page JSON; the
 * items inside each feed are loaded later from the service, not from this JSON.
 */
public class EventsPageDataImpl extends PageDataImpl<IEventsPageData.IEventsFeedData> implements IEventsPageData  {
    /**
     * Stays null when the page JSON has no meta object, in which case getFeeds returns null rather
     * than an empty list.
     */
    private List<IEventsFeedData> mViews;
    private int mLayout;
    private static final String TAG = "EventsPageDataImpl";
    public EventsPageDataImpl(JSONObject pageDataJson) {
        super(pageDataJson);
        // Layout defaults to 0 and the feed list is only built when meta is present, so a page
        // without meta has layout 0 and no feed list.
        JSONObject metaData = pageDataJson.optJSONObject("meta");
        mLayout = 0;
        if (metaData != null){
            // parse layout
            mLayout = metaData.optInt("pageLayout", 0);
            
            // parse feeds
            JSONArray itemJsonArr = getFeedsArray(metaData);
            int itemArrLen = itemJsonArr.length();
            JSONObject itemJson, viewJson;
            JSONArray viewsJsonArr;
            int viewsLen;
            
            mViews = new LinkedList<IEventsFeedData>();
            // iterate over all feed items
            for (int index = 0; index < itemArrLen; index++) {
                // Entries in the feeds array that are not JSON objects are skipped silently.
                itemJson = itemJsonArr.optJSONObject(index);
                if (itemJson != null) {
                    // get params structure
                    // handle events and for each event create new channel
                    String id = null;
                    // Without a params object, id stays null and type stays -1, and these values
                    // are later sent unchanged to the calendar service for every view of this
                    // item.
                    int type = -1;
                    JSONObject params = itemJson.optJSONObject("params");
                    if (params != null){
                        type = params.optInt("type", -1);
                        id = getStringValueNotNull(params, "id", null);
                    }
                    // get events
                    viewsJsonArr = itemJson.optJSONArray("views");
                    // An item with no views array adds no feeds, so the number of feeds equals the
                    // total count of object entries across all views arrays, not the number of
                    // feed items.
                    if (viewsJsonArr != null){
                        viewsLen = viewsJsonArr.length();
                        EventsFeedDataImpl listView;
                        // iterate over channels in current event
                        for (int j = 0; j < viewsLen; j++) {
                            viewJson = viewsJsonArr.optJSONObject(j);
                            if (viewJson != null) {
                                // The feed constructor never reads params, so the id and type are
                                // set on the feed afterwards. For example, params with id "a" and
                                // type 3 plus two view objects give two feeds that both query the
                                // service with id "a" and type 3.
                                listView = new EventsFeedDataImpl(viewJson);
                                listView.mId = id;
                                listView.mType = type;
                                mViews.add(listView);
                            }
                        }
                    }
                }
                
            }
        }
    }
    
    
    
    /**
     * Value read from meta.pageLayout, or 0 when meta or the key is missing.
     */
    public int getLayout() {
        return mLayout;
    }
    
    /**
     * Returns the internal list itself, so changes made by the caller affect this page's feeds.
     */
    public List<IEventsFeedData> getFeeds() {
        return mViews;
    }
    
    /**
     * Plain holder for one event; parseItem creates it and sets its fields directly, and nothing
     * changes them afterwards.
     */
    private static class EventsFeedItemDataImpl implements IEventsFeedItemData {
        private String mTitle;
        private String mDescription;
        private String mHTMLDescription;
        private String mLocation;
        private String mImage;
        /**
         * Set from the start local time of the first times entry; stays 0 when there are no times
         * or that entry has no usable start.
         */
        private long mEventTime;
        private boolean mAllDayEvent;
        private List<IEventTime> mTimes;
        private int mTimeZoneOffset;
        private IVenue mVenue;
        private IOwner mOwner;
        private SocialInfo mSocialInfo;
        private String mTicketUrl;
        
        @Override
        public boolean isAllDayEvent() {
            return mAllDayEvent;
        }

        @Override
        public long getTime() {
            return mEventTime;
        }
        
        @Override
        public int getTimeZoneOffset() {
            return mTimeZoneOffset;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }
        
        @Override
        public String getDecoratedDescription() {
            return mHTMLDescription;
        }

        @Override
        public String getImageUrl() {
            return mImage;
        }
        
        @Override
        public String getLocation() {
            return mLocation;
        }
        
        @Override
        public List<IEventTime> getTimes() {
            return mTimes;
        }

        @Override
        public IVenue getVenue() {
            return mVenue;
        }

        @Override
        public SocialInfo getSocialInfo() {
            return mSocialInfo;
        }

        @Override
        public IOwner getOwner() {
            return mOwner;
        }

        @Override
        public String getTicketUrl() {
            return mTicketUrl;
        }
        
        public String toString() {
            return getTitle();
        }
    }
    /**
     * One occurrence of an event. The start and end times pass through fixTime; each local hour is
     * null when the JSON lacks it or its localTime is -1.
     */
    private static class EventTimeImpl implements IEventTime {
        private long mStartTime, mEndTime;
        private EventHour mStartHour, mEndEvent;
        @Override
        public long getStartTime() {
            return mStartTime;
        }
        @Override
        public long getEndTime() {
            return mEndTime;
        }
        @Override
        public EventHour getStartLocal() {
            return mStartHour;
        }
        @Override
        public EventHour getEndLocal() {
            return mEndEvent;
        }
    }
    private static class VenueImpl implements IVenue {

        private String mState;
        private double mLat, mLon;
        private String mCountry, mCity, mStreet;
        
        public String getCity() {
            return mCity;
        }
        public String getCountry() {
            return mCountry;
        }

        public String getState() {
            return mState;
        }

        public String getStreet() {
            return mStreet;
        }

        @Override
        public double getLat() {
            return mLat;
        }

        @Override
        public double getLon() {
            return mLon;
        }

        @Override
        public boolean hasGPSMapLocation() {
            // A coordinate that is exactly 0 counts as missing, so a venue lying on the equator or
            // on the prime meridian reports no map location even when the other coordinate is set.
            return !(mLat == 0 || mLon == 0);
        }

    }
    private static class OwnerImpl implements IOwner {

        private String mId;
        private String mName;
        private String mImageUrl;

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public String getName() {
            return mName;
        }

    }
    
    /**
     * Feed for one view of the events page. It queries the service with the id and type its page
     * set, keeps loaded items in mEventsFeedItemsList, and relies on the superclass for paging
     * URLs and translation.
     */
    private static class EventsFeedDataImpl extends PageFeedDataImpl<Void, IEventsFeedItemData> implements IEventsFeedData {
        private static final String EVENTS_SERVICE_NAME = "CMS_CALENDAR_GET";
        private static final String KEY_RESULT_DATA = "data";
        private String mTitle;
        private int mType;
        private String mId;
        /**
         * Created empty and never reassigned, only cleared or appended to, so the null checks in
         * the readers below are never true.
         */
        private List<IEventsFeedItemData> mEventsFeedItemsList = new LinkedList<IEventsFeedItemData>();
        /**
         * The since and until values are passed to the service as the raw strings from the view
         * JSON, or null when missing.
         */
        private String mSince;
        private String mUntil;
        private JSONObject mExtraInfo;

        public EventsFeedDataImpl(JSONObject eventJson) {
            super(eventJson);
            if (eventJson != null){
                // The raw title is translated through LocalizationManager using the superclass's
                // custom translation; a missing title passes null into the lookup.
                mTitle = LocalizationManager.getInstance().getTranslatedString(
                        getStringValueNotNull(eventJson, "title", null), getCustomTranslation(), null);
                mSince = getStringValueNotNull(eventJson, "since", null);
                mUntil = getStringValueNotNull(eventJson, "until", null);
                mExtraInfo = eventJson.optJSONObject("extraInfo");
            }
            
            // Replacing a missing extraInfo with an empty object ensures getFeedItemsInner can
            // always call toString on it.
            if (mExtraInfo == null) {
                mExtraInfo = new JSONObject();
            }
        }

        /**
         * The channel's title is this feed's translated title, and its image callback always
         * receives null at once.
         */
        protected IChannel createChannel() {
            // Create channel containing title and ImageUrl. in this instance it's null.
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
        public int getFeedItemsCount() {
            return mEventsFeedItemsList == null ? 0 : mEventsFeedItemsList.size();
        }

        @Override
        public IEventsFeedItemData getFeedItem(int index) {
            // An index at or beyond the number of loaded items returns null instead of throwing.
            return ((mEventsFeedItemsList != null) && (mEventsFeedItemsList.size() > index)) ?
                mEventsFeedItemsList.get(index) : null;
        }

        @Override
        public void getFeedInitialItems(final IPageFeedCallback<Void, IEventsFeedItemData> callback) {
            // The service is queried only when nothing is loaded yet. Otherwise the loaded list is
            // returned at once, and hasMoreItems is true whenever the superclass still holds a
            // next URL.
            if (mEventsFeedItemsList == null || mEventsFeedItemsList.size() <= 0){
                // The first load starts at skip 0, does not force the network and does not use the
                // next-page URL.
                getFeedItemsInner(new IPageFeedCallback<Void, IEventsFeedItemData>() {

                    @Override
                    public void getFeedItemsResult(Void pageFeedHeaderData, List<IEventsFeedItemData> feedItemsList,
                            boolean hasMoreItems) {
                        if (feedItemsList != null) {
                            // New items are appended to the stored list before the caller is told,
                            // so getFeedItem and getFeedItemsCount already reflect them inside the
                            // caller's callback.
                            mEventsFeedItemsList.addAll(feedItemsList);
                        }
                        callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMoreItems);
                    }

                }, 0, false, false);
            } else {
                callback.getFeedItemsResult(null, mEventsFeedItemsList, (getNextUrl() != null));
            }
        }

        @Override
        public void refreshFeedItems(final IPageFeedCallback<Void, IEventsFeedItemData> callback) {
            // A refresh forces the network and replaces the stored items only when a list came
            // back; on failure the callback gets null and the old items are kept.
            getFeedItemsInner(new IPageFeedCallback<Void, IEventsFeedItemData>() {

                @Override
                public void getFeedItemsResult(Void pageFeedHeaderData, List<IEventsFeedItemData> feedItemsList,
                        boolean hasMoreItems) {
                    if (feedItemsList != null) {
                        mEventsFeedItemsList.clear();
                        mEventsFeedItemsList.addAll(feedItemsList);
                    }
                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMoreItems);
                }
                
            }, 0, true, false);
        }

        @Override
        public void getFeedNextItems(final IPageFeedCallback<Void, IEventsFeedItemData> callback) {
            // Asks for the page after the items already loaded, using their count as skip and the
            // superclass's next URL as override. For example, with 10 items loaded the request
            // uses skip 10 and take 10, and the results are appended.
            getFeedItemsInner(new IPageFeedCallback<Void, IEventsFeedItemData>() {

                @Override
                public void getFeedItemsResult(Void pageFeedHeaderData, List<IEventsFeedItemData> feedItemsList,
                        boolean hasMoreItems) {
                    if (feedItemsList != null) {
                        mEventsFeedItemsList.addAll(feedItemsList);
                    }
                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMoreItems);
                }
                
            }, mEventsFeedItemsList.size(), false, true);

        }
        
        /**
         * request feed items
         */
        private void getFeedItemsInner(final IPageFeedCallback<Void, IEventsFeedItemData> callback, int skip, boolean forceNetwork, boolean useOverrideUrl) {
            // build service parameters
            JSONObject params = new JSONObject();
            // A JSONException here is only logged, and the request still goes out with whatever
            // params were added before the failure.
            try {
                params.put("id", mId);
                params.put("type", mType);
                
                // paging params
                params.put("take", 10);// default page size
                params.put("skip", skip);
                params.put("since", mSince);
                params.put("until", mUntil);
                // extraInfo is sent as a JSON string, not as a nested object.
                params.put("extraInfo", mExtraInfo.toString());
            } catch (JSONException e) {
                Utils.Log.e(TAG, "Error while inserting params: ", e);
            }
            try {
                // The services provider is looked up through the Injector on every request. Any
                // exception thrown while starting the call is caught below and reported to the
                // caller as an empty result.
                IServices servicesProvider = Injector.getInstance().inject(IServices.class);
                // The cache argument is 2 when forceNetwork is set and 1 otherwise, and the
                // override URL is passed only for next-page requests.
                servicesProvider.executeService(EVENTS_SERVICE_NAME, params,
                        new CallBack<JSONObject>() {
                            @Override
                            public void success(JSONObject result) {
                                // A response without a data object is reported like a failure:
                                // null items and no more pages.
                                JSONObject resultData = result.optJSONObject(KEY_RESULT_DATA);
                                if (resultData == null) {
                                    callback.getFeedItemsResult(null, null, false);
                                    return;
                                }
                                List<IEventsFeedItemData> feedItemsList = parseFeedsResult(resultData);
                                // getNextUrl is read only after parseFeedsResult has passed the
                                // response to parsePagingUrl, so hasMoreItems reflects this
                                // response's paging data.
                                callback.getFeedItemsResult(null, feedItemsList, (getNextUrl() != null));
                            }

                            @Override
                            public void fail(String error) {
                                // On failure the caller gets null items, so the wrappers above
                                // leave the stored list unchanged.
                                callback.getFeedItemsResult(null, null, false);
                            }
                        }, null, forceNetwork ? 2 : 1, useOverrideUrl ? getNextUrl() : null);
            } catch (Exception e) {
                // Exceptions thrown synchronously while starting the call are logged and reported
                // through the same null-result path as a service failure.
                Utils.Log.e(TAG, "error when trying to execute service", e);
                callback.getFeedItemsResult(null, null, false);
            }
        }

        /**
         * parse the feed items from the service result
         * @return list of feed items
         */
        private List<IEventsFeedItemData> parseFeedsResult(JSONObject resultJson) {
            // Returns an empty list, never null, when the data object has no items array.
            List<IEventsFeedItemData> items = new LinkedList<IEventsPageData.IEventsFeedItemData>();
            
            parsePagingUrl(resultJson);

            JSONArray itemsArray = resultJson.optJSONArray("items");
            if (itemsArray != null) {
                int itemsArrLength = itemsArray.length();
                JSONObject nextJson;
                items = new LinkedList<IEventsPageData.IEventsFeedItemData>();
                IEventsFeedItemData newItemData;
                for (int index = 0; index < itemsArrLength; index++) {
                    nextJson = itemsArray.optJSONObject(index);
                    if (nextJson != null) {
                        // parse data
                        newItemData = parseItem(nextJson);
                        if (newItemData != null) {
                            // did we parse it successfully? if so add it to the list
                            items.add(newItemData);
                        }
                    }
                }
            }
            return items;
        }
        /**
         * Missing text fields become empty strings. Venue, times, ticket URL and owner stay null
         * when their JSON is absent or, for venue, judged empty.
         */
        private static IEventsFeedItemData parseItem(JSONObject itemJson) {
            EventsFeedItemDataImpl item = null;

            if (itemJson != null) {
                item = new EventsFeedItemDataImpl();
                item.mTitle = getStringValueNotNull(itemJson, "title", "");
                item.mDescription = getStringValueNotNull(itemJson, "descriptionPlainText", "");
                item.mHTMLDescription = getStringValueNotNull(itemJson, "description", "");
                item.mImage = getStringValueNotNull(itemJson, "imageUrl", "");
                item.mLocation = getStringValueNotNull(itemJson, "location", "");
                item.mVenue = parseVenue(itemJson.optJSONObject("venue"));
                item.mAllDayEvent = itemJson.optBoolean("isAllDayEvent", false);
                item.mTimes = parseTimes(itemJson.optJSONArray("times"));
                // take the event time and offset from the start of the first time entry
                if (item.mTimes != null && item.mTimes.size() > 0){
                    IEventTime timeEvent = item.mTimes.get(0);
                    if (timeEvent.getStartLocal() != null) {
                        item.mEventTime = timeEvent.getStartLocal().getLocalTime();
                        item.mTimeZoneOffset = timeEvent.getStartLocal().getTimeZoneOffset();
                    }
                }
                
                // The ticket URL is read from the item's nested meta object, not from the item
                // itself.
                item.mTicketUrl = parseTicketUrl(itemJson.optJSONObject("meta"));
                item.mOwner = parseOwner(itemJson.optJSONObject("owner"));
                item.mSocialInfo = SocialInfo.build(itemJson.optJSONObject("socialInfo"));
            }
            return item;
        }
        private static String parseTicketUrl(JSONObject jsonObject) {
            String ticketUrl = null;
            if (jsonObject != null){
                ticketUrl = getStringValueNotNull(jsonObject, "ticketUrl", null);
            }
            return ticketUrl;
        }
        private static IOwner parseOwner(JSONObject ownerObject) {
            OwnerImpl ownerIns = null;
            if (ownerObject != null){
                ownerIns = new OwnerImpl();
                ownerIns.mId = getStringValueNotNull(ownerObject, "id", "");
                ownerIns.mImageUrl = getStringValueNotNull(ownerObject, "imageUrl", "");
                ownerIns.mName = getStringValueNotNull(ownerObject, "name", "");
            }
            return ownerIns;
        }
        /**
         * Returns null for a missing or empty array. If every entry is a non-object, it returns an
         * empty list instead, since those entries are skipped.
         */
        private static List<IEventTime> parseTimes(JSONArray timesArray) {
            List<IEventTime> timesList = null;
            JSONObject data;
            EventTimeImpl timeIns;
            if (timesArray != null){
                int length = timesArray.length();
                if (length > 0) {
                    timesList = new ArrayList<IEventsPageData.IEventTime>();
                    for (int index = 0; index < length; index++) {
                        data = timesArray.optJSONObject(index);
                        if (data != null) {
                            timeIns = new EventTimeImpl();
                            // A missing startTime or endTime reads as 0, and fixTime leaves 0
                            // unchanged.
                            timeIns.mStartTime = fixTime(data.optLong("startTime", 0));
                            timeIns.mEndTime = fixTime(data.optLong("endTime", 0));
                            JSONObject time = data.optJSONObject("start");
                            if (time != null) {
                                long localTime = time.optLong("localTime", -1);
                                int timeOffset = time.optInt("timeZoneOffset", 0);
                                // A localTime of -1, whether missing or sent as -1, leaves the
                                // local hour null; a missing timeZoneOffset becomes 0.
                                if (localTime != -1) {
                                    timeIns.mStartHour = new IEventTime.EventHour(fixTime(localTime), timeOffset);
                                }
                            }
                            time = data.optJSONObject("end");
                            if (time != null) {
                                long localTime = time.optLong("localTime", -1);
                                int timeOffset = time.optInt("timeZoneOffset", 0);
                                if (localTime != -1) {
                                    timeIns.mEndEvent = new IEventTime.EventHour(fixTime(localTime), timeOffset);
                                }
                            }
                            timesList.add(timeIns);
                        }
                    }
                }
            }
            return timesList;
        }
        
        /**
         * Converts a time in seconds to milliseconds and subtracts the device's default zone
         * offset at that instant; values of 0 or below are returned unchanged. For example, 3600
         * on a device at UTC+2 gives 3,600,000 − 7,200,000 = −3,600,000.
         */
        private static long fixTime(long time){
            long gmt = time;
            // Since we get time in seconds and need it in millis
            if (time > 0) {
                gmt = time * 1000;
                gmt -= TimeZone.getDefault().getOffset(gmt);
            }
            
            return gmt;
        }

        /**
         * Returns null when the venue JSON is missing, or when all four text fields are null and
         * both coordinates truncate to 0.
         */
        private static IVenue parseVenue(JSONObject venueJson) {
            VenueImpl venue = null;
            boolean nonEmptyFields = false;
            if (venueJson != null) {
                venue = new VenueImpl();
                venue.mCity = getStringValueNotNull(venueJson, "city", null);
                venue.mCountry = getStringValueNotNull(venueJson, "country", null);
                venue.mState = getStringValueNotNull(venueJson, "state", null);
                venue.mStreet = getStringValueNotNull(venueJson, "street", null);
                venue.mLat = venueJson.optDouble("lat", 0);
                venue.mLon = venueJson.optDouble("long", 0);
                if (venue.mCountry != null || venue.mCity != null || venue.mStreet != null
                    || venue.mState != null ) {
                    nonEmptyFields = true;
                } else {
                    //we check if lat long has value than we know it not empty.
                    
                    try {
                        // optInt truncates the coordinates, so lat 0.5 with long 0.3 counts as
                        // empty and the venue is dropped even though mLat and mLon already hold
                        // those values.
                        int lat = venueJson.optInt("lat", 0);
                        int lon = venueJson.optInt("long", 0);
                        nonEmptyFields = !(lat == 0 && lon == 0);
                    } catch (Exception e) {
                        // If reading the coordinates throws, the venue is kept rather than
                        // discarded.
                        nonEmptyFields = true;
                    }
                }
                
                if (!nonEmptyFields){
                    venue = null;
                }
            }
            return venue;
        }

        /**
         * Returns the live stored list, which later refreshes clear and later loads append to.
         */
        @Override
        public List<IEventsFeedItemData> getItems() {
            return mEventsFeedItemsList;
        }
    }
}
