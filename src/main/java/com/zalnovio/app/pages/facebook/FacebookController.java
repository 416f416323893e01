/*
 * Supplies the screens for a Facebook-style page: a list fragment bound to this controller and a
 * comments fragment bound to a private item controller. The item controller is created lazily and
 * shared, and onItemClicked stores the tapped feed item in it before handing the click to the base
 * class. That way the comments fragment works against whichever item was chosen last. The inner
 * controller shows that one item as its only active feed; most of its other list-controller
 * members return null, false or 0, or do nothing.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IChannel;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.map.IMapDisplay.MapMarker;

import java.util.List;

public class FacebookController extends BaseCmsPageController implements
		IFragmentListController {

	/**
	 * Construct the facebook controller
	 * 
	 * @param pageData
	 *            The page data
	 * @param context
	 *            The context
	 */
	public FacebookController(IPageData pageData, Context context) {
		super(pageData, context);

	}

	@Override
	public Fragment getPageFragment() {
		return new FacebookListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		// Both this method and onItemClicked create the item controller on first use, so either
		// call order leaves one shared instance.
		if (mItemController == null) {
			mItemController = new FacebookFeedItemController();
		}
		return new FacebookCommentsFragment(mItemController);
	}

	@Override
	public IFacebookPageData getIPageData() {
		// The cast assumes the constructor was given an IFacebookPageData; any other page data
		// fails here with ClassCastException.
		return (IFacebookPageData) super.getIPageData();
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment page) {
		// Dual-pane display is allowed whatever fragment is passed.
		return true;
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int itemIndex,
			boolean ignorePanes) {
		if (mItemController == null) {
			mItemController = new FacebookFeedItemController();
		}
		// Stored before the base call so that whatever that call opens already finds the new item;
		// the cast assumes active-feed items are IFacebookFeedItemData.
		mItemController.setFacebookItem((IFacebookFeedItemData) getActiveFeed()
				.getFeedItem(itemIndex));
		super.onItemClicked(activity, itemIndex, ignorePanes);
	}

	/**
	 * Null until first needed; it holds the selected item between list clicks and the comments
	 * fragment.
	 */
	private FacebookFeedItemController mItemController;

	/**
	 * A controller class for a facebook entry
	 */
	private static class FacebookFeedItemController implements
			IFragmentListController {

		private IFacebookFeedItemData mFacebookItem;

		/**
		 * Default constructor
		 */
		private FacebookFeedItemController() {

		}

		/**
		 * Sets the facebook feed item for this controller
		 * 
		 * @param item
		 *            The facebook feed item
		 */
		public void setFacebookItem(IFacebookFeedItemData item) {
			mFacebookItem = item;
		}

		/**
		 * Gets the facebook feed item for this controller
		 * 
		 * @return The facebook feed item
		 */
		public IFacebookFeedItemData getFacebookItem() {
			return mFacebookItem;
		}

		@Override
		public List<IChannel> getFeedsChannels() {
			return null;
		}

		@Override
		public IPageData getIPageData() {
			return null;
		}

		@Override
		public boolean showMap(FragmentActivity activity,
				List<MapMarker> markers) {
			return false;
		}

		@Override
		public IPageFeedData setActiveFeed(int index) {
			// The index is ignored: the single stored item always acts as the active feed, the
			// same value getActiveFeed returns.
			return mFacebookItem;
		}

		@Override
		public void onItemClicked(FragmentActivity activity, int itemIndex,
				boolean ignorePanes) {

		}

		@Override
		public void closeDetailsFragment(FragmentActivity activity) {

		}

		@Override
		public int[] getFeedItemPositions() {
			return null;
		}

		@Override
		public int getActiveFeedIndex() {
			return 0;
		}

		@Override
		public IPageFeedData getActiveFeed() {
			return mFacebookItem;
		}

	}

}
