/*
 * Renders a horizontal tab strip for a page's feeds. addPageTabs looks up the page data, collects
 * feed titles and, only when there are at least two, inflates the stub if needed and calls
 * renderTabs. renderTabs rebuilds the rows inside R.id.page_tabs_container, marks the current tab
 * selected and gives every tab equal weight. Tab clicks pass page and tab indices to the
 * activity's controller, which must be a ConduitFragAct for the cast to work.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;
import java.util.List;

public class PageTabs extends HorizontalScrollView {

	/**
	 * Static class holding only indices and the activity, and not the tab view.
	 */
	private static class TabClickListener implements OnClickListener {
		private int mTabIndex, mPageIndex;
		private FragmentActivity mFragActivity;

		public TabClickListener(FragmentActivity fragActivity, int pageIndex,
				int tabIndex) {
			mFragActivity = fragActivity;
			mPageIndex = pageIndex;
			mTabIndex = tabIndex;
		}

		@Override
		public void onClick(View view) {
			((ConduitFragAct) mFragActivity).getController(mPageIndex)
					.selectTab(mFragActivity, mTabIndex);
		}

	}

	public PageTabs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageTabs(Context context) {
		super(context);
	}

	public void renderTabs(ArrayList<String> tabs,
			FragmentActivity fragActivity, int pageIndex, int tabIndex) {

		LinearLayout tabsContainer = (LinearLayout) findViewById(R.id.page_tabs_container);
		tabsContainer.removeAllViews();
		boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

		for (int i = 0; i < tabs.size(); i++) {
			String title = tabs.get(i);
			// Inflating with the container as parent but not attaching gives LinearLayout params,
			// which the cast below relies on.
			final LinearLayout tabItem = (LinearLayout) fragActivity
					.getLayoutInflater().inflate(R.layout.page_tab_item,
							tabsContainer, false);
			TextView tabItemText = (TextView) tabItem
					.findViewById(R.id.page_tab_item_text);
			if (i == tabIndex) {
				tabItem.setSelected(true);
				tabItemText.setSelected(true);
			}

			tabItemText.setText(title);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabItem
					.getLayoutParams();
			layoutParams.weight = 1;
			tabItem.setLayoutParams(layoutParams);
			if (isRtl) {
				// In RTL the first feed ends up rightmost. Its listener still gets index i, so
				// indices always refer to feeds, not to screen positions.
				tabsContainer.addView(tabItem, 0);
			} else {
				tabsContainer.addView(tabItem);
			}

			tabItem.setOnClickListener(new TabClickListener(fragActivity,
					pageIndex, i));
		}

		LayoutApplier.getInstance().applyColors(tabsContainer);
	}

	public static void addPageTabs(View tabsView, int pageIndex,
			FragmentActivity activity, int currentTabIndex) {

		IPageData pageData = Injector.getInstance().inject(IAppData.class)
				.getPageData(pageIndex);
		if (pageData != null) {
			List<IPageData.IPageFeedData> feeds = pageData.getFeeds();
			if (feeds != null && feeds.size() > 0) {
				ArrayList<String> tabs = new ArrayList<String>(feeds.size());
				for (IPageData.IPageFeedData feedData : feeds) {
					tabs.add(feedData.getTitle());
				}

				// A page with a single feed shows no tabs, and the stub stays uninflated.
				if (tabs.size() > 1) {
					if (tabsView instanceof ViewStub) {
						// inflate returns the inflated layout, whose root must be a PageTabs for
						// the cast below.
						tabsView = ((ViewStub) tabsView).inflate();
					}

					PageTabs pageTabs = (PageTabs) tabsView;
					pageTabs.renderTabs(tabs, activity, pageIndex, currentTabIndex);
				}
			}
		}
	}
}
