/*
 * Builds map page data from JSON. The constructor reads the feeds array under the "meta" object
 * and wraps each object entry as a map feed. Each feed holds coordinates, an address text and a
 * title taken from "header". These feeds have no items of their own, and their channel reports the
 * feed title and an empty image.
 */
package com.zalnovio.app.pages.map.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDataImpl extends PageDataImpl<IMapPageData.IMapFeedData> implements
		IMapPageData {

	private static final String TAG = "MapDataImpl";
	
	private List<IMapFeedData> mMaps;
	
	public MapDataImpl(JSONObject json) {
		super(json);	
		JSONObject meta = json.optJSONObject("meta");
		// Without a "meta" object mMaps stays null, so getFeeds returns null instead of an empty
		// list; MapPageController treats both cases the same way.
		if (null != meta) {
			JSONArray feeds = getFeedsArray(meta);
			int count = feeds.length();
			mMaps = new LinkedList<IMapFeedData>();
			IMapFeedData mapFeedData;
			for (int i=0; i<count; ++i) {
				JSONObject jMapFeedData = feeds.optJSONObject(i);
				// Entries that are not JSON objects are skipped, so the list can be shorter than
				// the array.
				if (null != jMapFeedData) {
					mapFeedData = new MapFeedDataImpl(jMapFeedData);
					mMaps.add(mapFeedData);
				}
			}
		}
	}

	@Override
	public int getLayout() {
		return 0;
	}

	@Override
	public List<IMapFeedData> getFeeds() {
		return mMaps;
	}
	
	private static class MapFeedDataImpl extends PageFeedDataImpl implements IMapFeedData {
		
		private double mLongitude;
		private double mLatitude;
		private String mAddress;
		
		public MapFeedDataImpl(JSONObject resJson) {
			super(resJson);
			Utils.Log.i(TAG, "Init Resource");

			JSONObject location = resJson.optJSONObject("location");
			// A missing "location" leaves both coordinates at 0.0, the same result as a location
			// object lacking "lng" or "lat".
			if (location!= null) {
				mLongitude = location.optDouble("lng", 0.0);
				mLatitude = location.optDouble("lat", 0.0);
			}
			
			JSONObject address = resJson.optJSONObject("address");
			if(address != null){
				mAddress = address.optString("text");
			}
			// mTitle is inherited; it is set from "header" only after the superclass constructor
			// has run.
			mTitle = resJson.optString("header");
		}

		@Override
		public double getLongitude() {
			return mLongitude;
		}

		@Override
		public double getLatitude() {
			return mLatitude;
		}

		@Override
		public String getAddress() {
			return mAddress;
		}

		@Override
		protected IChannel createChannel() {
			return new IChannel() {

				@Override
				public String getTitle() {
					return MapFeedDataImpl.this.getTitle();
				}

				@Override
				public void getImage(IChannelImageCallback callback) {
					callback.success(null);
				}
			};
		}

		@Override
		public void getFeedInitialItems(IPageFeedCallback callback) {
			// this type of feed doesn't have items.			
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback callback) {
			
		}

		@Override
		public void getFeedNextItems(IPageFeedCallback callback) {
			
		}

		@Override
		public int getFeedItemsCount() {
			return 0;
		}

		@Override
		public Object getFeedItem(int position) {
			return null;
		}
		
	}

}
