/*
 * Adapter fragment that shows items in a two-way view and hands taps to a video controller. The
 * item heights in mHeight and mParamsHeight come from orientation-specific dimension resources.
 * They are refreshed before the view is created and again on each configuration change, each time
 * before the superclass runs, so anything the superclass builds sees the current values.
 */
package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.video.IVideoController;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

public abstract class BaseCollectionFragment<T> extends BaseAdapterFragment<T> {

	/**
	 * Same object as the controller passed to the constructor; the cast requires that controller
	 * to also implement IVideoController, otherwise construction throws ClassCastException.
	 */
	IVideoController mController;
	protected int mHeight;
	protected int mParamsHeight;

	protected Drawable mVideoImagePlaceholder;

	public BaseCollectionFragment(IFragmentListController controller) {
		super(controller);

		mController = (IVideoController) controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		changeValues(getResources().getConfiguration());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		changeValues(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Orientations other than portrait and landscape match no case and keep the previous heights,
	 * or zero if none were set yet.
	 */
	public void changeValues(Configuration mConfig) {
		switch (mConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			mHeight = (int) getResources().getDimension(R.dimen.video_item_layout_height_portrait);
			mParamsHeight = (int) getResources().getDimension(R.dimen.video_image_view_height_portrait);
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			mHeight = (int) getResources().getDimension(R.dimen.video_item_layout_height_landscape);
			mParamsHeight = (int) getResources().getDimension(R.dimen.video_image_view_height_landscape);
			break;

		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	@Override
	public FeedNavigationController getFeedNavigation(int state) {
		// Multi-pane display never shows a feed navigation, whatever state the caller asks for.
		if (isMultiPaneDisplay()) {
			return super.getFeedNavigation(IPageData.FEED_NAVIGATION_NONE);
		} else {
			return super.getFeedNavigation(state);
		}
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id) {
		// do nothing - only the two way adapter view is used here
	}

	/**
	 * The position is passed on unchanged; the feed index is not used.
	 */
	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> parent, View view, int position, long id) {
		mController.onVideoItemSelected(getActivity(), position);
	}

}
