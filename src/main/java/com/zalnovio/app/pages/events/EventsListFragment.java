/*
 * Renders the events list as rows of one type with left-to-right and right-to-left layouts.
 * processNewRowType finds a new row's views once and tags the row with a holder, and bindRow later
 * reads that holder to fill in an item's date, title, venue, time range, ticket and map icons and
 * image. onCreateView may replace the shared time pattern before the base class builds the view,
 * and the row formatter in bindRow reads that pattern.
 */
package com.zalnovio.app.pages.events;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsListFragment extends BaseListFragment<IEventsPageData.IEventsFeedItemData> {
    
    /**
     * Static and not final, so a pattern set by one instance's onCreateView stays in force for
     * every later instance; the default is the 24-hour hours:minutes form.
     */
    private static String TIME_PATTERN = "HH:mm";
    public static final String SHORT_TIME_LOCALIZATION = "_shortTimeUNI";
    
    private static class EventsViewHolder {
        TextView mDate;
        ImageView mBackgroundImage;
        TextView mMonth;
        TextView mDay;
        TextView mYear;
        TextView mTitle;
        TextView mVenueName;
        ImageView mTickets;
        ImageView mLocation;
        AQuery mQuery;
    }
    
    public EventsListFragment(final IFragmentListController controller) {
        super(controller);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // A null fallback or an empty translation keeps the current pattern, which may be one set
	    // earlier by another instance rather than the default.
	    String timePattern = getFeedTranslatedString(SHORT_TIME_LOCALIZATION, null);
	    
	    if (timePattern != null && timePattern.length() > 0){
	        TIME_PATTERN = timePattern;
	    }
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
    @Override
    public View getNoItemsView(final LayoutInflater inflater, final ViewGroup parent) {
        return createEmptyView(inflater, parent, "HtmlTextEventsNoEventsStr",R.drawable.event_not_events_display);
    }    
	
	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
	    HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
	    // Row type 0 is the only type; the second layout in the pair is the _rtl variant of the
	    // first.
	    layouts.put(0, new Pair<Integer, Integer>(R.layout.events_page_list_item, R.layout.events_page_list_item_rtl));
	    return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
	    EventsViewHolder holder = new EventsViewHolder();
	    holder.mBackgroundImage = (ImageView) rowView.findViewById(R.id.item_image);
        holder.mMonth = (TextView) rowView.findViewById(R.id.item_month);
        holder.mDay = (TextView) rowView.findViewById(R.id.item_day);
        holder.mYear = (TextView) rowView.findViewById(R.id.item_year);
        holder.mTitle = (TextView) rowView.findViewById(R.id.item_title);
        holder.mVenueName = (TextView) rowView.findViewById(R.id.item_location);
        holder.mTickets = (ImageView) rowView.findViewById(R.id.item_ticket_image);
        holder.mLocation = (ImageView) rowView.findViewById(R.id.item_location_image);
        holder.mDate = (TextView) rowView.findViewById(R.id.date);
        holder.mQuery = new AQuery(holder.mBackgroundImage);
        // Stored under VIEW_HOLDER_TAG so that bindRow can fetch the cached views instead of
        // looking them up on every bind.
        rowView.setTag(VIEW_HOLDER_TAG, holder);        
	}

	@Override
	public void bindRow(View rowView, int rowType,
			final IEventsPageData.IEventsFeedItemData object, int position, ViewGroup viewGroup) {
	    EventsViewHolder holder = (EventsViewHolder)rowView.getTag(VIEW_HOLDER_TAG);
	    // The calendar uses the device's default time zone, so the day, month and year shown
	    // follow the device, while the time range below comes from the event's local hours.
	    Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(object.getTime());
        
        int day = cal.get(Calendar.DAY_OF_MONTH);
	    int month = cal.get(Calendar.MONTH);
	    int year = cal.get(Calendar.YEAR);
        
        holder.mDay.setText(Integer.toString(day));
        // Calendar.MONTH is zero-based, so March gives 2 and the lookup key becomes "_month3s".
        holder.mMonth.setText(getFeedTranslatedString("_month" + (month+1) + "s",null));
        holder.mYear.setText(Integer.toString(year));
		setValueIfNotEmpty(holder.mTitle, object.getTitle());
		setValueIfNotEmpty(holder.mVenueName, object.getLocation());

		SimpleDateFormat dateFormatter = new SimpleDateFormat(TIME_PATTERN);		
		// Hidden first because row views are reused; it becomes visible again only when a time
		// string is built below.
		holder.mDate.setVisibility(View.GONE);
		if (!object.isAllDayEvent()) {
			List<IEventsPageData.IEventTime> times = object.getTimes();
			if (times != null && times.size() > 0) {
					// Only the first entry of the list is shown.
					IEventsPageData.IEventTime eventTime = times.get(0);
					IEventsPageData.IEventTime.EventHour mStartHour = eventTime.getStartLocal();
			        int gmtOffset = eventTime.getStartLocal().getTimeZoneOffset();
					StringBuilder time = new StringBuilder(dateFormatter.format(mStartHour.getLocalTime()));
					IEventsPageData.IEventTime.EventHour mEndHour = eventTime.getEndLocal();
					if (mEndHour != null){
						time.append(" - ");
						time.append(dateFormatter.format(mEndHour.getLocalTime()));
					}
					// For a start of 18:00, an end of 20:30 and an offset of 2, the text is "18:00
					// - 20:30 (GMT+2)"; an offset of 0 gives "(GMT)", and a negative offset keeps
					// its own minus sign, as in "(GMT-5)".
					time.append(" (GMT");
			        if (gmtOffset != 0) {
			            if (gmtOffset > 0) {
			                time.append('+');
			            }
			            time.append(gmtOffset);
			        }
			        time.append(")");
					holder.mDate.setText(time.toString());
					holder.mDate.setVisibility(View.VISIBLE);
			}
		}
		
	    setValueIfNotEmpty(holder.mTickets, object.getTicketUrl());
	    // Visibility is set in both cases so that a reused row does not keep the map icon from an
	    // earlier item.
	    int mapVisibility = View.GONE;
	    if (object.getVenue() != null && object.getVenue().hasGPSMapLocation()) {
	        mapVisibility = View.VISIBLE;
	    } 
		holder.mLocation.setVisibility(mapVisibility);
		
		if (!Utils.Strings.isBlankString(object.getImageUrl())){
			ImageLoader.getInstance().loadImage(holder.mBackgroundImage, object.getImageUrl());
		}
	}
}
