/*
 * Turns a call-us page into a dial action: renderUI takes the feed for the given tab from the page
 * data held by BasePageController, reads its phone number and opens the dialer with it rather than
 * building any views.
 */
package com.zalnovio.app.pages.callus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.callus.data.ICallUsPageData;
import com.zalnovio.app.pages.data.IPageData;

public class CallUsController extends BasePageController {

	public CallUsController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	protected boolean renderUI(FragmentActivity activity, int tabIndex) {
		ICallUsPageData.ICallUsFeedData feed = (ICallUsPageData.ICallUsFeedData) getIPageData().getFeed(tabIndex);
		String phoneNumber = null;
		if (feed != null) {
			phoneNumber = feed.getPhone();
		}

		// A null number (no feed at that index, or a feed built from null JSON) skips the dial;
		// ACTION_DIAL only pre-fills the dialer and does not place the call.
		if (phoneNumber != null) {
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
			phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
			try {
				activity.startActivity(phoneIntent);
			} catch (ActivityNotFoundException e) {
				// No phone application support tel:// intent
			}
		}

		return false;
	}

}
