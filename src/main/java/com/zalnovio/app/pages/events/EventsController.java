/*
 * Supplies the events page's fragments, a list fragment and a detail fragment, each built around
 * this controller, and reports dual-pane display as supported for any fragment passed in.
 */
package com.zalnovio.app.pages.events;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public class EventsController extends BaseCmsPageController implements IFragmentListController {

	public EventsController(IPageData feedPageData, Context context) {
		super(feedPageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new EventsListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
        return new EventsDetailsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
	    return true;
	}
}
