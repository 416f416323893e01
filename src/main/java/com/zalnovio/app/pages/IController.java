/*
 * The contract page controllers share: access to their page data and showing a map of markers. It
 * also holds the Bundle keys used for the page, tab and item indexes in fragment arguments.
 */
package com.zalnovio.app.pages;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.List;

public interface IController {
	public static final String KEY_PAGE_INDEX = "page_index";
	public static final String KEY_TAB_INDEX = "tab_index";
	public static final String KEY_ITEM_INDEX = "item_index";
	
    public IPageData getIPageData();
	
	public boolean showMap(final FragmentActivity activity, final List<IMapDisplay.MapMarker> pageMarkers);
}
