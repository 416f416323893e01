package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * a this interface represents the page data structure for events page type.
 *
 */
public interface IEventsPageData extends IPageData<IEventsPageData.IEventsFeedData> {
    /**
     * @return the style of the layout for the entire page.
     */
    public int getLayout();

    /**
     * represents the event item view.
     */
    public interface IEventsFeedItemData{
        /**
         * @return get the title of the event.
         */
        public String getTitle();
        
        /**
         * @return get the plain text description of the event.
         */
        public String getDescription();
        
        /**
         * @return get the html formatted description of the event.
         */
        public String getDecoratedDescription();
        
        /**
         * @return get the url of the image for this event.
         */
        public String getImageUrl();
        
        /**
         * @return get the location for the event.
         */
        public String getLocation();
        
        /**
         * @return get the social info for the event.
         */
        public SocialInfo getSocialInfo();

        /**
         * get the owner of the event
         * @return the owner of the event if exists, null otherwise
         */
        public IOwner getOwner();

        /**
         * get the ticket url for the event that is used for buying tickets
         * @return the ticket url if exists, null otherwise
         */
        public String getTicketUrl();

        /**
         * @return return start event start time
         */
        public long getTime();
        /**
         * @return return start event start time as Timezone offset
         */
        public int getTimeZoneOffset();
        /**
         * @return if the event is all day event or not.
         */
        public boolean isAllDayEvent();
        /**
         * @return get times events
         */
        public List<IEventTime> getTimes();
        /**
         * get the venue of the event
         * @return the venue if exists, null otherwise
         */
        public IVenue getVenue();
    }
    
    /**
     * this interface represents an owner of an event.
     */
    public interface IOwner{

        /**
         * @return get the id of the owner
         */
        public String getId();

        /**
         * @return get the url of the owner photo
         */
        public String getImageUrl();

        /**
         * @return get the name of the owner
         */
        public String getName();
    }

    /**
     * this class represents the venue of an event.
     */
    public interface IVenue{
        /**
         * @return the city of the venue
         */
        public String getCity();

        /**
         * @return the country of the venue
         */
        public String getCountry();

        /**
         * @return the state of the venue
         */
        public String getState();

        /**
         * @return the street of the venue
         */
        public String getStreet();
        
        /**
         * @return the latitude of the GPS location
         */
        public double getLat();
        
        /**
         * @return the longitude of the GPS location
         */
        public double getLon();
        
        /**
         * @return returns true if the venue has valid latitude and longitude that can be used to display map
         */
        public boolean hasGPSMapLocation();
    }

    /**
     * this interface represents event dates.
     */
    public interface IEventTime{
        /**
         * hold the information about the time of the event
         */
        public static class EventHour{
            /**
             * Stored as given; the parser passes values that fixTime has already shifted.
             */
            private long mTime;
            private int mOffset;
            /**
             * constructor the hold the time data
             * @param time - the local time
             * @param gmtOffset - gmt offset
             */
            public EventHour(long time, int gmtOffset){
                mTime = time;
                mOffset = gmtOffset;
            }
            /**
             * @return get local time
             */
            public long getLocalTime(){
                return mTime;
            }
            /**
             * @return get the GMT offset
             */
            public int getTimeZoneOffset(){
                return mOffset;
            }
        }
        /**
         * @return get the local start time of the event object
         */
        public EventHour getStartLocal();
        /**
         * @return get the local end time of the event object
         */
        public EventHour getEndLocal();
        /**
         * @return get the start time of the event
         */
        public long getStartTime();
        /**
         * @return get the end time of the event
         */
        public long getEndTime();
    }
    
    
    /**
     * this interface represents feed data view for the page.
     * base on {@link IPageData.IPageFeedData}
     */
    public interface IEventsFeedData extends IPageFeedData<Void, IEventsFeedItemData> {
        /**
         * The same list the feed uses as its cache. It is empty until the first successful load
         * and changes with later loads and refreshes.
         */
        public List<IEventsFeedItemData> getItems();
    }
}
