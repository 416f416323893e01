/*
 * Turns the page's map feeds into map markers and shows them with showMap when the page renders,
 * rather than supplying a fragment. renderUI logs usage and builds one marker from each non-null
 * feed, using its latitude, longitude, title and address. It then stores the selected tab and
 * returns the result of showMap.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.data.IMapPageData;

import java.util.ArrayList;
import java.util.List;

public class MapPageController extends BasePageController implements IController {
	
	public MapPageController (IPageData pageData, Context mCtx) {
		super(pageData, mCtx);
	}

	@Override
	protected boolean renderUI(FragmentActivity activity, int selectedTab) {
		reportUsageForPage();
		IMapPageData mPageData = (IMapPageData) getIPageData();
		// Stays null when the feed list is null or empty, so showMap receives null rather than an
		// empty list.
		List<IMapDisplay.MapMarker> markers = null;
		List<IMapPageData.IMapFeedData> list = mPageData.getFeeds();
		if (list != null && list.size() > 0) {
			markers = new ArrayList<IMapDisplay.MapMarker>();
			for(IMapPageData.IMapFeedData item : list){
				if (item != null) {
					markers.add(new IMapDisplay.MapMarker(item.getLatitude(), item.getLongitude(), item.getTitle(), item.getAddress()));
				}
			}
		}
//		Remember the selected tab
		mSelectedTab = selectedTab;
		
		return showMap(activity, markers, true);
	}

	@Override
	public Fragment getPageFragment() {
		return null;
	}

}
