/*
 * Placeholder fragment shown while a page's first feed fetches its initial items. On view creation
 * it starts that fetch and returns an empty view. When the callback arrives, it passes the feed
 * and items to the listener, which decides what to show next. If the page has no data or no first
 * feed, it shows a translated no-items message instead. Both views get the app's colors applied.
 */
package com.zalnovio.app.pages.generic;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

import org.json.JSONObject;

public class LoadingFragment extends ConduitFragment {

	private final IController mController;
	private final ILoadingWait mListener;

	public LoadingFragment(IController controller, ILoadingWait listener) {
		this.mController = controller;
		this.mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return loadCMSData(mController.getIPageData(), inflater, container);
	}

	@SuppressWarnings("unchecked")
	private View loadCMSData(IPageData iPageData, LayoutInflater inflater, ViewGroup container) {
		JSONObject customTranslation = null;
		View loadingView = null;
		
		if (iPageData != null) {
			
			IPageData.IPageFeedData pageFeedData = iPageData.getFeed(0);
			// Only the no-items message uses this value, and that message is built only when the
			// first feed is missing, so it always gets the page-level translation (or null without
			// page data).
			customTranslation = iPageData.getCustomTranslation();
			
			if (pageFeedData != null) {
				customTranslation = pageFeedData.getCustomTranslation();
				loadingView = inflater.inflate(R.layout.page_empty_view, container, false);
				pageFeedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback() {
					@Override
					public void getFeedItemsResult(Object pageFeedHeaderData, List feedItemsList, boolean hasMore) { 
						FragmentActivity activity = getActivity();
						// The fetch can finish after the fragment is detached; with no activity
						// there is nothing to notify.
						if (activity == null) {
							return;
						}
						
						// remove this fragment
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .remove(LoadingFragment.this);
                        
                        //notify that we finished loading
						mListener.dataFinishedLoading(activity, mController.getIPageData().getFeed(0), feedItemsList);
					}
				});
			}
		}
		
		if (loadingView == null) {
			// show no content
			loadingView = inflater.inflate(R.layout.event_no_results, container, false);
			final AQuery aq = new AQuery(loadingView);
			aq.id(R.id.title).
			text(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextNoItemsTitle}",
					customTranslation, null));
			aq.id(R.id.icon).gone();
		}
		
		LayoutApplier.getInstance().applyColors(loadingView);
		
		return loadingView;
	}
}
