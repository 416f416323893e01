/*
 * Displays a page's feeds in an adapter-backed list or grid and lets the user switch feeds through
 * one of several navigation styles: none, tabs, thumbnails, an action-bar spinner, or a swipe
 * pager. The constructor reads the row layout type, the RTL flag and the remembered per-feed
 * selections from the shared list controller. onCreateView picks a navigation controller from the
 * page data, inflates its layout into a stub, then passes it the feed channels and the active
 * feed. Each navigation controller creates AdapterController instances that call back into this
 * fragment as data source and loading listener. Subclasses supply the layouts, row types and row
 * binding, while refresh, configuration changes, analytics and multi-pane auto-selection go
 * through the current navigation controller.
 */
package com.zalnovio.app.pages.generic;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.AnimatorProxy;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.IQuickReturnView;
import com.zalnovio.app.views.TabsView;
import com.zalnovio.app.views.ThumbnailView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;
import com.zalnovio.app.views.ViewPagerTabStrip;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * T is the row item type handed to getRowType and bindRow by the AdapterController instances this
 * fragment creates.
 */
public abstract class BaseAdapterFragment<T> extends ConduitFragment implements
		IMultiPaneSupport, AdapterController.AdapterDataSource<T>, AdapterController.LoadingActionListener {
	/**
	 * Log tag for the error and warning calls in this class and its inner classes.
	 */
	private static final String TAG = "BaseAdapterFragment";

	/**
	 * Suffix that addRoundEdges appends to a view's existing string tag; the leading space keeps
	 * it apart from the earlier tag text.
	 */
	protected static final String TAG_ROUNDED_RECT_4 = " round_edges_4_4_4_4";
	/**
	 * onCreateView puts one of these two strings on the inflated root just before
	 * LayoutApplier.applyColors runs over that view.
	 */
	protected static final String LAYOUT_TRANSPARENT_TAG = "clr_contTypeB_fullPage5_bg";
	protected static final String LAYOUT_OVERLAY_TAG = "clr_contTypeB_fullPage4_bg";

	/**
	 * Fallback row layout type when page data is missing or gives a negative layout; getHeaderType
	 * also returns it.
	 */
	protected static final int LAYOUT_TYPE_DEFAULT = 0;

	public static final int VALUE_NOT_SET = -1;

	protected static final int VIEW_HOLDER_TAG = R.id.view_holder;

	/**
	 * Shared source of page data, the active feed index, the feed channels and the remembered item
	 * positions; every navigation controller reads and changes the active feed through it.
	 */
	protected IFragmentListController mController;
	/**
	 * getRowType returns this for every row unless a subclass overrides it, so by default all rows
	 * share one view type.
	 */
	protected int mLayoutType;
	protected boolean mIsMultiPane;
	protected boolean mIsRTL;
	/**
	 * Created once in onCreateView and not cleared in onDestroyView, so a recreated view reuses
	 * the same controller and, for the pager, its saved page scroll states.
	 */
	protected FeedNavigationController mFeedNavigation;
	/**
	 * Remembered selection per feed, indexed by feed index; -1 marks a feed with nothing selected,
	 * which openFirstIfNotSelected turns into 0 and refreshData sets back to -1. Writes go to the
	 * array the controller returned.
	 */
	protected int[] mSelectedItemPosition;

	/**
	 * Page data may be null, in which case mLayoutType keeps its field default of 0.
	 */
	public BaseAdapterFragment(IFragmentListController controller) {
		mController = controller;
		mIsMultiPane = false;
		mIsRTL = Injector.getInstance().inject(IAppData.class).isRtl();
		IPageData pageData = controller.getIPageData();
		if (pageData != null) {
			mLayoutType = pageData.getLayout();
		}
		// A negative index means no feed is active yet; choosing feed 0 gives the later
		// getActiveFeed calls and the per-feed array lookups a feed to work with.
		int feed = controller.getActiveFeedIndex();
		if (feed < 0) {
			controller.setActiveFeed(0);
		}

		// For example, a page layout of -1 is turned into LAYOUT_TYPE_DEFAULT (0).
		if (mLayoutType < 0) {
			mLayoutType = LAYOUT_TYPE_DEFAULT;
		}
		mSelectedItemPosition = controller.getFeedItemPositions();
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mIsMultiPane = multiPaneDisplay;

	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}

	/**
	 * Chooses between the overlay and transparent background tags set on the root view in
	 * onCreateView; subclasses override it to get the overlay.
	 */
	protected boolean shouldHaveOverlay() {
		return false;
	}

	/**
	 * Builds the fragment view: inflates getLayoutRes(), tags the root, fills feed_layout_stub
	 * with the navigation layout, then lets the navigation controller find its views, receive the
	 * channels and show the active feed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutRes = getLayoutRes();
		List<IPageData.IPageFeedData.IChannel> feedsChannels = mController
				.getFeedsChannels();

		// Runs only on the first view creation; later calls reuse the existing navigation
		// controller.
		if (mFeedNavigation == null) {
			// With no page data, 0 is passed to getFeedNavigation, where any state matching no
			// case falls back to tabs.
			int feedNavigationState = 0;

			IPageData pageData = mController.getIPageData();
			if (pageData != null) {
				feedNavigationState = pageData.getFeedsNavigation();
			}
			mFeedNavigation = getFeedNavigation(feedNavigationState);
		}
		View view = inflater.inflate(layoutRes, container, false);
		String newTag;
		if (shouldHaveOverlay()) {
			newTag = LAYOUT_OVERLAY_TAG;
		} else {
			newTag = LAYOUT_TRANSPARENT_TAG;
		}
		view.setTag(newTag);

		// If the layout has no feed_layout_stub, no navigation layout is inflated and no feed is
		// shown.
		ViewStub stub = (ViewStub) view.findViewById(R.id.feed_layout_stub);
		if (stub != null) {
			stub.setLayoutResource(mFeedNavigation.getLayoutResId());
			stub.inflate();
			// processLayout has to follow stub.inflate because it looks up views inside the
			// inflated layout, and setFeedsChannels has to come before displayFeed so tabs,
			// thumbnails or pager pages exist before one is selected.
			mFeedNavigation.processLayout(view);
			mFeedNavigation.setFeedsChannels(feedsChannels);
			int selectedFeed = mController.getActiveFeedIndex();
			IPageData.IPageFeedData feedData = mController.getActiveFeed();
			// With no active feed the navigation views are built but no feed is loaded.
			if (feedData != null) {
				mFeedNavigation.displayFeed(feedData, selectedFeed);
			}
		}

		// Runs after the navigation layout is inflated, so its views are coloured along with the
		// root.
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}

	/**
	 * Lets the navigation controller drop its AdapterController references, and lets the pager
	 * save page scroll states, before the fragment view is torn down.
	 */
	@Override
	public void onDestroyView() {
		mFeedNavigation.viewDestroyed();
		super.onDestroyView();
	}

	/**
	 * Rebuilds the action bar actions so the refresh title uses the newly displayed feed's custom
	 * translation.
	 */
	protected void onDisplayedFeedChanged(IPageData.IPageFeedData feedData) {
		buildActions(
				Injector.getInstance().inject(IPageEnvironment.class),
				feedData);
	}

	/**
	 * Root layout of the fragment; it may hold feed_layout_stub, which receives the navigation
	 * layout.
	 */
	protected abstract int getLayoutRes();

	/**
	 * Layout inflated into each adapter_stub; the inflated view gets the id adapter_view and is
	 * what the AdapterController fills with rows.
	 */
	protected abstract int getStubId();

	@Override
	public boolean shouldHaveEmptyViews() {
		return true;
	}

	@Override
	public View getLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return AdapterController.createDefaultLoadingView(inflater, parent);
	}

	/**
	 * Error view shown by the AdapterController; its texts come from the active feed's translation
	 * and its button starts refreshData.
	 */
	@Override
	public View getRetryView(LayoutInflater inflater, ViewGroup parent) {
		View resultView = inflater.inflate(R.layout.reload_list, parent, false);
		AQuery resultAQ = new AQuery(resultView);

		resultAQ.id(R.id.reload_title)
				.text(getFeedTranslatedString("ErrorHandleTitle", null));
		resultAQ.id(R.id.reload_subTitle)
				.text(getFeedTranslatedString("ErrorHandleSubTitle", null));
		resultAQ.id(R.id.reload_btn).text(
				getFeedTranslatedString("ErrorHandleReloadButtonTitle", null))
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshData();
					}
				});

		return resultView;
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		return createEmptyView(inflater, parent,
				"UserSearchNoResultsFound", 0);
	}

	/**
	 * Shared builder for empty-result views: the title key is translated with the feed's custom
	 * translation, and an iconRes of 0 hides the icon.
	 */
	protected final View createEmptyView(LayoutInflater inflater,
			ViewGroup parent, String translationNoItems, int iconRes) {
		View view = inflater.inflate(R.layout.event_no_results, parent, false);
		AQuery aq = new AQuery(view);
		aq.id(R.id.title).text(getFeedTranslatedString(translationNoItems, null));

		if (iconRes != 0) {
			aq.id(R.id.icon).visible().image(iconRes);
		} else {
			aq.id(R.id.icon).gone();
		}
		return view;
	}

	/**
	 * Null here means the adapter gets no header view types from this class.
	 */
	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		return null;
	}

	@Override
	public int getHeaderType(IPageData.IPageFeedData feedData) {
		return LAYOUT_TYPE_DEFAULT;
	}

	@Override
	public boolean bindHeaderView(View header,
			IPageData.IPageFeedData feedData, int headerType) {
		return true;
	}

	@Override
	public abstract Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap();

	@Override
	public View getListLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return AdapterController.createDefaultLoadingView(inflater, parent);
	}

	/**
	 * Ignores the item and position, so every row gets mLayoutType unless a subclass overrides
	 * this.
	 */
	@Override
	public int getRowType(T rowItem, int position) {
		return mLayoutType;
	}

	@Override
	public abstract void processNewRowType(View convertView, int rowType);

	@Override
	public abstract void bindRow(View convertView, int position, T rowItem,
			int rowType, ViewGroup parent);

	@Override
	public boolean isRowEnabled(int position) {
		return true;
	}

	public abstract void setConfiguration(Configuration newConfiguration);

	/**
	 * The subclass gets the new configuration first, then the navigation controller reconfigures
	 * its adapter view or views.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setConfiguration(newConfig);
		mFeedNavigation.adaptForConfiguration(newConfig);
	}

	/**
	 * Hands the subclass the current configuration on every resume, including the first one after
	 * the view is created.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setConfiguration(getResources().getConfiguration());
	}

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		buildActions(pageEnvironment, mController.getActiveFeed());
	}

	/**
	 * Clears the page environment's actions and adds a single refresh action; its title is looked
	 * up with the given feed's custom translation, and pressing it calls refreshData.
	 */
	protected void buildActions(
			IPageEnvironment pageEnvironment,
			IPageData.IPageFeedData feedData) {
		pageEnvironment.emptyActions();
		pageEnvironment.addAction(
				new IPageEnvironment.Action.Builder()
						.setActionIcon(R.drawable.ic_action_refresh)
						.setActionTitle("HtmlTextPaginationRefreshButton",
								getFeedOverrideTranslation())
						.setActionPriority(1)
						.setActionId(IPageEnvironment.Action.ACTION_REFRESH)
						.setActionResponder(
								new IPageEnvironment.Action.ActionResponder() {
									@Override
									public void onActionPressed(
											IPageEnvironment.Action action) {
										refreshData();
									}
								}).build());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Auto-selects an item on a multi-pane layout, only for the active feed with a valid index and
	 * when shouldOpenFirstOnMultiPane allows it. Example: for feed 1 with a stored position of -1
	 * the position becomes 0 and row 0 is clicked; with a stored 3, row 3 is clicked. An empty or
	 * missing adapter closes the details pane.
	 */
	@Override
	public final void openFirstIfNotSelected(int feedIndex, AdapterView adapterView) {
		if (mIsMultiPane
				&& feedIndex == mController.getActiveFeedIndex()
				&& feedIndex > -1
				&& shouldOpenFirstOnMultiPane()) {
			if (adapterView.getAdapter() != null
					&& !adapterView.getAdapter().isEmpty()) {
				int position = 0;
				if (mSelectedItemPosition != null) {
					if (mSelectedItemPosition[feedIndex] == -1) {
						mSelectedItemPosition[feedIndex] = 0;
					}
					position = mSelectedItemPosition[feedIndex];
				}
				// Simulates a click with no view and id -1, so the adapter view's item click
				// listener opens the details for that position.
				adapterView.performItemClick(null, position, -1);
			} else {
				mController.closeDetailsFragment(getActivity());
			}
		}
	}
	
	/**
	 * Allows preprocessing the server response before it is passed
	 * to the adapter controller; when null is returned the server response
	 * is passed to the adapter controller as is.
	 */
	@Override
	public AdapterController.AdapterDataSource.OnDataCompletionHandler<T> getDataHandler() {
		return null;
	}

	protected boolean shouldOpenFirstOnMultiPane() {
		return true;
	}

	/**
	 * Reloads the active feed. feedsSize starts at 1 so a page without page data still refreshes,
	 * while a page whose feed list is empty does nothing.
	 */
	public final void refreshData() {
		int feedsSize = 1;
		if (mController.getIPageData() != null) {
			feedsSize = mController.getIPageData().getFeeds().size();
		}
		if (feedsSize > 0) {
			// Clearing the remembered selection lets openFirstIfNotSelected select row 0 again
			// once the reload finishes.
			if (mSelectedItemPosition != null) {
				mSelectedItemPosition[mController.getActiveFeedIndex()] = -1;
			}
			mFeedNavigation.refreshData();
			onRefreshButtonPressed();
		}
	}

	public final void refreshHeader() {
		mFeedNavigation.refreshHeader();
	}

	protected void onRefreshButtonPressed() {
		// do nothing, subclasses can override this to add some logic.
	}

	/**
	 * The container must have at least one child. Example: a child tagged "clr_x" ends up tagged
	 * "clr_x round_edges_4_4_4_4"; an untagged child gets the suffix alone.
	 */
	protected static void addRoundEdges(ViewGroup container) {
		View child = container.getChildAt(0);
		Object tag = child.getTag();
		String newTag;
		if (tag != null && tag instanceof String) {
			newTag = (String) tag + TAG_ROUNDED_RECT_4;
		} else {
			newTag = TAG_ROUNDED_RECT_4;
		}
		child.setTag(newTag);
	}

	/**
	 * Shows the view and sets its text when the value is not blank (only TextViews get text).
	 * Otherwise it hides the view and returns null, so callers can tell whether anything is shown.
	 */
	protected static View setValueIfNotEmpty(View view, String value) {
		if (view != null) {
			if (!Utils.Strings.isBlankString(value)) {
				view.setVisibility(View.VISIBLE);
				if (view instanceof TextView) {
					((TextView) view).setText(value);
				}
			} else {
				view.setVisibility(View.GONE);
				view = null;
			}
		}
		return view;
	}

	/**
	 * Maps the AdapterController's loading action to an analytics action and records it with page,
	 * tab and timing details. An unrecognised action leaves the analytics action null, and the
	 * record is still sent.
	 */
	@Override
	public void loadingFinished(int action, long loadingTime) {
		try {
			Integer iAction = null;
			if (action == AdapterController.LoadingActionListener.ACTION_REFRESH) {
				iAction = AnalyticsAction.Action_Refresh;
			} else if (action == AdapterController.LoadingActionListener.ACTION_SHOW_MORE) {
				iAction = AnalyticsAction.Action_ShowMore;
			} else if (action == AdapterController.LoadingActionListener.ACTION_TAB_CHANGE_LOAD) {
				iAction = AnalyticsAction.Action_TabChanged;
			}

			if (mController.getIPageData() != null) {
				String pageId = mController.getIPageData().getId();
				String pageLabel = mController.getIPageData().getLabel();
				String pageType = mController.getIPageData().getType();

				// The tab index is sent as text, for example "2" for the third feed.
				String tabIndex = "" + mController.getActiveFeedIndex();
				String tabID = mController.getActiveFeed().getFeedId();

				Injector.getInstance()
						.inject(IAnalytics.class)
						.addGlobalAnalyticsRecord(
								new AnalyticsBuilderObject.Builder()
										.category(AnalyticsCategory.Category_Nav)
										.action(iAction)
										.pageId(pageId)
										.pageLabel(pageLabel)
										.pageType(pageType)
										.tabIndex(tabIndex)
										.tabId(tabID)
										.loadingTime(loadingTime)
										.build());
			}
		} catch (Exception e) {
			// Analytics failures are logged and swallowed so they cannot interrupt the loading
			// callback.
			Utils.Log.e(TAG, "Analytics call Error", e);
		}

	}

	/**
	 * Hook called on each adapter view after it is created, when processLayout runs, and on every
	 * configuration change; subclasses use it to set columns, spacing and similar.
	 */
	protected void configureAdapterView(ViewGroup adapterView,
			Configuration configuration) {
		// Empty body: subclasses can override this.
	}

	/**
	 * Maps the page's feed-navigation setting to a controller; any unknown value gets the tabs
	 * controller.
	 */
	public FeedNavigationController getFeedNavigation(int state) {
		FeedNavigationController controller = null;
		switch (state) {
		case IPageData.FEED_NAVIGATION_NONE:
			controller = new FeedNavigationControllerNone();
			break;
		case IPageData.FEED_NAVIGATION_TABS:
			controller = new FeedNavigationControllerTabs();
			break;
		case IPageData.FEED_NAVIGATION_SPINNER:
			controller = new FeedNavigationControllerSpinner();
			break;
		case IPageData.FEED_NAVIGATION_PAGER:
			controller = new FeedNavigationControllerPager();
			break;
		case IPageData.FEED_NAVIGATION_THUMBNAIL:
			controller = new FeedNavigationControllerThumbnail();
			break;
		default:
			controller = new FeedNavigationControllerTabs();
			break;
		}
		return controller;
	}

	/**
	 * Same record as loadingFinished, but with a fixed tab-changed action, no loading time, and no
	 * exception handling. Called each time a navigation controller displays or selects a feed.
	 */
	private void sendTabChangeAnalyticsReport() {
		if (mController.getIPageData() != null) {
			String pageId = mController.getIPageData().getId();
			String pageLabel = mController.getIPageData().getLabel();
			String pageType = mController.getIPageData().getType();
			String tabIndex = "" + mController.getActiveFeedIndex();
			String tabID = mController.getActiveFeed().getFeedId();

			Injector.getInstance()
					.inject(IAnalytics.class)
					.addGlobalAnalyticsRecord(
							new AnalyticsBuilderObject.Builder()
									.category(AnalyticsCategory.Category_Nav)
									.action(AnalyticsAction.Action_TabChanged)
									.pageId(pageId)
									.pageLabel(pageLabel)
									.pageType(pageType)
									.tabIndex(tabIndex)
									.tabId(tabID)
									.build());
		}
	}

	/**
	 * Return the custom translation associated with the current feed
	 */
	protected JSONObject getFeedOverrideTranslation() {
		// Null when there is no controller or no active feed, so the localization lookup gets no
		// override.
		return mController != null && mController.getActiveFeed() != null ?
			mController.getActiveFeed().getCustomTranslation() : null;
	}

	/**
	 * Utility method for the subclasses to use that retrieves
	 * the localized text tagged with the provided key, using the feed's custom tranlation, or a default one
	 * if the feed one is missing.
	 */
	protected String getFeedTranslatedString(String key, HashMap<String, String> params) {
		return LocalizationManager.getInstance().getTranslatedString(key,
				getFeedOverrideTranslation(), params);
	}

	/**
	 * Utility method for the subclasses to use that retrieves
	 * the localized text tagged with the provided key, using the page's custom tranlation,
	 * or a default one if the page one is missing
	 */
	protected String getPageTranslatedString(String key, HashMap<String, String> params) {
		// Passes null as the override when the controller or its page data is missing.
		return LocalizationManager.getInstance().getTranslatedString(key,
				mController != null && mController.getIPageData() != null ?
					mController.getIPageData().getCustomTranslation() : null, params);
	}

	/**
	 * Single adapter view with one AdapterController and no feed selector; the tabs, thumbnail and
	 * spinner controllers extend it and add their own selector.
	 */
	private class FeedNavigationControllerNone implements FeedNavigationController {

		/**
		 * The view inflated from getStubId(); it is also the target of configureAdapterView.
		 */
		protected ViewGroup mAdapterView;
		/**
		 * Cleared in viewDestroyed, so refreshData or refreshHeader called after that point would
		 * have no controller to use.
		 */
		protected AdapterController<T> mAdapterController;

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_none;
		}

		@Override
		public void processLayout(View view) {

			// Setting the inflated id to adapter_view is what lets the next findViewById,
			// ListPageState and the pager lookups find the adapter view.
			ViewStub stub = (ViewStub) view.findViewById(R.id.adapter_stub);
			stub.setLayoutResource(getStubId());
			stub.setInflatedId(R.id.adapter_view);
			stub.inflate();
			mAdapterView = (ViewGroup) view.findViewById(R.id.adapter_view);

			ViewFlipper emptyContainer = (ViewFlipper) view.findViewById(R.id.empty_flipper);
			View refreshView = view.findViewById(R.id.refreshPane);
			// This fragment serves as data source for rows, headers and empty views; the empty
			// flipper and refresh pane are the ones from this same layout.
			mAdapterController = new AdapterController<T>(LayoutInflater.from(view.getContext()), mAdapterView, emptyContainer,
					refreshView, BaseAdapterFragment.this,
					mIsRTL);
			mAdapterController.setLoadingListener(BaseAdapterFragment.this);
			// Configures the adapter view for the current configuration right away, so the first
			// layout matches it before any change is reported.
			adaptForConfiguration(getResources().getConfiguration());
		}

		@Override
		public void setFeedsChannels(List<IPageData.IPageFeedData.IChannel>
				feedsChannels) {
			// Empty body.
		}

		@Override
		public void displayFeed(final IPageData.IPageFeedData feedData,
				final int feedIndex) {
			// Order: actions are rebuilt for the new feed, the controller starts loading it, then
			// the tab-change analytics record is sent.
			onDisplayedFeedChanged(feedData);
			mAdapterController.displayFeed(feedData, feedIndex);
			sendTabChangeAnalyticsReport();
		}

		@Override
		public void refreshData() {
			mAdapterController.refreshData();
		}

		@Override
		public void refreshHeader() {
			mAdapterController.refreshHeader();
		}

		@Override
		public void viewDestroyed() {
			mAdapterController = null;
		}

		@Override
		public AdapterController getAdapterController() {
			return mAdapterController;
		}

		@Override
		public void adaptForConfiguration(Configuration newConfig) {
			configureAdapterView(mAdapterView, newConfig);
		}
	}

	/**
	 * Adds a tab strip with one tab per channel; a tab change makes that feed active in the shared
	 * controller and displays it through the inherited displayFeed.
	 */
	private class FeedNavigationControllerTabs extends FeedNavigationControllerNone
			implements TabsView.OnTabChangedListener {

		private TabsView mTabsHolder;

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_tabs;
		}

		@Override
		public void processLayout(View view) {
			super.processLayout(view);

			mTabsHolder = (TabsView) view.findViewById(R.id.tabs_container);
			mTabsHolder.setOnTabChangedListener(this);
		}

		@Override
		public void setFeedsChannels(List<IPageData.IPageFeedData.IChannel>
				feedsChannels) {
			// Titles keep channel order, so tab i corresponds to feed i; the RTL flag goes to the
			// TabsView.
			LinkedList<String> titles = new LinkedList<String>();
			for (IPageData.IPageFeedData.IChannel channel : feedsChannels) {
				titles.add(channel.getTitle());
			}
			mTabsHolder.setTabs(titles, mIsRTL);
		}

		@Override
		public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
			super.displayFeed(feedData, feedIndex);
			mTabsHolder.selectTab(feedIndex, false);
		}

		/**
		 * setActiveFeed returns the feed data for the new index, which is then loaded and the tab
		 * re-selected.
		 */
		@Override
		public void onTabChanged(int tabIndex) {
			IPageData.IPageFeedData feedData = mController.setActiveFeed(tabIndex);
			displayFeed(feedData, tabIndex);
		}

		@Override
		public void viewDestroyed() {
			super.viewDestroyed();
			mTabsHolder = null;
		}
	}

	/**
	 * Adds a thumbnail strip over the adapter view that slides away as the list scrolls up and
	 * slides back as it scrolls down, when the adapter view supports quick-return callbacks.
	 */
	private class FeedNavigationControllerThumbnail extends FeedNavigationControllerNone
			implements ThumbnailView.OnThumbnailChangedListener, IQuickReturnView.QuickReturnListener {

		private ThumbnailView mThumbnailHolder;
		private CheckedLinearLayout mThumbnailWrapperContainer;
		/**
		 * Measured height of the thumbnail strip; it sets the adapter view's top padding and how
		 * far the strip may slide up.
		 */
		private int mThumbnailViewHeight;

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_thumbnail;
		}

		@Override
		public void processLayout(View view) {
			super.processLayout(view);
			mThumbnailHolder = (ThumbnailView) view.findViewById(R.id.thumbnail_container);
			mThumbnailWrapperContainer =(CheckedLinearLayout) view.findViewById(R.id.thumbnail_wrapper_container);
			animationProxyClass = new AnimationProxyClass();
			mThumbnailHolder.setOnTumbnailChanedListener(this);

			if (mAdapterView instanceof IQuickReturnView) {
				((IQuickReturnView)mAdapterView).setQuickReturnListener(this);
			}
		}

		@Override
		public void setFeedsChannels(List<IPageData.IPageFeedData.IChannel>
				feedsChannels) {
			mThumbnailHolder.setThumbnails(feedsChannels, mIsRTL);

			// Measures the strip to get its height, then pads the adapter view's top so the first
			// rows start below the strip. Example: height 120 with upper padding 8 gives a top
			// padding of 128.
			mThumbnailHolder.measure(mThumbnailHolder.getWidth(), mThumbnailHolder.getHeight());
			mThumbnailViewHeight = mThumbnailHolder.getMeasuredHeight();
			int tumbnailPaddingTop = mThumbnailHolder.getUpperPadding();
			mAdapterView.setPadding(mAdapterView.getPaddingLeft(),
									tumbnailPaddingTop + mThumbnailViewHeight,
									mAdapterView.getPaddingRight(),
									mAdapterView.getPaddingBottom());
		}


		@Override
		public void adaptForConfiguration(Configuration newConfig) {
			// The null check matters because super.processLayout calls adaptForConfiguration
			// before animationProxyClass is assigned. After a change the strip is moved back fully
			// into view.
			super.adaptForConfiguration(newConfig);
			if (animationProxyClass != null) {
				animationProxyClass.setTranslationY(0);
			}
		}

		@Override
		public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
			super.displayFeed(feedData, feedIndex);
			mThumbnailHolder.selectTab(feedIndex, false);
		}

		@Override
		public void onThumbnailChanged(int thumbnailIndex) {
			IPageData.IPageFeedData feedData = mController.setActiveFeed(thumbnailIndex);
			displayFeed(feedData, thumbnailIndex);
		}

		@Override
		public void viewDestroyed() {
			super.viewDestroyed();
			mThumbnailHolder = null;
		}

		/**
		 * Strip translation captured in onScrollDown; scroll offsets are measured from it.
		 */
		private float initialTranslation;
		@Override
		public void onScroll(float offset, boolean listGoesUp) {
			if(listGoesUp){
				// A strip already fully hidden at the start of the gesture is not moved further.
				if(Math.abs(initialTranslation)>=mThumbnailViewHeight)return;
				animationProxyClass.setTranslationY(Math.max(initialTranslation - offset, -mThumbnailViewHeight));
			}else{
				// Moves the strip back down only while it is at least partly hidden.
				if(animationProxyClass.getTranslationY()<0)
					animationProxyClass.setTranslationY(Math.min(initialTranslation + offset, 0));
			}
		}

		@Override
		public void onScrollDown() {
			initialTranslation =  animationProxyClass.getTranslationY();
		}

		/**
		 * View.setTranslationY exists only from Honeycomb (API 11); on older versions the
		 * AnimatorProxy wrapper stands in for it, and both branches move the same wrapper
		 * container.
		 */
		private class AnimationProxyClass {
			boolean needProxy = false;
			private AnimatorProxy proxy;

			public AnimationProxyClass() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					needProxy = true;
					proxy = AnimatorProxy.wrap(mThumbnailWrapperContainer);
				}
			}

			public void setTranslationY(float translationY) {
				if (needProxy) {
					proxy.setTranslationY(translationY);
				} else {
					mThumbnailWrapperContainer.setTranslationY(translationY);
				}
			}

			public float getTranslationY() {
				if (needProxy) {
					return proxy.getTranslationY();
				} else {
					return mThumbnailWrapperContainer.getTranslationY();
				}
			}
		}

		/**
		 * Assigned in processLayout after the wrapper container is found, since the proxy wraps
		 * that container.
		 */
		AnimationProxyClass animationProxyClass;
	}

	/**
	 * Hands the feed titles to the page environment, which calls onFeedChanged when the user picks
	 * a feed; displayFeed keeps that selector in step.
	 */
	private class FeedNavigationControllerSpinner extends FeedNavigationControllerNone
			implements IPageEnvironment.OnFeedChangeListener {

		@Override
		public void setFeedsChannels(List<IPageData.IPageFeedData.IChannel>
				feedsChannels) {
			super.setFeedsChannels(feedsChannels);

			LinkedList<String> titles = new LinkedList<String>();
			for (IPageData.IPageFeedData.IChannel channel : feedsChannels) {
				// Null titles become empty strings before being handed to the page environment.
				titles.add(channel.getTitle() != null ? channel.getTitle() : "");
			}
			Injector.getInstance().inject(IPageEnvironment.class)
					.setFeedsNavigation(titles, this);
		}

		@Override
		public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
			super.displayFeed(feedData, feedIndex);
			// Keeps the environment's selector showing the feed that was just displayed.
			Injector.getInstance().inject(IPageEnvironment.class)
					.displayFeed(feedIndex);
		}

		@Override
		public void onFeedChanged(int feedIndex) {
			IPageData.IPageFeedData feedData =
					mController.setActiveFeed(feedIndex);
			displayFeed(feedData, feedIndex);
		}
	}

	/**
	 * One pager page per feed, each with its own adapter view and AdapterController. Controllers
	 * are held weakly by real feed index, and scroll states are saved per page so they can be
	 * restored when a page is rebuilt.
	 */
	private class FeedNavigationControllerPager implements FeedNavigationController,
			ViewPager.OnPageChangeListener {

		private ViewPager mPager;
		private ViewPagerTabStrip mTabStrip;
		private List<String> mPagesTitles;
		private PagesFragmentAdapter mAdapter;
		/**
		 * Weak references let a controller be released once its page is destroyed; destroyItem
		 * also clears the slot. Indexed by real feed index, not pager position.
		 */
		private WeakReference[] mControllers;
		/**
		 * Indexed by pager position. It is not cleared in viewDestroyed and is only created when
		 * null, so saved states outlive a view recreation.
		 */
		private ListPageState[] mFeedsStates;
		/**
		 * The fragment-level refresh pane; every page's AdapterController shares it, and each
		 * page's own refreshPane is removed in instantiateItem.
		 */
		private View mRefreshPane;

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_pager;
		}

		@Override
		public void processLayout(View view) {
			mPager = (ViewPager) view.findViewById(R.id.pager);
			mRefreshPane = view.findViewById(R.id.refreshPane);
			mTabStrip = (ViewPagerTabStrip) view.findViewById(R.id.tabs_container);
			// Divider, indicator, tab background and underline colour and height all come from
			// LayoutApplier theme tags.
			mTabStrip.setDividerColor(LayoutApplier.getInstance()
					.getBorderColorForTag("clr_tabAndroidBar_sepBrdr",
							"default",
							3));
			mTabStrip.setIndicatorColor(LayoutApplier.getInstance()
					.getBorderColorForTag("clr_tabAndroidBar_item_brdr",
							"clicked",
							1));
			mTabStrip.setTabBackgroundColor(LayoutApplier.getInstance()
					.getColorForTag("clr_tabAndroidBar_item_bg",
							"clicked"));
			mTabStrip.setUnderlineColor(LayoutApplier.getInstance()
					.getBorderColorForTag("clr_tabAndroidBar_bottomBrdr",
							"default",
							1));
			mTabStrip.setUnderlineHeight(LayoutApplier.getInstance()
					.getBorderHeightForTag("clr_tabAndroidBar_bottomBrdr",
							"default",
							1));
		}

		@Override
		public void setFeedsChannels(List<IPageData.IPageFeedData.IChannel>
				feedsChannels) {
			LinkedList<String> titles = new LinkedList<String>();
			for (IPageData.IPageFeedData.IChannel channel : feedsChannels) {
				titles.add(channel.getTitle());
			}
			mPagesTitles = titles;
			mAdapter = new PagesFragmentAdapter();
			mPager.setAdapter(mAdapter);
			// With zero or one page the tab strip is hidden; the pager still shows the single
			// page.
			int size = mPagesTitles == null ? 0 : mPagesTitles.size();
			if (size <= 1) {
				mTabStrip.setVisibility(View.GONE);
			} else {
				mTabStrip.setViewPager(mPager);
				mTabStrip.setOnPageChangeListener(this);
				mTabStrip.setVisibility(View.VISIBLE);
				LayoutApplier.getInstance().applyColors(mTabStrip);
			}
			if (mPagesTitles != null) {
				// Rebuilt at the feed count each time channels are set, so stale controllers from
				// an earlier list are dropped.
				mControllers = new WeakReference[size];

				if (mFeedsStates == null) {
					// arrays of inner classes of a generic class can't be created directly
					mFeedsStates = (ListPageState[]) Array.newInstance(ListPageState.class, size);
				}
			}
		}

		/**
		 * Converts the feed index to a pager position. Example with 4 feeds in RTL: feed 0 is
		 * pager position 3, and position 3 maps back to feed 0.
		 */
		@Override
		public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
			mPager.setCurrentItem(getRealPosition(feedIndex));
			onDisplayedFeedChanged(feedData);
			sendTabChangeAnalyticsReport();
		}

		@Override
		public void refreshData() {
			// Only the active feed's page is refreshed; if that page is not instantiated or its
			// controller has been released, nothing happens.
			WeakReference reference = mControllers[mController.getActiveFeedIndex()];
			if (reference != null
					&& reference.get() != null) {
				((AdapterController)reference.get()).refreshData();
			}
		}

		@Override
		public void refreshHeader() {
			WeakReference reference = mControllers[mController.getActiveFeedIndex()];
			if (reference != null
					&& reference.get() != null) {
				((AdapterController)reference.get()).refreshData();
			}
		}

		/**
		 * Saves scroll states for the current page and its two neighbours, the pages the pager is
		 * likely to hold. Example: at position 2, pages tagged PAGE1, PAGE2 and PAGE3 are checked.
		 * An index with no tagged page, such as -1, finds no view and is skipped.
		 */
		public void saveFeedNavigationState() {
			if (mPager != null && mFeedsStates != null) {
				int position = mPager.getCurrentItem();
				for (int i = -1; i < 2; i++) {
					int pageIndex = position + i;
					View view = mPager.findViewWithTag("PAGE" + pageIndex);
					if (view != null) {
						ViewParent parent = view.getParent();
						// Climbs from the tagged view to the pager's direct child; if the chain
						// ends at a non-View parent first, the page is treated as detached and
						// skipped.
						while (parent != mPager) {
							if (parent instanceof View) {
								view = (View) parent;
								parent = view.getParent();
							} else {
								view = null;
								break;
							}
						}
						if (view != null) {
							try {
								mFeedsStates[pageIndex] = new ListPageState(view);
							} catch (Throwable tr) {
								Utils.Log.w(TAG, "Error when saving state: ", tr);
							}
						}
					}
				}
			}
		}

		/**
		 * States are saved while the pager still exists, before its references are dropped;
		 * mFeedsStates is kept for the next view.
		 */
		@Override
		public void viewDestroyed() {
			saveFeedNavigationState();
			mTabStrip.setViewPager(null);
			mPager = null;
			mAdapter = null;
			mPagesTitles = null;
			mControllers = null;
		}

		/**
		 * Returns null when the controllers array is gone or the active feed's page has no live
		 * controller.
		 */
		@Override
		public AdapterController getAdapterController() {
			if (mControllers != null) {
				WeakReference reference = mControllers[mController.getActiveFeedIndex()];
				if (reference != null
						&& reference.get() != null) {
					return (AdapterController) reference.get();
				}
			}
			return null;
		}

		/**
		 * Page views are looked up by their pager-position tag; pages not currently instantiated
		 * are skipped and get configured in instantiateItem.
		 */
		@Override
		public void adaptForConfiguration(Configuration newConfig) {
			for (int i = 0; i < mPagesTitles.size(); i++) {
				View view = mPager.findViewWithTag("PAGE" + i);
				if (view != null) {
					view = view.findViewById(R.id.adapter_view);
					if (view instanceof ViewGroup) {
						configureAdapterView((ViewGroup) view, newConfig);
					}
				}

			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Empty body.
		}

		/**
		 * The pager position is converted to a feed index, that feed is made active, and the
		 * actions are rebuilt before analytics is sent.
		 */
		@Override
		public void onPageSelected(int position) {
			onDisplayedFeedChanged(mController.setActiveFeed(
					getRealPosition(position)));
			// On multi-pane layouts the newly shown page may auto-open its remembered or first
			// item.
			if (isMultiPaneDisplay()) {
				View view = mPager.findViewWithTag("PAGE" + position);
				if (view != null) {
					view = view.findViewById(R.id.adapter_view);
					if (view != null && view instanceof AdapterView) {
						openFirstIfNotSelected(
								getRealPosition(position), (AdapterView)view);
					}
				}
			}
			sendTabChangeAnalyticsReport();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Empty body.
		}

		/**
		 * Mirrors the index in RTL so the first feed sits at the right end; the mapping is its own
		 * inverse, so it converts in both directions.
		 */
		private int getRealPosition(int position) {
			int realIndex = position;
			if (mIsRTL) {
				realIndex = mPagesTitles.size() - 1 - realIndex;
			}
			return realIndex;
		}

		/**
		 * Pages are plain views, not fragments, so isViewFromObject compares the view with the
		 * returned object directly.
		 */
		private class PagesFragmentAdapter extends PagerAdapter {

			@Override
			public int getCount() {
				return mPagesTitles == null ? 0 : mPagesTitles.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
				return view == o;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return mPagesTitles == null ? "" : mPagesTitles.get(getRealPosition(position));
			}

			/**
			 * Builds a page like FeedNavigationControllerNone.processLayout, registers its
			 * controller by real feed index, and starts loading that feed. The view is tagged with
			 * the pager position, which is the key the tag lookups and the saved states use. A
			 * saved state is restored after displayFeed has been called.
			 */
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Context context = container.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.feed_view_none, container, false);

				ViewStub stub = (ViewStub) view.findViewById(R.id.adapter_stub);
				stub.setLayoutResource(getStubId());
				stub.setInflatedId(R.id.adapter_view);
				stub.inflate();
				ViewGroup adapterView = (ViewGroup) view.findViewById(R.id.adapter_view);
				configureAdapterView(adapterView, getResources().getConfiguration());

				// The page's own refresh pane is removed, and the controller gets the shared
				// fragment-level mRefreshPane instead.
				ViewFlipper emptyContainer = (ViewFlipper) view.findViewById(R.id.empty_flipper);
				((ViewGroup)view).removeView(view.findViewById(R.id.refreshPane));
				AdapterController<T> adapterController = new AdapterController<T>(inflater,
						adapterView, emptyContainer, mRefreshPane, BaseAdapterFragment.this,
						mIsRTL);
				adapterController.setLoadingListener(BaseAdapterFragment.this);
				LayoutApplier.getInstance().applyColors(view);
				int realIndex = getRealPosition(position);
				IPageData.IPageFeedData feedData = mController.getIPageData().
						getFeed(realIndex);
				// Must be set before any lookup by feed index, since refreshData and
				// getAdapterController read this slot.
				mControllers[realIndex] = new WeakReference<AdapterController<T>>(adapterController);
				adapterController.displayFeed(feedData, realIndex);
				container.addView(view);
				view.setTag("PAGE" + position);
				// Saved states are looked up by pager position, the same index destroyItem and
				// saveFeedNavigationState use when storing them.
				if (mFeedsStates != null && mFeedsStates[position] != null) {
					mFeedsStates[position].restoreState(view);
				}
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				if (object instanceof View) {
					if (mFeedsStates != null) {
						try {
							mFeedsStates[position] = new ListPageState((View) object);
						} catch (Throwable tr) {
							Utils.Log.w(TAG, "Error when saving state: ", tr);
						}
					}
					container.removeView((View)object);
					mControllers[getRealPosition(position)] = null;
				}
			}
		}

		/**
		 * Snapshot of an adapter view's scroll position. AbsListView keeps the first visible index
		 * and its top offset; TwoWayGridView keeps its own saved instance state, or the first
		 * visible index if that state is null.
		 */
		private class ListPageState {

			/**
			 * -1 marks that no position was captured; restoreState passes the values on as they
			 * are.
			 */
			private int mFirstItemIndex = -1;
			private int mFirstItemOffset = -1;
			private Parcelable mSavedState;

			/**
			 * An empty list has no child 0, so getTop throws; the exception is caught and logged,
			 * and the fields keep their -1 values.
			 */
			public ListPageState(View page) {
				ViewGroup adapterView = (ViewGroup)page.findViewById(R.id.adapter_view);
				if (adapterView != null) {
					try {
						if (adapterView instanceof AbsListView) {
							mFirstItemIndex = ((AbsListView)adapterView).getFirstVisiblePosition();
							mFirstItemOffset = adapterView.getChildAt(0).getTop();
						} else if (adapterView instanceof TwoWayGridView) {
							mSavedState = ((TwoWayGridView)adapterView).onSaveInstanceState();
							if (mSavedState == null) {
								mFirstItemIndex = ((TwoWayGridView)adapterView).getFirstVisiblePosition();
							}
						}
					} catch (Throwable tr) {
						Utils.Log.w(TAG, "Error saving state: ", tr);
					}
				}
			}

			/**
			 * ListView gets both index and pixel offset back, GridView only the index. ListView
			 * and GridView are checked before TwoWayGridView, which uses its saved state if one
			 * was captured.
			 */
			public void restoreState(View page) {
				ViewGroup adapterView = (ViewGroup)page.findViewById(R.id.adapter_view);
				if (adapterView != null) {
					if (adapterView instanceof ListView) {
						((ListView) adapterView).setSelectionFromTop(mFirstItemIndex,
								mFirstItemOffset);
					} else if (adapterView instanceof GridView) {
						((GridView) adapterView).setSelection(mFirstItemIndex);
					} else if (adapterView instanceof TwoWayGridView) {
						if (mSavedState != null) {
							((TwoWayGridView) adapterView).onRestoreInstanceState(mSavedState);
						} else {
							((TwoWayGridView) adapterView).setSelection(mFirstItemIndex);
						}
					}
				}
			}
		}

	}

	/**
	 * Call order used by onCreateView: getLayoutResId, then processLayout on the inflated view,
	 * then setFeedsChannels, then displayFeed. viewDestroyed is called when the fragment view is
	 * torn down, and getAdapterController may return null.
	 */
	protected interface FeedNavigationController {

		int getLayoutResId();

		void processLayout(View view);

		void setFeedsChannels(List<IPageData.IPageFeedData.IChannel>
				feedsChannels);

		void displayFeed(IPageData.IPageFeedData feedData, int feedIndex);

		void refreshData();

		void refreshHeader();

		void viewDestroyed();

		AdapterController getAdapterController();

		void adaptForConfiguration(Configuration newConfig);
	}
}
