/*
 * Adds to the list-controller contract a call that opens another feed, chosen by type and name,
 * from an activity.
 */
package com.zalnovio.app.pages.twitter;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;

public interface ITwitterController extends IFragmentListController {
	public void openNextFeed(FragmentActivity activity, int type, String name);
}
