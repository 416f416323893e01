/*
 * Parses an About Us page from JSON. The page constructor reads the feeds array under "meta" and
 * turns each object entry into an AboutUsFeedDataImpl. Each feed reads its image, name, texts and
 * social links, and builds its detail items by looking up each item's dataType in a static map of
 * class names and calling that class's JSONObject constructor. Detail items share DetailItem for
 * type, title and icons: text and list items answer getText, while hours items return themselves
 * from getHours. Items are parsed up front and served by index, and the feed paging callbacks do
 * nothing.
 */
package com.zalnovio.app.pages.aboutus.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutUsDataImpl extends PageDataImpl<IAboutUsPageData.IAboutUsFeedData>
        implements IAboutUsPageData {
    private static final String TAG = "AboutUsDataImpl";

    private static final String TITLE_KEY = "title";
    private static final String DATA_TYPE_KEY = "dataType";


    private List<IAboutUsPageData.IAboutUsFeedData> mScreens;

    public AboutUsDataImpl(JSONObject json) {
        super(json);

        JSONObject meta = json.optJSONObject("meta");

        // the meta property might not exist in the json. in this case mScreens stays null.
        if (null != meta) {

            JSONArray array = this.getFeedsArray(meta);

            int length = array.length();

            mScreens = new LinkedList<IAboutUsPageData.IAboutUsFeedData>();

            for (int i = 0; i < length; ++i) {
                // Entries that are not JSON objects are skipped, so the number of feeds can be
                // lower than the array length.
                JSONObject screenObject = array.optJSONObject(i);

                if (null == screenObject) {
                    continue;
                }

                AboutUsFeedDataImpl aboutUsFeedData = new AboutUsFeedDataImpl(screenObject);
                mScreens.add(aboutUsFeedData);
            }
        }
    }

    @Override
    public int getLayout() {
        return 0;
    }

    @Override
    public List<IAboutUsPageData.IAboutUsFeedData> getFeeds() {
        return mScreens;
    }

    /**
     * One screen of the page. Its detail items are all parsed in the constructor, and the three
     * feed callbacks below leave the callback uncalled.
     */
    private static class AboutUsFeedDataImpl extends PageFeedDataImpl<Void, IAboutUsDetailItem>
            implements IAboutUsPageData.IAboutUsFeedData {
        private static final String IMG_URL_KEY = "imgUrl";
        private static final String NAME_KEY = "name";
        private static final String LIST_KEY = "list";
        private static final String ABOUT_KEY = "about";
        private static final String DESCRIPTION_KEY = "description";
        private static final String BUTTONS_KEY = "buttons";
        private static final String BUTTON_FACEBOOK_KEY = "facebook";
        private static final String BUTTONS_TWITTER_KEY = "twitter";
        private static final String BUTTONS_LINKED_IN_KEY = "linkedin";
        private static final String BUTTONS_EMAIL_KEY = "email";
        private static final String BUTTONS_WEBSITE_KEY = "webSite";

        private String imgUrl;
        private String name;
        private String about;
        private String description;
        private String actionButtonFacebook;
        private String actionButtonTwitter;
        private String actionButtonLinkedIn;
        private String actionButtonEmail;
        private String actionButtonWebSite;

        private List<IAboutUsPageData.IAboutUsDetailItem> list;

        /**
         * This maps a JSON dataType to the class name of its detail item. Both "text" and "html"
         * resolve to TextDetailItem, and no other type has an entry.
         */
        private static Map<String, String> factory = new HashMap<String, String>();

        static {
            factory.put("text", AboutUsDataImpl.TextDetailItem.class.getName());
            factory.put("list", AboutUsDataImpl.ListDetailItem.class.getName());
            factory.put("html", AboutUsDataImpl.TextDetailItem.class.getName());
            factory.put("hours", AboutUsDataImpl.HoursDetailItem.class.getName());
        }

        public AboutUsFeedDataImpl(JSONObject json) {
            super(json);

            Utils.Log.i(AboutUsDataImpl.TAG, "Init resource");

            if (null != json) {
                // Missing string fields are read with "" as the fallback. The button links stay
                // null when the "buttons" object is absent.
                imgUrl = AboutUsDataImpl.getStringValueNotNull(json, IMG_URL_KEY, "");

                name = AboutUsDataImpl.getStringValueNotNull(json, NAME_KEY, "");

                about = AboutUsDataImpl.getStringValueNotNull(json, ABOUT_KEY, "");

                description = AboutUsDataImpl.getStringValueNotNull(json, DESCRIPTION_KEY, "");

                JSONObject buttons = json.optJSONObject(BUTTONS_KEY);
                if (null != buttons ) {
                    actionButtonFacebook = AboutUsDataImpl.getStringValueNotNull(buttons, BUTTON_FACEBOOK_KEY, "");
                    actionButtonTwitter = AboutUsDataImpl.getStringValueNotNull(buttons, BUTTONS_TWITTER_KEY, "");
                    actionButtonLinkedIn = AboutUsDataImpl.getStringValueNotNull(buttons, BUTTONS_LINKED_IN_KEY, "");
                    actionButtonEmail = AboutUsDataImpl.getStringValueNotNull(buttons, BUTTONS_EMAIL_KEY, "");
                    actionButtonWebSite = AboutUsDataImpl.getStringValueNotNull(buttons, BUTTONS_WEBSITE_KEY, "");
                }
                // the list property might not exist in the json. in this case the list of details stays null.
                JSONArray array = json.optJSONArray(LIST_KEY);

                if (null != array) {
                    list = new LinkedList<IAboutUsPageData.IAboutUsDetailItem>();

                    int length = array.length();

                    for (int i = 0; i < length; ++i) {
                        JSONObject obj = array.optJSONObject(i);

                        if (null == obj) {
                            continue;
                        }

                        // Items without a dataType are skipped before the reflective lookup.
                        String type = AboutUsDataImpl.getStringValueNotNull(obj, AboutUsDataImpl.DATA_TYPE_KEY, "");

                        if ("".equals(type)) {
                            continue;
                        }

                        try {
                            // An unknown type gives null from the map, and Class.forName(null)
                            // throws, so that item is logged and dropped. An exception from a
                            // detail constructor arrives wrapped by newInstance and is handled the
                            // same way. getConstructor finds only public constructors, so each
                            // detail class needs a public constructor taking a JSONObject.
                            Class<?> classType = Class.forName(factory.get(type));
                            Constructor<?> ctor = classType.getConstructor(JSONObject.class);

                            IAboutUsDetailItem detailItem = (IAboutUsDetailItem)ctor.newInstance(obj);

                            list.add(detailItem);
                        } catch (Exception e) {
                            // log and skip the invalid detail item,
                            // then move on to the next detail item
                            Utils.Log.e(AboutUsDataImpl.TAG, "Error creating detail item: ", e);
                        }
                    }
                }
            }
        }

        @Override
        public String getImageUrl() {
            return imgUrl;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        protected IPageData.IPageFeedData.IChannel createChannel() {
            return new IPageData.IPageFeedData.IChannel() {
                @Override
                public String getTitle() {
                    return mTitle;
                }

                @Override
                public void getImage(IPageData.IPageFeedData.IChannelImageCallback callback) {
                    // A blank image URL is passed to the callback as null instead of the blank
                    // string, and the callback runs before getImage returns.
                    if (Utils.Strings.isBlankString(imgUrl)) {
                        callback.success(null);
                    } else {
                        callback.success(imgUrl);
                    }
                }
            };
        }

        @Override
        public String getAbout() {
            return about;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getFacebookActionLink() {
            return actionButtonFacebook;
        }

        @Override
        public String getTwitterActionLink() {
            return actionButtonTwitter;
        }

        @Override
        public String getLinkedInActionLink() {
            return actionButtonLinkedIn;
        }

        @Override
        public String getEmailActionLink() {
            return actionButtonEmail;
        }

        @Override
        public String getWebSite() {
            return actionButtonWebSite;
        }

        @Override
        public void getFeedInitialItems(IPageData.IPageFeedData.IPageFeedCallback<Void, IAboutUsDetailItem> callback) {
        }

        @Override
        public void refreshFeedItems(IPageData.IPageFeedData.IPageFeedCallback<Void, IAboutUsDetailItem> callback) {
        }

        @Override
        public void getFeedNextItems(IPageData.IPageFeedData.IPageFeedCallback<Void, IAboutUsDetailItem> callback) {
        }

        @Override
        public int getFeedItemsCount() {
            // The count comes from the list parsed up front, and it is 0 when the JSON had no
            // "list" array.
            return null == list ? 0 : list.size();
        }

        @Override
        public IAboutUsDetailItem getFeedItem(int itemIndex) {
            // With no list, every index gives null. Otherwise an index outside 0 to count-1 throws
            // IndexOutOfBoundsException, and LinkedList.get walks the list, so each lookup takes
            // time linear in the index.
            return null == list ? null : list.get(itemIndex);
        }
    }

    /**
     * Joins the non-empty strings of data.list into one text, with one string per line.
     */
    private static class ListDetailItem extends DetailItem {
        private static final String LIST_KEY = "list";

        private String mText;

        public ListDetailItem(JSONObject json) {
            super(json);

            JSONObject data = json.optJSONObject(DATA_KEY);

            if (null != data) {
                JSONArray array = data.optJSONArray(LIST_KEY);

                if (null != array) {
                    int length = array.length();

                    StringBuilder completeText = new StringBuilder();

                    for (int i = 0; i < length; ++i) {
                        // A JSON null is read as "" without calling optString, and empty strings
                        // are skipped, so neither adds a blank line.
                        String s = array.isNull(i) ? "" : array.optString(i, "");

                        if (!"".equals(s)) {
                            completeText.append(s)
                                .append("\n");
                        }
                    }

                    // Remove the last \n character
                    int nLength = completeText.length();
                    // For ["A", null, "", "B"], the builder holds "A\nB\n", and dropping the last
                    // character leaves "A\nB". An array with no usable strings yields "", while a
                    // missing data object or list leaves mText null.
                    if (nLength > 0 ) {
                        completeText.replace(nLength - 1, nLength, "");
                    }

                    mText = completeText.toString();
                }
            }
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public IAboutUsOpeningDates getHours() {
            return null;
        }
    }

    private static class TextDetailItem extends DetailItem {
        private static final String TEXT_KEY = "text";
        private static final String HTML_KEY = "html";

        private String mText;

        public TextDetailItem(JSONObject json) {
            super(json);

            JSONObject data = json.optJSONObject(DATA_KEY);

            if (null != data) {
                mText = getStringValueNotNull(data, TEXT_KEY, "");

                // The "text" field wins, and "html" is read only when text is empty or missing, so
                // an item with both shows text. Without a data object mText stays null.
                if ("".equals(mText)) {
                    mText = getStringValueNotNull(data, HTML_KEY, "");
                }
            }
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public IAboutUsOpeningDates getHours() {
            return null;
        }
    }

    /**
     * Exposes opening hours by returning itself from getHours and null from getText.
     */
    private static class HoursDetailItem extends DetailItem
            implements IAboutUsOpeningDates {
        private static final String ALWAYS_OPEN_KEY = "alwaysOpen";
        private static final String HOURS_KEY = "hours";

        private boolean mAlwaysOpen;
        private List<IAboutUsOpeningHours> mOpeningDates;

        public HoursDetailItem(JSONObject json) {
            super(json);

            JSONObject data = json.optJSONObject(DATA_KEY);

            if (null != data) {
                // alwaysOpen defaults to false. When data or hours is missing, the opening list
                // stays null rather than empty.
                mAlwaysOpen = data.optBoolean(ALWAYS_OPEN_KEY, false);

                JSONArray items = data.optJSONArray(HOURS_KEY);

                if (null != items) {
                    mOpeningDates = new LinkedList<IAboutUsOpeningHours>();

                    int itemsCount = items.length();

                    for (int i = 0; i < itemsCount; ++i) {
                        // A non-object entry gives null from optJSONObject, and OpeningHoursImpl's
                        // first call on it throws. The feed's reflective creation then logs the
                        // error and drops this whole hours item.
                        mOpeningDates.add(new OpeningHoursImpl(items.optJSONObject(i)));
                    }
                }
            }
        }

        @Override
        public String getText() {
            return null;
        }

        @Override
        public IAboutUsOpeningDates getHours() {
            return this;
        }

        @Override
        public boolean isAlwaysOpen() {
            return mAlwaysOpen;
        }

        @Override
        public List<IAboutUsOpeningHours> getOpeningHours() {
            return mOpeningDates;
        }
    }

    /**
     * One opening rule: a list of day numbers, with the start and end hours kept as strings.
     */
    private static class OpeningHoursImpl implements IAboutUsOpeningHours {
        private static final String DAYS_KEY = "days";
        private static final String START_HOUR_KEY = "startHour";
        private static final String END_HOUR_KEY = "endHour";

        private List<Integer> mDays;
        private String mStartHour;
        private String mEndHour;

        public OpeningHoursImpl(JSONObject json) {
            JSONArray days = json.optJSONArray(DAYS_KEY);

            if (null != days) {
                mDays = new LinkedList<Integer>();

                int size = days.length();

                for (int i = 0; i < size; ++i) {
                    // optInt gives 0 for an entry that cannot be read as a number, so such a day
                    // reads as 0.
                    mDays.add(days.optInt(i));
                }
            }

            // Missing hours become "", while a missing days array leaves getDays returning null.
            mStartHour = getStringValueNotNull(json, START_HOUR_KEY, "");
            mEndHour = getStringValueNotNull(json, END_HOUR_KEY, "");
        }

        @Override
        public List<Integer> getDays() {
            return mDays;
        }

        @Override
        public String getStartHour() {
            return mStartHour;
        }

        @Override
        public String getEndHour() {
            return mEndHour;
        }
    }

    /**
     * Base for all detail items, holding the dataType, title and both icons read from the item's
     * top level. Subclasses read their own content from the nested object named by DATA_KEY.
     */
    private static abstract class DetailItem implements IAboutUsDetailItem {
        private static final String ICON_KEY = "icon";
        private static final String ICON_BLACK_KEY = "iconBlack";

        protected static final String DATA_KEY = "data";

        private String mDataType;
        private String mTitle;
        private String mIcon;
        private String mIconBlack;

        public DetailItem(JSONObject json) {
            mDataType = getStringValueNotNull(json, DATA_TYPE_KEY, "");
            mTitle = getStringValueNotNull(json, TITLE_KEY, "");
            mIcon = getStringValueNotNull(json, ICON_KEY, "");
            mIconBlack = getStringValueNotNull(json, ICON_BLACK_KEY, "");
        }

        @Override
        public String getIcon() {
            return mIcon;
        }

        @Override
        public String getIconBlack() {
            return mIconBlack;
        }

        @Override
        public String getDataType() {
            return mDataType;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }
    }
}
