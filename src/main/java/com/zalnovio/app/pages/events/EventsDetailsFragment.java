/*
 * Shows the detail screen for one event picked from the controller's active feed by the
 * "item_index" argument. The screen holds the title, a description, an image, action buttons, and
 * icon rows for date, time, location and venue address. The description is plain text with
 * clickable links or HTML in a WebView, and is collapsed behind a "read more" toggle when it is
 * long. onCreateView first reads the localized date and time patterns, then inflates the layout
 * and calls populateView, which fills the widgets, adds the detail rows through addDetails, and
 * calls setActionButtons. setActionButtons also rebuilds the action-bar actions through
 * buildActions, so share, map, calendar and ticket are offered in both places with the same
 * handlers.
 */
package com.zalnovio.app.pages.events;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventTime;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventTime.EventHour;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventsFeedData;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventsFeedItemData;
import com.zalnovio.app.pages.events.data.IEventsPageData.IVenue;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallback;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.FlowLayout;
import com.zalnovio.app.views.OnSizeChangedListener;
import com.zalnovio.app.views.SizeChangedListenerWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventsDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

    /**
     * Localization keys. When their translations are non-empty, onCreateView copies them over
     * DATE_PATTERN and TIME_PATTERN.
     */
    public static final String SHORT_DATE_LOCALIZATION = "_shortDateUNI";
    public static final String SHORT_TIME_LOCALIZATION = "_shortTimeUNI";

    private IFragmentListController mController;

    /**
     * Read once from the injected app data. mGravity is derived from it and is applied to every
     * text view filled by setTextIfNotEmpty and to the event image.
     */
    private boolean mIsRtl;
    private int mGravity;

    private IEventsFeedItemData mEventItemData;
    /**
     * Calendar fields that shouldAppendEnd compares to tell whether start and end fall on the same
     * calendar day. YEAR is included so the same day number in different years still counts as
     * different.
     */
    private static final int[] DATES_COMPARE_PARAMS  = { Calendar.YEAR, Calendar.DAY_OF_YEAR };
    /**
     * The same check carried down to the minute. It decides whether an end time differs from the
     * start time and is worth printing.
     */
    private static final int[] HOURS_COMPARE_PARAMS = { Calendar.DAY_OF_YEAR, Calendar.YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE };

    /**
     * Created in onCreateView. The HTML description path sends it a message whose "what" is the
     * maximum line count.
     */
    private Handler mHandler;

    /**
     * These are per-instance, non-final fields rather than constants, because onCreateView may
     * replace them with localized patterns before populateView formats any date.
     */
    private String DATE_PATTERN = "dd/MM/yyyy";
    private String TIME_PATTERN = "HH:mm";

    /**
     * The controller supplies the active feed, which is used for the item, the custom translations
     * and map display. The layout direction is fixed at construction time.
     */
    public EventsDetailsFragment(IFragmentListController controller) {
        mController = controller;
        mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        //Application's language orientation
        mGravity = mIsRtl ? Gravity.RIGHT : Gravity.LEFT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both patterns must be resolved before populateView runs, because getDateTimeList formats
        // with them. A null or empty translation keeps the default pattern.
        String datePattern = LocalizationManager.getInstance().getTranslatedString(SHORT_DATE_LOCALIZATION,
                mController.getActiveFeed().getCustomTranslation(), null);
        String timePattern = LocalizationManager.getInstance().getTranslatedString(SHORT_TIME_LOCALIZATION,
                mController.getActiveFeed().getCustomTranslation(), null);
        if (datePattern != null && datePattern.length() > 0) {
            DATE_PATTERN = datePattern;
        }
        if (timePattern != null && timePattern.length() > 0) {
            TIME_PATTERN = timePattern;
        }
        // Runs after the HTML description has been clipped. It makes show_more visible and, if the
        // plain-text description is showing, caps that view to the line count in message.what.
        // Returning false lets the Handler's own handleMessage run as well.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                // getView() returns null once the fragment's view is gone, so a late message is
                // ignored.
                View root = getView();
                if (root != null) {
                    View  view = root.findViewById(R.id.show_more);
                    view.setVisibility(View.VISIBLE);
                    View desc = root.findViewById(R.id.description);
                    if (desc != null && desc.getVisibility() != View.GONE) {
                        ((TextView)desc).setMaxLines(message.what);
                    }
                }
                return false;
            }
            
        });
        final View content = inflater.inflate(R.layout.events_container, container, false);
        // Requires an "item_index" int in the arguments and an active feed that is an
        // IEventsFeedData. The item is kept in a field so buildActions can use it later.
        mEventItemData = ((IEventsFeedData)mController.getActiveFeed()).getFeedItem(getArguments().getInt("item_index"));

        populateView(content, mEventItemData);

        // Called after populateView, so the dynamically added detail rows and buttons are already
        // in the tree passed to it.
        LayoutApplier.getInstance().applyColors(content);

        return content;
    }

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		// In single-pane display the actions are cleared on resume; in multi-pane display they are
		// kept.
		setClearActionsOnResume(!multiPaneDisplay);
	}

	@Override
	public boolean isMultiPaneDisplay() {
        // Returns false whatever value was passed to setMultiPaneDisplay.
        return false;
	}

    private void populateView(final View container, IEventsFeedItemData itemData) {
        final View title = setTextIfNotEmpty(container, R.id.title, itemData.getTitle());
        if (title != null) {
            ((TextView)title).setLineSpacing(0, 1);
        }
        String descriptionString = itemData.getDescription();

        final TextView showMore = (TextView) container.findViewById(R.id.show_more);
        // This is null when the plain description is blank, because setTextIfNotEmpty hides the
        // view and returns null. The two later branches look the view up again for that reason.
        final EllipsizingTextView description = (EllipsizingTextView) setTextIfNotEmpty(container, R.id.description , descriptionString);
        final SizeChangedListenerWebView descriptionHtml = (SizeChangedListenerWebView) container.findViewById(R.id.descriptionHTML);

        // Three cases. A non-blank plain description wins. Otherwise a non-blank decorated HTML
        // description goes to the WebView. Otherwise both views are hidden.
        if (!Utils.Strings.isBlankString(descriptionString)) {
            descriptionHtml.setVisibility(View.GONE);
            description.setVisibility(View.VISIBLE);

            // Sets the text again with clickable links, each handled by an EventsLinkedText
            // instance.
            TwitterUtils.setTextLinks(description, descriptionString, new EventsLinkedText(), container);
            // The line count is only known after layout, so the check waits for a size change. For
            // example, with a resource maximum of 5 and text that lays out to 8 lines, the view
            // shows 5 lines and a "read more" link that lifts the cap.
            description.setmOnSizeChangedListener(new OnSizeChangedListener() {

                @Override
                public void onSizeChanged(int w, int h) {
                    int maxLinesDisplay = getResources().getInteger(R.integer.description_lines_max);
                    if (description.getLayout() != null) {
                        int currentLinesNum = description.getLayout().getLineCount();
                        if (currentLinesNum > maxLinesDisplay) {
                            description.setMaxLines(maxLinesDisplay);
                            showMore.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextAboutUsReadMore", getCustomTranslation(), null));
                            showMore.setVisibility(View.VISIBLE);

                            showMore.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showMore.setVisibility(View.GONE);
                                    description.setMaxLines(Integer.MAX_VALUE);
                                }

                            });
                        }
                        // The listener is removed only once a layout exists, so the check runs
                        // once. If getLayout() is still null, the listener stays and retries on
                        // the next size change.
                        description.setmOnSizeChangedListener(null);

                    }
                }

            });
        } else if (!Utils.Strings.isBlankString(itemData.getDecoratedDescription())) {
            View viewDescription = description;
            if (viewDescription == null) {
                viewDescription = container.findViewById(R.id.description);
            }
            if (viewDescription != null) {
                viewDescription.setVisibility(View.GONE);
            }
            descriptionHtml.setVisibility(View.VISIBLE);

            // Removes iframe tags before the markup is wrapped with styling and direction.
            descriptionString = clearTags(itemData.getDecoratedDescription());

            descriptionString = Utils.UI.wrapHTMLWithStyle(getResources(), descriptionString, mIsRtl, null, null);
            // A null base URL and explicit "UTF-8" encoding, so the HTML string is decoded the
            // same way the Java string was produced.
            descriptionHtml.loadDataWithBaseURL(null, descriptionString, "text/html", "UTF-8", null);
            descriptionHtml.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            //Software rendering on Kindle devices
            if (DeviceSettings.isKindle()) {
            	descriptionHtml.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            descriptionHtml.setHorizontalScrollBarEnabled(false);
            // Intercepts every link in the HTML. "tel:" links open the dialer with the number
            // filled in. Everything else opens in the internal browser. Returning true stops the
            // WebView from navigating itself.
            descriptionHtml.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Lower-cased so a scheme such as "TEL:" is matched too.
                    if (url.toLowerCase().startsWith("tel:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                    }
                    else
                    {
                        Utils.Navigation.openInternalBrowser(getActivity(), url, true);
                    }

                    return true;
                }
            });
            // Approximates the line limit as 24dp per line. With a maximum of 5, content taller
            // than 120dp in pixels is clipped to that height. "Read more" restores WRAP_CONTENT
            // and requests a new layout. The listener is removed after the first clip.
            descriptionHtml.setOnSizeChangedListener(new OnSizeChangedListener() {

                @Override
                public void onSizeChanged(int w, int h) {
                    int maxLinesDisplay = getResources().getInteger(R.integer.description_lines_max);
                    if (h > maxLinesDisplay * Utils.UI.convertDpToPx(24)) {
                        descriptionHtml.getLayoutParams().height = maxLinesDisplay * Utils.UI.convertDpToPx(24);
                        showMore.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextAboutUsReadMore", getCustomTranslation(), null));
                        showMore.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMore.setVisibility(View.GONE);
                                descriptionHtml.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                                descriptionHtml.requestLayout();
                            }
                        });
                        descriptionHtml.setOnSizeChangedListener(null);
                        // show_more becomes visible through the handler callback, which runs on a
                        // later pass of the message loop rather than inside this size callback.
                        mHandler.sendEmptyMessage(maxLinesDisplay);
                    }
                }
            });
        } else {
            View viewDescription = description;
            if (viewDescription == null) {
                viewDescription = container.findViewById(R.id.description);
            }
            if (viewDescription != null) {
                viewDescription.setVisibility(View.GONE);
            }
            // The WebView may be absent from the layout here, so it is null-checked before hiding.
            if (descriptionHtml != null) {
                descriptionHtml.setVisibility(View.GONE);
            }
        }

        // AQuery scoped to this container is used only to look up the image view by id.
        final AQuery loader = new AQuery(container);

        View imageView = loader.id(R.id.image).getImageView();
        // The loaded bitmap is scaled to at most the shorter screen side minus the container
        // padding on both sides, and to at most the configured maximum height. For example, on a
        // 1080x1920 screen with 16px padding, the width bound is 1080 - 32 = 1048.
        ImageLoader.getInstance().loadImage((ImageView) imageView, itemData.getImageUrl(), new ImageLoaderCallback() {
            @Override
            public void success(String url, ImageView iv, Bitmap bm, int status) {
                Resources res = getResources();
                Point dimension = Utils.UI.getScreenDimensions(getActivity(), null, null);
                // The shorter side is used so the width bound also fits after a rotation.
                int validDimension = dimension.x < dimension.y ? dimension.x : dimension.y;
                iv.setImageBitmap(Utils.UI.getBitmap (bm, validDimension - res.getDimensionPixelSize(R.dimen.events_details_container_padding)
                            * 2, res.getDimensionPixelSize(R.dimen.events_details_image_max_height), false));
            }
        });
        if (imageView != null) {
	        // Assumes the image's parent is a LinearLayout, since the params are cast to that
	        // type.
	        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
	        //Application's language orientation
	        imageParams.gravity = mGravity;
        }

        // Must run after mEventItemData is set, because it ends by calling buildActions, which
        // reads that field.
        setActionButtons(container.findViewById(R.id.buttons_layout), itemData);
        addDetails(container.findViewById(R.id.container), itemData);
    }

    private String clearTags(String descriptionString) {
        return Utils.Strings.removeTag(descriptionString, "iframe");
    }

    /**
     * Appends up to four rows in a fixed order: date, time, location, venue. A row is skipped when
     * its list is null or empty. Both the row layout and the inner entry layout follow the RTL
     * flag.
     */
    private void addDetails(View view, IEventsFeedItemData itemData) {
        if (view != null && view instanceof ViewGroup) {

            int contentId;
            if (mIsRtl) {
                contentId = R.layout.event_feature_item_rtl;
            } else {
                contentId = R.layout.event_feature_item_ltr;
            }

            // The RTL or LTR hours layout, chosen to match the direction.
            int hoursLayoutRes;

            if (mIsRtl) {
                hoursLayoutRes = R.layout.event_item_hours_rtl;
            } else {
                hoursLayoutRes = R.layout.event_item_hours_ltr;
            }

            ViewGroup container = (ViewGroup) view;
            LayoutInflater inflater = LayoutInflater.from(view.getContext());

            // The returned array always has two slots, because it is created before anything that
            // can fail. Either slot may be null, which createDetailView treats as no row.
            List<TitleDesc>[] dateTime = getDateTimeList(itemData);

            //Date
            List<TitleDesc> data = dateTime[0];
            View child = createDetailView(data, R.drawable.events_calendar, inflater, contentId, hoursLayoutRes);
            if (child != null) {
                container.addView(child);
            }

            //Time
            data = dateTime[1];
            child = createDetailView(data, R.drawable.events_clock, inflater, contentId, hoursLayoutRes);
            if (child != null) {
                container.addView(child);
            }

            //Location
            data = getLocationString(itemData);
            child = createDetailView(data, R.drawable.events_venue, inflater, contentId, hoursLayoutRes);
            if (child != null) {
                container.addView(child);
            }

            //Venue
            data = getVenueString(itemData);
            child = createDetailView(data, R.drawable.events_map, inflater, contentId, hoursLayoutRes);
            if (child != null) {
                container.addView(child);
            }
        }
    }

    /**
     * Inflates one row with the given icon and fills its inner container with one entry per
     * TitleDesc. The title goes to days_text and the optional description to hours_text. It
     * returns null for a null or empty list, so the caller adds nothing.
     */
    private View createDetailView(List<TitleDesc> data, int imageRes, LayoutInflater inflater, int containerResId, int contentResId) {
        View container = null;
        if (data != null && data.size() > 0) {
            container = inflater.inflate(containerResId, null);

            ImageView iv = (ImageView)container.findViewById(R.id.icon);
            iv.setImageResource(imageRes);

            ViewGroup content = (ViewGroup) container.findViewById(R.id.container);

            for (TitleDesc pair : data) {
                View pairDisplay = inflater.inflate(contentResId, null);
                // Clears the entry layout's own padding so the stacked entries sit flush inside
                // the row.
                pairDisplay.setPadding(0, 0, 0, 0);
                setTextIfNotEmpty(pairDisplay, R.id.days_text, pair.mTitle);
                // A null mDesc hides hours_text through setTextIfNotEmpty, leaving only the title.
                setTextIfNotEmpty(pairDisplay, R.id.hours_text, pair.mDesc);

                content.addView(pairDisplay);
            }
        }
        return container;
    }

    /**
     * Only the first event time is used. Slot 0 holds the date entries and slot 1 holds the time
     * entries, and there are four cases. All-day: the date, plus " - " and the end date when it
     * falls on another day. No end: the date with the start time, for example "18:00 (GMT+2)".
     * Same day: the date alone, plus a time entry such as "18:00 - 20:00 (GMT+2)". Different days:
     * start, a "valid until" label, then end, all in slot 0.
     */
    private List<TitleDesc>[] getDateTimeList(IEventsFeedItemData itemData) {
        List<TitleDesc>[] dateTimeArray = null;
        try {
            dateTimeArray = new List[2];
            if (itemData != null && itemData.getTimes() != null && itemData.getTimes().size() > 0) {
                IEventTime eventTime = itemData.getTimes().get(0);

                if (eventTime != null && eventTime.getStartLocal() != null) {
                    // Uses the device's default time zone and locale. The offset shown next to
                    // each time comes from the event data instead.
                    Calendar start =  Calendar.getInstance();
                    Calendar end = null;
                    start.setTimeInMillis(eventTime.getStartLocal().getLocalTime());
                    if (eventTime.getEndLocal() != null) {
                        end = Calendar.getInstance();
                        end.setTimeInMillis(eventTime.getEndLocal().getLocalTime());
                    }
                    // A single formatter is reused and switched with applyPattern, so each format
                    // call uses whichever pattern was applied last.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_PATTERN);
                    if (itemData.isAllDayEvent()) {

                        StringBuilder builder = new StringBuilder(dateFormatter.format(start.getTime()));
                        if (end != null && shouldAppendEnd(start, end, DATES_COMPARE_PARAMS)) {
                            builder.append(" - ").append(dateFormatter.format(end.getTime()));
                        }
                        TitleDesc td = new TitleDesc();
                        td.mTitle = builder.toString();

                        List<TitleDesc> dateList = new LinkedList<TitleDesc>();
                        dateList.add(td);
                        dateTimeArray[0] = dateList;
                    } else if (end == null){

                        TitleDesc td = new TitleDesc();
                        td.mTitle = dateFormatter.format(start.getTime());

                        // From here on the formatter prints times, not dates.
                        dateFormatter.applyPattern(TIME_PATTERN);
                        StringBuilder builder = new StringBuilder(dateFormatter.format(start.getTime()));
                        appendGMT(builder, eventTime.getStartLocal().getTimeZoneOffset());
                        td.mDesc = builder.toString();

                        List<TitleDesc> dateList = new LinkedList<TitleDesc>();
                        dateList.add(td);
                        dateTimeArray[0] = dateList;
                    } else if (!shouldAppendEnd(start, end, DATES_COMPARE_PARAMS)){

                        TitleDesc td = new TitleDesc();
                        td.mTitle = dateFormatter.format(start.getTime());

                        List<TitleDesc> dateList = new LinkedList<TitleDesc>();
                        dateList.add(td);
                        dateTimeArray[0] = dateList;

                        dateFormatter.applyPattern(TIME_PATTERN);

                        StringBuilder builder = new StringBuilder(dateFormatter.format(start.getTime()));
                        // The end time is printed only when it differs from the start in day,
                        // year, hour or minute. A zero-length event shows just "18:00 (GMT+2)".
                        if (shouldAppendEnd(start, end, HOURS_COMPARE_PARAMS)) {
                            builder.append(" - ").append(dateFormatter.format(end.getTime()));
                        }
                        // Only the start's offset is printed, even when the end carries its own
                        // offset.
                        appendGMT(builder, eventTime.getStartLocal().getTimeZoneOffset());


                        TitleDesc td1 = new TitleDesc();
                        td1.mTitle = builder.toString();

                        List<TitleDesc> timeList = new LinkedList<TitleDesc>();
                        timeList.add(td1);
                        dateTimeArray[1] = timeList;
                    } else {

                        List<TitleDesc> dateList = new LinkedList<TitleDesc>();

                        TitleDesc td = new TitleDesc();
                        td.mTitle = dateFormatter.format(start.getTime());

                        dateFormatter.applyPattern(TIME_PATTERN);
                        StringBuilder builder = new StringBuilder(dateFormatter.format(start.getTime()));
                        appendGMT(builder, eventTime.getStartLocal().getTimeZoneOffset());
                        td.mDesc = builder.toString();

                        dateList.add(td);

                        TitleDesc td1 = new TitleDesc();
                        td1.mTitle = LocalizationManager.getInstance().getTranslatedString("HtmlTextCouponsValidUntil",
                        		mController.getActiveFeed().getCustomTranslation(), null);
                        dateList.add(td1);

                        // The date pattern is restored here because the formatter was switched to
                        // the time pattern above. Without this, the end date would print as a
                        // time.
                        dateFormatter.applyPattern(DATE_PATTERN);
                        TitleDesc td2 = new TitleDesc();
                        td2.mTitle = dateFormatter.format(end.getTime());

                        dateFormatter.applyPattern(TIME_PATTERN);
                        StringBuilder builderEnd = new StringBuilder(dateFormatter.format(end.getTime()));
                        appendGMT(builderEnd, eventTime.getEndLocal().getTimeZoneOffset());
                        td2.mDesc = builderEnd.toString();

                        dateList.add(td2);

                        dateTimeArray[0] = dateList;
                    }
                }
            }

        } catch (Exception e) {
            // An invalid localized pattern makes SimpleDateFormat throw an
            // IllegalArgumentException. That is logged, and whatever slots were filled are
            // returned, so the rows are missing instead of the screen failing.
            Utils.Log.e("EventsDetailsFragment", "Date Exception", e);
        }
        return dateTimeArray;
    }

    /**
     * Returns true when any listed field differs, stopping at the first difference. For example,
     * with DATES_COMPARE_PARAMS, DAY_OF_YEAR 120 against 121 gives true. A null end or null params
     * leave result true, so the method returns false.
     */
    private static boolean shouldAppendEnd(Calendar start, Calendar end, int[] dateParams) {
        boolean result = true;
        if (end != null && dateParams != null) {
            result = true;
            for (int i = 0; i < dateParams.length && result; i++) {
                if (start.get(dateParams[i]) == end.get(dateParams[i])) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return !result;
    }

    /**
     * The offset is a whole number of hours. 2 gives " (GMT+2)", -5 gives " (GMT-5)" because the
     * minus sign comes from the int itself, and 0 gives " (GMT)".
     */
    private static void appendGMT(StringBuilder sb, int gmtOffset) {
        if (sb != null) {
            sb.append(" (GMT");
            if (gmtOffset != 0) {
                if (gmtOffset > 0) {
                    sb.append('+');
                }
                sb.append(gmtOffset);
            }
            sb.append(")");
        }
    }

    /**
     * Returns a single-entry list holding the location text, or null when it is blank, which
     * suppresses the row.
     */
    private List<TitleDesc> getLocationString(IEventsFeedItemData itemData) {
        List<TitleDesc> location = null;
        if (itemData != null && !Utils.Strings.isBlankString(itemData.getLocation())) {
            TitleDesc td = new TitleDesc();
            td.mTitle = itemData.getLocation();

            location = new LinkedList<TitleDesc>();
            location.add(td);
        }
        return location;
    }

    /**
     * Joins street, city, state and country with ", ", skipping blank parts. A blank street with
     * city "Paris" and country "France" gives "Paris, France". Returns null when every part is
     * blank.
     */
    private List<TitleDesc> getVenueString(IEventsFeedItemData itemData) {
        List<TitleDesc> venue = null;

        if (itemData != null && itemData.getVenue() != null) {
            StringBuilder sb = new StringBuilder();
            appendIfNotEmpty(sb, itemData.getVenue().getStreet());
            appendIfNotEmpty(sb, itemData.getVenue().getCity());
            appendIfNotEmpty(sb, itemData.getVenue().getState());
            appendIfNotEmpty(sb, itemData.getVenue().getCountry());

            if (sb.length() > 0) {
                TitleDesc td = new TitleDesc();
                td.mTitle = sb.toString();

                venue = new LinkedList<TitleDesc>();
                venue.add(td);
            }
        }
        return venue;
    }

    private static void appendIfNotEmpty(StringBuilder sb, String value) {
        if (sb != null && !Utils.Strings.isBlankString(value)) {
            // The separator goes only before the second and later values, so the result never
            // starts with a comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(value);
        }
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        super.buildActions(pageEnvironment);

        if (mEventItemData != null) {
            List<Action> actions = new LinkedList<IPageEnvironment.Action>();

            final SocialInfo info = mEventItemData.getSocialInfo();
            if (info != null){
                actions.add(new Action.Builder()
                .setActionResponder(new ActionResponder() {

                    @Override
                    public void onActionPressed(Action action) {
                        Utils.UI.openShareIntent(info, null, getActivity(), getCustomTranslation());
                    }
                })
                .setActionTitle("HtmlTextShareButtonText", getCustomTranslation())
                .setActionIcon(R.drawable.ic_action_share)
                .setActionId(IPageEnvironment.Action.ACTION_SHARE)
                .setActionPriority(4)
                .build());
            }

            final IVenue venue = mEventItemData.getVenue();
            if (venue != null && venue.hasGPSMapLocation()) {
                actions.add(new Action.Builder()
                .setActionResponder(new ActionResponder() {

                    @Override
                    public void onActionPressed(Action action) {
                        openVenue(venue, mEventItemData);
                    }
                })
                .setActionTitle("HtmlTextShowOnMapButtonStr", getCustomTranslation())
                .setActionId(IPageEnvironment.Action.ACTION_MAP)
                .setActionPriority(2)
                .build());
            }

            List<IEventTime> times = mEventItemData.getTimes();
            // Only null is checked, so the calendar action is offered even for an empty time list.
            // addToCalendar then sends no begin or end time.
            if (times != null) {
                actions.add(new Action.Builder()
                .setActionResponder(new ActionResponder() {

                    @Override
                    public void onActionPressed(Action action) {
                        addToCalendar(mEventItemData);
                    }
                })
                .setActionTitle("HtmlTextEventsAdd2CalStr", getCustomTranslation())
                .setActionId(IPageEnvironment.Action.ACTION_ADD_TO_CALENDAR)
                .setActionPriority(1)
                .build());
            }

            final String ticketUrl = mEventItemData.getTicketUrl();
            if (!Utils.Strings.isBlankString(ticketUrl)) {
                actions.add(new Action.Builder()
                .setActionResponder(new ActionResponder() {

                    @Override
                    public void onActionPressed(Action action) {
                        Utils.Navigation.openInternalBrowser(getActivity(), ticketUrl, true);
                    }
                })
                .setActionTitle("HtmlTextEventsTicketStr", getCustomTranslation())
                .setActionId(IPageEnvironment.Action.ACTION_BUY_TICKET)
                .setActionPriority(3)
                .build());
            }

            // All collected actions are handed over in one call, which may be an empty list.
            pageEnvironment.addActions(actions);
        }
    }

    /**
     * Builds the in-layout buttons in the order share, map, calendar, ticket, using the same
     * conditions as buildActions. removeAllViews makes repeated calls replace the buttons rather
     * than duplicate them. If the container is not a FlowLayout, neither the buttons nor
     * buildActions run from here.
     */
    private void setActionButtons(View buttonsContainer, final IEventsFeedItemData itemData) {
        if (itemData != null && buttonsContainer != null && buttonsContainer instanceof FlowLayout) {

            ((FlowLayout) buttonsContainer).removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(buttonsContainer.getContext());

            final SocialInfo info = itemData.getSocialInfo();
            if (info != null){
                View share = createActionButton(inflater, R.drawable.share, "HtmlTextShareButtonText");
                share.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        Utils.UI.openShareIntent(info, null, getActivity(), getCustomTranslation());
                    }

                });
                ((FlowLayout) buttonsContainer).addView(share);
            }

            final IVenue venue = itemData.getVenue();
            if (venue != null && venue.hasGPSMapLocation()) {
                View showOnMap = createActionButton(inflater, R.drawable.show_on_map, "HtmlTextShowOnMapButtonStr");
                showOnMap.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        openVenue(venue, itemData);
                    }

                });
                ((FlowLayout) buttonsContainer).addView(showOnMap);
            }

            List<IEventTime> times = itemData.getTimes();
            if (times != null) {
                View addToCalendar = createActionButton(inflater, R.drawable.events_add2cal, "HtmlTextEventsAdd2CalStr");
                addToCalendar.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        addToCalendar(itemData);
                    }

                });
                ((FlowLayout) buttonsContainer).addView(addToCalendar);
            }

            final String ticketUrl = itemData.getTicketUrl();
            if (!Utils.Strings.isBlankString(ticketUrl)) {
                View ticket = createActionButton(inflater, R.drawable.events_ticket_small, "HtmlTextEventsTicketStr");
                ticket.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        Utils.Navigation.openInternalBrowser(getActivity(), ticketUrl, true);
                    }

                });
                ((FlowLayout) buttonsContainer).addView(ticket);
            }

            //Update Action bar menu
            buildActions(Injector.getInstance().inject(IPageEnvironment.class));
        }
    }

    /**
     * The active feed's translation overrides, passed to every localized string lookup on this
     * screen.
     */
    protected JSONObject getCustomTranslation() {
        return mController.getActiveFeed().getCustomTranslation();
    }

    /**
     * The marker label uses only street and city: "street, city", the city alone, or the street
     * alone (possibly null) when the city is blank. State and country are left out, unlike the
     * venue row.
     */
    private void openVenue(IVenue venue, IEventsFeedItemData itemData) {
        if (venue != null && itemData != null) {
            String address = venue.getStreet();
            if (!Utils.Strings.isBlankString(venue.getCity())) {
                if (!Utils.Strings.isBlankString(address)) {
                    address += ", " + venue.getCity();
                } else {
                    address = venue.getCity();
                }
            }

            List<IMapDisplay.MapMarker> marker = new ArrayList<IMapDisplay.MapMarker>();
            marker.add(new IMapDisplay.MapMarker(venue.getLat(), venue.getLon(), itemData.getTitle(), address));
            mController.showMap(getActivity(), marker);
        }
    }

    /**
     * Chooses the RTL or LTR button layout, then sets the icon and the translated label for the
     * given key.
     */
    private View createActionButton(LayoutInflater inflater, int iconId, String keyText) {
        View button = inflater.inflate(mIsRtl ? R.layout.button_share_rtl : R.layout.button_share, null);
        ((ImageView)button.findViewById(R.id.share_button_icon)).setImageResource(iconId);
        ((TextView)button.findViewById(R.id.share_button_text))
                .setText(LocalizationManager.getInstance().getTranslatedString(keyText, mController.getActiveFeed().getCustomTranslation(), null));
        return button;
    }

    /**
     * Shows and returns the TextView when the text is non-blank, applying mGravity. Otherwise it
     * hides the view, including any view that is not a TextView, and returns null. It also returns
     * null when the id is not found.
     */
    private TextView setTextIfNotEmpty(View root, int resId, String text) {
        View view = root.findViewById(resId);
        if (view != null) {
            if (!Utils.Strings.isBlankString(text) && view instanceof TextView) {
                view.setVisibility(View.VISIBLE);
                ((TextView)view).setText(text);
                ((TextView)view).setGravity(mGravity);
                return (TextView) view;
            }
            view.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * One entry of a detail row. mTitle fills days_text, and mDesc, when set, fills hours_text.
     */
    private static class TitleDesc {
        String mTitle;
        String mDesc;
    }

    /**
     * newInstance gives each link its own handler. A click opens that link's mLink in the internal
     * browser.
     */
    private class EventsLinkedText extends LinkedText {
        @Override
        public LinkedText newInstance() {
            return new EventsLinkedText();
        }

        @Override
        public void onClick(View widget) {
            Utils.Navigation.openInternalBrowser(getActivity(), mLink, true);
        }

    }

    private void addToCalendar(IEventsFeedItemData itemData) {
        // ACTION_EDIT with the calendar event item type asks a calendar app to open a prefilled
        // new event. The extra keys are the names that screen reads.
        Intent calIntent = new Intent(Intent.ACTION_EDIT);
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra("title", itemData.getTitle());

        CharSequence desc = itemData.getDescription();
        if (TextUtils.isEmpty(desc)) {
            // Without a plain description, the HTML description is sent with its tags stripped, so
            // the calendar gets readable text.
            desc = Utils.Strings.stripHTMLTags(itemData.getDecoratedDescription());
        }

        calIntent.putExtra("description", desc);
        calIntent.putExtra("eventLocation", itemData.getLocation());

        List<IEventTime> times = itemData.getTimes();
        if (times != null && times.size() > 0) {
            // As on screen, only the first time entry is used. A null start or end simply leaves
            // that extra out.
            IEventTime eventTime = times.get(0);

            addHour(eventTime.getStartLocal(), calIntent, "beginTime");
            addHour(eventTime.getEndLocal(), calIntent, "endTime");

        }
        // The device's zone is declared here because addHour expresses both times relative to it.
        calIntent.putExtra("calendar_timezone", TimeZone.getDefault().getID());
        calIntent.putExtra("allDay", itemData.isAllDayEvent());

        getActivity().startActivity(calIntent);
    }

    /**
     * Adjusts the event's local time by the device's offset at that instant, then removes the
     * event's own offset in hours. With a device offset of +1h and an event offset of +3, the
     * value moves by +3,600,000 - 10,800,000 = -7,200,000 ms. Values of zero or less are passed
     * through unchanged.
     */
    private static void addHour(EventHour eventTime, Intent intent, String key) {
        if (eventTime != null) {
            long gmt = eventTime.getLocalTime();
            if (gmt > 0) {
            	//Add current timezone
            	gmt += TimeZone.getDefault().getOffset(gmt);
            	//Remove time zone offset from event time to get eventTime true date
            	gmt -= eventTime.getTimeZoneOffset() * 1000 * 60 * 60; //hours to milliseconds
            }
            intent.putExtra(key, gmt);
        }
    }

}
