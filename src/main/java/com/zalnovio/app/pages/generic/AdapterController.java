/*
 * Drives a list or a two-way grid from a paged feed, with optional empty-state views, an optional
 * header and an optional pull-to-refresh pane, all supplied through a caller's AdapterDataSource.
 * displayFeed loads the first page, refreshData reloads it, and the adapter's getView calls
 * requestNext when a row near the end is bound. Each feed callback either switches the empty-state
 * flipper through a Handler message or passes rows to a completion handler that appends to or
 * replaces the adapter's contents. Pull distances reported by the view step through idle, tracking
 * and refreshing states that draw the pane and start a refresh at 50. displayFeed must run before
 * refreshData or paging, because both use the feed it stores.
 */
package com.zalnovio.app.pages.generic;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;
import android.widget.WrapperListAdapter;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Serves as the item-click listener for both the list and the grid, and as the pull listener that
 * receives pull distances.
 */
public class AdapterController<T> implements AdapterView.OnItemClickListener, com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView.OnItemClickListener, IPullToRefreshView.PullToRefreshListener {
	/**
	 * Marks an empty view the source did not supply and a feed that has no header; as a negative
	 * pull value it also returns the refresh state machine to idle.
	 */
	public static final int VALUE_NOT_SET = -1;
	
	protected ListGlobalAdapter mRowItemsAdapter;
	private IPageData.IPageFeedData mFeedData;
	private AdapterDataSource<T> mDataSource;
	private AdapterDataSource.OnDataCompletionHandler<T> mDataHandler;
	
	private AdapterView mAdapterView;
	private TwoWayGridView mGridAdapter;
	private ViewFlipper mEmptyContainer;
	private ViewFlipper mHeaderContainer;
	private View mRefreshPane;
	
	/**
	 * Child indexes inside the empty-views flipper: loading is 0 once the views are built, and
	 * retry and no-items stay -1 when the source returns no view for them.
	 */
	private int mEmptyLoadingViewPosition = VALUE_NOT_SET;
	private int mEmptyRetryViewPosition = VALUE_NOT_SET;
	private int mEmptyNoItemsViewPosition = VALUE_NOT_SET;
	
	/**
	 * True while a next-page request is outstanding; it also makes the adapter append its extra
	 * loading row.
	 */
	private boolean mPagingLoadingNext;
	/**
	 * Set by the hasMore flag of the most recent feed callback, and reset to false when a feed is
	 * displayed.
	 */
	private boolean mPagingHasMore;
	
	/**
	 * Blocks overlapping refreshData calls until the refresh callback clears it.
	 */
	private boolean mCurrentlyRefreshing = false;
	
	/**
	 * Cached row-type count that validateRowType clamps against.
	 */
	private int mRowItemsTypesMapSize = 0;
	/**
	 * Maps each row type to a pair of layout ids: first for left-to-right layouts, second for
	 * right-to-left.
	 */
	private Map<Integer, Pair<Integer, Integer>> mRowItemsTypesMap;
	private boolean isGrid = false;
	/**
	 * Stays null unless a refresh pane was given and the view implements IPullToRefreshView.
	 */
	private AdapterController<T>.PullRefreshState mRefreshState = null;
	private boolean mIsRTL;

	/**
	 * Number of header-flipper children inflated so far; mHeaderPositions[i] holds the header type
	 * shown by child i.
	 */
	private int mHeaderOccupiedPositions = 0;
	private Map<Integer, Pair<Integer, Integer>> mHeaderTypesMap = null;
	private int[] mHeaderPositions = null;
	/**
	 * False after a header bind that returned false, so the first non-empty load binds the header
	 * again.
	 */
	private boolean mHeaderWasSet;
	
	/**
	 * Passed back to the data source with clicks and with openFirstIfNotSelected.
	 */
	private int mFeedIndex;
	
	// used to record how much time the loading process has taken
	private long mLoadingStartTime;
	
	public interface AdapterDataSource<T>{
		public interface OnDataCompletionHandler<T>{
			/**
			 * When clear is true, the adapter's existing rows are dropped before the new items are
			 * added.
			 */
			public void handleData(ArrayAdapter<T> adapter, List<T> items, boolean clear);
		}
		
		public void processNewRowType(View row, int type);
		
		public OnDataCompletionHandler<T> getDataHandler();
		
		public int getRowType(T item, int position);
		public void bindRow(View rowView, int type, T item, int position, ViewGroup parent);
		
		public View getListLoadingView(LayoutInflater inflater, ViewGroup parent);
		public View getLoadingView(LayoutInflater inflater, ViewGroup parent);
		public View getRetryView(LayoutInflater inflater, ViewGroup parent);
		public View getNoItemsView(LayoutInflater inflater, ViewGroup parent);
				
		public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id);
		public void onItemClicked(int feedIndex, TwoWayAdapterView<?> parent, View view, int position, long id);
		public void openFirstIfNotSelected(int feedIndex, AdapterView adapterView);
		
		/**
		 * Returning VALUE_NOT_SET hides the header for that feed.
		 */
		public int getHeaderType(IPageData.IPageFeedData feedData);
		public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap();
		/**
		 * A false result makes displayFeed bind the header again once the first non-empty page
		 * arrives.
		 */
		public boolean bindHeaderView(View headerView, IPageData.IPageFeedData feedData, int headerType);
		
		public boolean shouldHaveEmptyViews();
		public boolean isRowEnabled(int position);
		public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap();
	}
	
	/**
	 * Fallback loading view, used when the source's getLoadingView returns null.
	 */
	public static View createDefaultLoadingView(LayoutInflater inflater, ViewGroup parent){
		return inflater.inflate(R.layout.page_empty_view, parent, false);
	}
	
	/**
	 * Handler whose messages carry the target flipper child in Message.what. It is built with the
	 * constructing thread's Looper, so switches run on that thread.
	 */
	private Handler mEmptyViewsHandler;
	
	/**
	 * Same as the main constructor, but with no refresh pane, so pull-to-refresh stays off.
	 */
	public AdapterController(LayoutInflater inflater, ViewGroup adapterView, ViewFlipper emptyViewsFlipper, AdapterDataSource<T> dataSource, boolean isRTL){
		this(inflater, adapterView, emptyViewsFlipper, null, dataSource, isRTL);
	}
	
	/**
	 * One step of the pull-to-refresh state machine: it takes a pull value and returns the state
	 * that should receive the next one.
	 */
	private abstract class PullRefreshState
	{
		public abstract AdapterController<T>.PullRefreshState handleRefreshValue(int refreshValue);
	}
	
	/**
	 * A non-negative value moves to tracking and re-handles that same value in one call. For
	 * example, 60 goes through tracking into refreshing, which starts a refresh at once. A
	 * negative value hides the pane.
	 */
	private class PullRefreshStateIdle extends AdapterController<T>.PullRefreshState
	{
		@Override
		public AdapterController<T>.PullRefreshState handleRefreshValue(int refreshValue)
		{
			AdapterController<T>.PullRefreshState retState = this;
			
			if (refreshValue >= 0) 
			{
				AdapterController<T>.PullRefreshState newState = new PullRefreshStateTracking();
				retState = newState.handleRefreshValue(refreshValue);
			}
			else 
			{
				hideRefreshPane();
			}
			
			return retState;
		}
	}
	
	/**
	 * Values 0 to 49 draw progress, 50 or more switch to refreshing, and a negative value falls
	 * back to idle.
	 */
	private class PullRefreshStateTracking extends AdapterController<T>.PullRefreshState
	{
		@Override
		public AdapterController<T>.PullRefreshState handleRefreshValue(int refreshValue)
		{
			AdapterController<T>.PullRefreshState retState = this;
			
			if (refreshValue >= 50) 
			{
				AdapterController<T>.PullRefreshState newState = new PullRefreshStateRefreshing();
				retState = newState.handleRefreshValue(refreshValue);
			}
			else if (refreshValue < 0) 
			{
				AdapterController<T>.PullRefreshState newState = new PullRefreshStateIdle();
				retState = newState.handleRefreshValue(refreshValue);
			}
			else
			{
				updateRefreshPane(refreshValue);
			}
			
			return retState;
		}
	}
	
	/**
	 * Calls startRefreshFromPane for every value it gets; repeat calls do nothing while
	 * mCurrentlyRefreshing holds. The refresh callback later replaces this state with idle.
	 */
	private class PullRefreshStateRefreshing extends AdapterController<T>.PullRefreshState
	{
		@Override
		public AdapterController<T>.PullRefreshState handleRefreshValue(int refreshValue)
		{
			AdapterController<T>.PullRefreshState retState = this;
			
			startRefreshFromPane();
			
			return retState;
		}
	}

	/**
	 * Steps run in order: data handler, view type, empty views, refresh pane, paging flag, header,
	 * then the adapter. buildEmptyViews needs the view fields set first.
	 */
	public AdapterController(LayoutInflater inflater, ViewGroup adapterView, ViewFlipper emptyViewsFlipper, View refreshPane, AdapterDataSource<T> dataSource, boolean isRTL){
		mIsRTL = isRTL;
		mDataSource = dataSource;
		mDataHandler = mDataSource.getDataHandler();
		
		if (mDataHandler == null) {
			// Default handler, used when the source supplies none. Before Honeycomb, ArrayAdapter
			// has no addAll, so items are added one at a time. A null list adds nothing, but a
			// clear still happens.
			mDataHandler = new AdapterDataSource.OnDataCompletionHandler<T>() {
				
				@Override
				public void handleData(ArrayAdapter<T> adapter, List<T> items, boolean clear) {
					if (clear)
						adapter.clear();
					
					if (items != null){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				        	adapter.addAll(items);
				        } else {
				        	for(T addedItem : items){
				        		adapter.add(addedItem);
				        	}
				        }
					}
					
					openFirstIfNotSelected();
				}
			};
		}
		
		// Only these two view kinds are recognised; any other ViewGroup leaves both view fields
		// null.
		if (adapterView instanceof AdapterView<?>){
			mAdapterView = (AdapterView) adapterView;
		} else if (adapterView instanceof TwoWayGridView){
			mGridAdapter = (TwoWayGridView) adapterView;
			isGrid = true;
		}
		
		mEmptyContainer = emptyViewsFlipper;
		
		if (mEmptyContainer != null){
			// When empty views are wanted, buildEmptyViews attaches the flipper as the view's
			// empty view.
			if (mDataSource.shouldHaveEmptyViews()){
				buildEmptyViews(inflater);
			} else {
				// No empty views are wanted, so the container is detached and dropped.
				try {
					ViewGroup parent = (ViewGroup) mEmptyContainer.getParent();
					if (parent != null)
						parent.removeView(mEmptyContainer);
					mEmptyContainer = null;
				} catch (ClassCastException ex) {
				}
			}
		}
		
		if (refreshPane != null)
		{
			mRefreshPane = refreshPane;
			// All three progress bars in the pane take the same themed colour.
			final int refreshBgColor = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_appHeaderAndroid_refresh");
			Utils.UI.setProgressBarProgressColor((ProgressBar)mRefreshPane.findViewById(R.id.loadingBar1), refreshBgColor);
			Utils.UI.setProgressBarProgressColor((ProgressBar)mRefreshPane.findViewById(R.id.loadingBar2), refreshBgColor);
			Utils.UI.setProgressBarProgressColor((ProgressBar)mRefreshPane.findViewById(R.id.loadingBarIndeterminate), refreshBgColor);
			hideRefreshPane();
			
			if (adapterView instanceof IPullToRefreshView) 
			{
				((IPullToRefreshView)mAdapterView).setPullToRefreshListener(this);
				// Starting in idle and feeding -1 hides the pane and leaves the machine idle.
				mRefreshState = new PullRefreshStateIdle();
				mRefreshState = mRefreshState.handleRefreshValue(VALUE_NOT_SET);
			}
		}
		
		// No adapter exists yet, so this only sets the paging flag to false.
		setPagingState(false);
				
		// addHeaderView(View, Object, boolean) is looked up by reflection on the view's runtime
		// class. Headers are turned off when that method is missing or the source gives no header
		// types.
		mHeaderTypesMap = mDataSource.getHeaderViewTypesMap();
		if (mAdapterView != null) {
			Method addHeaderMethod = null;
			try {
				Class viewClass = mAdapterView.getClass();
				addHeaderMethod = viewClass.getMethod("addHeaderView", View.class, Object.class, boolean.class);
			} catch (NoSuchMethodException nme) {
				Utils.Log.e(TAG, "Unable To Find Method: addHeaderView", nme);
			} catch (Exception e) {
				Utils.Log.e(TAG, "mAdapterView is NULL", e);
			}
			if (mHeaderTypesMap == null || addHeaderMethod == null)
				mHeaderTypesMap = null; // Don't add the header if we can't access the addHeaderView method
			else {
				// One slot per header type; the child views are inflated lazily in displayFeed the
				// first time each type appears.
				mHeaderPositions = new int[mHeaderTypesMap.size()];
				mHeaderOccupiedPositions = 0;
				// A single flipper is added once as the only header, so changing header type flips
				// its child instead of adding more headers. measureAllChildren is false, so the
				// header's height follows the child on screen.
				mHeaderContainer = new ViewFlipper(inflater.getContext());
				mHeaderContainer.setMeasureAllChildren(false);
				mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				try {
					// The final false makes the header row not selectable.
					addHeaderMethod.invoke(mAdapterView, mHeaderContainer, null, false);
				} catch (IllegalAccessException e) {
					Utils.Log.e(TAG, "Unable To Access Method: addHeaderView", e);
				} catch (InvocationTargetException e) {
					Utils.Log.e(TAG, "Unable To Invoke Method: addHeaderView", e);
				}
			}
		}
		mRowItemsTypesMap = mDataSource.getRowViewTypesMap();
		mRowItemsTypesMapSize = mDataSource.getRowViewTypesMap().size();
		if (mRowItemsTypesMap != null && mRowItemsTypesMap.size() == 0) {
		}
		// The adapter is created only after the row-type map is cached, since getViewTypeCount
		// reads it.
		if (isGrid){
			mRowItemsAdapter = new ListGlobalAdapter(mGridAdapter.getContext());
			mGridAdapter.setAdapter(mRowItemsAdapter);
			mGridAdapter.setOnItemClickListener(this);
		} else {
			mRowItemsAdapter = new ListGlobalAdapter(mAdapterView.getContext());
			mAdapterView.setAdapter(mRowItemsAdapter);
			mAdapterView.setOnItemClickListener(this);
		}
	}
	private LoadingActionListener mLoadingListener;
	public void setLoadingListener(LoadingActionListener listener){
		mLoadingListener = listener;
	}
	
	public LoadingActionListener getLoadingListener(){
		return mLoadingListener;
	}
	
	/**
	 * loadingFinished gets an action id and the milliseconds since mLoadingStartTime.
	 */
	public static interface LoadingActionListener{
		static final int ACTION_TAB_CHANGE_LOAD = 0;
		static final int ACTION_SHOW_MORE = 1;
		static final int ACTION_REFRESH = 2;
		
		void loadingFinished(int actionId, long ellapsedTime);
	}
	
	private static final String TAG = "AdapterController";

	/**
	 * Builds the empty views: loading always goes at 0, then retry and then no-items when the
	 * source provides them. For example, with no retry view: loading is 0, no-items is 1, and
	 * retry stays -1.
	 */
	private void buildEmptyViews(LayoutInflater inflater) {
		if (mEmptyContainer != null){
			if (isGrid){
				mGridAdapter.setEmptyView(mEmptyContainer);
			} else {
				mAdapterView.setEmptyView(mEmptyContainer);
			}
			
			int currentPosition = 0;
			
			View defaultLoadingView = mDataSource.getLoadingView(inflater, mEmptyContainer);
			
			if (defaultLoadingView == null){
				defaultLoadingView = createDefaultLoadingView(inflater, mEmptyContainer);
			}
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mEmptyContainer.addView(defaultLoadingView, currentPosition, params);
			mEmptyLoadingViewPosition = currentPosition;
			currentPosition++;
			View retryView = mDataSource.getRetryView(inflater, mEmptyContainer);
			if (retryView != null){
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mEmptyContainer.addView(retryView, currentPosition, params);
				mEmptyRetryViewPosition = currentPosition;
				currentPosition++;
			}
			
			View noItemsView = mDataSource.getNoItemsView(inflater, mEmptyContainer);
			if (noItemsView != null){
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mEmptyContainer.addView(noItemsView, currentPosition, params);
				mEmptyNoItemsViewPosition = currentPosition;
			}
			
			// Any position other than a real retry or no-items index, -1 included, falls back to
			// the loading view. So asking for a missing retry or no-items view shows loading.
			mEmptyViewsHandler = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					if (mEmptyContainer != null){
						int newPosition = msg.what;
						
						if (newPosition != VALUE_NOT_SET &&
								(newPosition == mEmptyNoItemsViewPosition ||
								newPosition == mEmptyRetryViewPosition)){
							mEmptyContainer.setDisplayedChild(newPosition);
						} else {
							mEmptyContainer.setDisplayedChild(mEmptyLoadingViewPosition);
						}
					}
					return false;
				}
			});
			
			// The first view shown is retry if one exists, otherwise loading.
			switchEmptyView(mEmptyRetryViewPosition);
		}
	}
	
	/**
	 * The adapter only redraws when the flag actually changes, which adds or removes its loading
	 * row.
	 */
	private void setPagingState(boolean loading){
		mPagingLoadingNext = loading;
		if (mRowItemsAdapter != null){
			mRowItemsAdapter.setIsLoading(loading);
		}
	}
	
	/**
	 * Switches go through the Handler as posted messages. Nothing happens when no empty views were
	 * built.
	 */
	private void switchEmptyView(int viewPosition){
		if (mEmptyViewsHandler != null){
			mEmptyViewsHandler.sendEmptyMessage(viewPosition);
		}
	}
	
	/**
	 * If the list wraps the adapter, the wrapper's count minus the wrapped count is taken as the
	 * header offset. For example, with one header a click at position 3 is reported as item 2.
	 */
	@Override	
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int newPosition = position;
		if (parent.getAdapter() instanceof WrapperListAdapter){
			int numOfHeaders = parent.getAdapter().getCount() - ((WrapperListAdapter)parent.getAdapter()).getWrappedAdapter().getCount();
			newPosition = position - numOfHeaders;
		}
		mDataSource.onItemClicked(mFeedIndex, parent, view, newPosition, id);
    }

	/*
	 * Item clicks coming from the grid view.
	 */
	@Override
	public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
		int newPosition = position;
		if (parent.getAdapter() instanceof WrapperListAdapter){
			int numOfHeaders = parent.getAdapter().getCount() - ((WrapperListAdapter)parent.getAdapter()).getWrappedAdapter().getCount();
			newPosition = position - numOfHeaders;
		}
		mDataSource.onItemClicked(mFeedIndex, parent, view, newPosition, id);
	}
	
	/**
	 * A null feed is ignored. Otherwise the feed is stored, loading is shown, the rows are
	 * cleared, and the header is chosen before the first page is requested.
	 */
	public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex){
		if (feedData != null){
			mFeedData = feedData;
			mFeedIndex = feedIndex;
			switchEmptyView(mEmptyLoadingViewPosition);
			mRowItemsAdapter.clear();
			final int headerType = mDataSource.getHeaderType(mFeedData);
			if (mHeaderTypesMap != null) {
				// The header is marked as set so the data callback never binds a header that is
				// hidden.
				if (headerType == AdapterController.VALUE_NOT_SET) {
					mHeaderWasSet = true; // Don't do the onBindData on header, because we won't display a header view.
					mHeaderContainer.setVisibility(View.GONE);
				} else {
					// Looks for a child already holding this header type; if none is found, a new
					// child is appended. For example, types 5, 7, 5 fill slots 0 and 1, then reuse
					// slot 0.
					int headerPosition;
					for (headerPosition = 0; headerPosition < mHeaderOccupiedPositions; headerPosition++) 
						if (mHeaderPositions[headerPosition] == headerType)
							break;
					if (headerPosition == mHeaderOccupiedPositions) {
						mHeaderPositions[mHeaderOccupiedPositions++] = headerType;
						// Picks the second layout id for right-to-left and the first otherwise.
						int headerLayoutId = mIsRTL ? mHeaderTypesMap.get(headerType).second : mHeaderTypesMap.get(headerType).first;
						View headerView = LayoutInflater.from(mAdapterView.getContext()).inflate(headerLayoutId, mHeaderContainer, false);
						mHeaderContainer.addView(headerView, headerPosition, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						LayoutApplier.getInstance().applyColors(headerView);
					}
					mHeaderContainer.setDisplayedChild(headerPosition);
					View headerView = mHeaderContainer.getCurrentView();
					// The bind result decides whether the callback binds the header again.
					mHeaderWasSet = mDataSource.bindHeaderView(headerView, mFeedData, headerType);
					mHeaderContainer.setVisibility(View.VISIBLE);
				}
			}
			// Paging is reset before the request so that a late next-page result from the previous
			// feed is ignored.
			mPagingHasMore = false;
			setPagingState(false);
			
			mFeedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
				
				@Override
				public void getFeedItemsResult(Object pageFeedHeaderData, List<T> feedItemsList, boolean hasMore) {
					mPagingHasMore = hasMore;
					// A null list means failure and shows retry; an empty list shows no-items.
					// With rows, the AdapterView itself hides the empty view once the adapter is
					// no longer empty.
					if (feedItemsList == null){
						switchEmptyView(mEmptyRetryViewPosition);
					} else if (feedItemsList.size() == 0){
						switchEmptyView(mEmptyNoItemsViewPosition);
					} else {
						if (mHeaderTypesMap != null && !mHeaderWasSet) {
							mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, headerType);
							mHeaderWasSet = true;
						}
						// The first page always replaces any rows.
						mDataHandler.handleData(mRowItemsAdapter, feedItemsList, true);
					}
				}
			});
		}
	}

    /**
     * A refresh with no argument keeps the current rows while loading, then replaces them with the
     * results.
     */
    public final void refreshData(){
        refreshData(true);
    }

    /**
     * Does nothing while a refresh is already running.
     */
    public final void refreshData(final boolean isAppend){

        if (!mCurrentlyRefreshing)
        {
            mCurrentlyRefreshing = true;

            setPagingState(false);
            switchEmptyView(mEmptyLoadingViewPosition);
            if (!isAppend){
                mRowItemsAdapter.clear();
            }
            
            // A running refresh shows only the indeterminate bar.
            if (mRefreshPane != null){
                mRefreshPane.setVisibility(View.VISIBLE);
	            mRefreshPane.findViewById(R.id.loadingBar1).setVisibility(View.GONE);
	            mRefreshPane.findViewById(R.id.loadingBar2).setVisibility(View.GONE);
	            mRefreshPane.findViewById(R.id.loadingBarIndeterminate).setVisibility(View.VISIBLE);
            }
            
            // mLoadingStartTime is used only by trackAction.
            mLoadingStartTime = System.currentTimeMillis();
            
            mFeedData.refreshFeedItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {

                @Override
                public void getFeedItemsResult(Object pageFeedHeaderData, List<T> feedItemsList, boolean hasMore) {
                    mPagingHasMore = hasMore;
                    mCurrentlyRefreshing = false;
                    // A new idle state fed -1 hides the pane and re-arms pulling. Without the pull
                    // machine, the pane is just hidden.
                    if (mRefreshState != null)
                        mRefreshState = new PullRefreshStateIdle().handleRefreshValue(VALUE_NOT_SET);
                    else if (mRefreshPane != null)
                    	hideRefreshPane();
                    if (feedItemsList == null){
                        switchEmptyView(mEmptyRetryViewPosition);
                    } else if (feedItemsList.size() == 0){
                        switchEmptyView(mEmptyNoItemsViewPosition);
                    } else {
                    	// The displayed header child is mapped back to its type through
                    	// mHeaderPositions. No rebind happens when the header is hidden or was
                    	// never inflated.
                    	int refreshedFeedType = AdapterController.VALUE_NOT_SET;
                    	if (mHeaderContainer != null && mHeaderOccupiedPositions > 0
                    			&& mHeaderContainer.getVisibility() == View.VISIBLE)
                    	{
                    		int viewDisplayingIndex = mHeaderContainer.getDisplayedChild();
                    		refreshedFeedType = mHeaderPositions[viewDisplayingIndex];
                    	}
                        if (refreshedFeedType != AdapterController.VALUE_NOT_SET)
                            mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, refreshedFeedType);
                        // With isAppend false, the list was already cleared before loading. With
                        // true, the rows kept while loading are cleared now and replaced.
                        mDataHandler.handleData(mRowItemsAdapter, feedItemsList, isAppend);
                    }
                }
            });
        }
    }

	/**
	 * Runs only when more items exist and no page is pending. Setting the paging state adds the
	 * loading row at the end.
	 */
	private void requestNext(){
		if (mPagingHasMore && !mPagingLoadingNext){
			// used to report the time took to load and get next items
            mLoadingStartTime = System.currentTimeMillis();
            
			setPagingState(true);
			mFeedData.getFeedNextItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
				
				@Override
				public void getFeedItemsResult(Object pageFeedHeaderData, List<T> feedItemsList, boolean hasMore) {
					// Drops the result if displayFeed or refreshData reset paging meanwhile. Next
					// pages are always appended, and their load time is reported as
					// ACTION_SHOW_MORE.
					if (mPagingLoadingNext){
						setPagingState(false);
						mPagingHasMore = hasMore;
						
						mDataHandler.handleData(mRowItemsAdapter, feedItemsList, false);
						
						trackAction(LoadingActionListener.ACTION_SHOW_MORE);
					}
				}
			});
		}
	}
	
	/**
	 * Reports elapsed time only when a listener is set.
	 */
	private void trackAction(int actionId){
		if (mLoadingListener != null){
			mLoadingListener.loadingFinished(actionId, System.currentTimeMillis() - mLoadingStartTime);
		}
	}
	
	/**
	 * An ArrayAdapter that, while paging, adds one extra loading row after the items. That row's
	 * view type equals the row-type count, one more than the highest item type.
	 */
	public class ListGlobalAdapter extends ArrayAdapter<T>{
		/**
		 * Binding a row at position greater than count minus 3 asks for the next page. For
		 * example, with 20 rows, positions 18 and 19 trigger it.
		 */
		public static final int PAGING_AHEAD = 3;
		
		private boolean mIsLoading = false;
		
		public ListGlobalAdapter(Context context) {
			super(context, 0);
		}
		
		public void setIsLoading(boolean isLoading) {
			boolean isChange = mIsLoading != isLoading;
			mIsLoading = isLoading;
			if (isChange){
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getViewTypeCount() {
			// One more view type than the row types, for the loading row.
			return mRowItemsTypesMap.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int type;
			// While loading, the last position is the loading row and not an item.
			if (mIsLoading && position == getCount() - 1){
				type = mRowItemsTypesMap.size();
			} else {
				type = mDataSource.getRowType(getItem(position), position);
				type = validateRowType(type);
			}
			return type;
		}	

		/**
		 * Clamps a source row type into 0 to size-1. For example, with 3 types, 5 becomes 2 and -1
		 * becomes 0; any exception gives 0.
		 */
		private int validateRowType(int type) {
			int result = type;
            try{
			    if (type <= 0)
                    result = 0;
			    else if (type >= mRowItemsTypesMapSize)
                    result = mRowItemsTypesMapSize - 1;
            } catch (Exception e){
                result = 0;
            }
			return result;
		}

		@Override
		public int getCount() {
			int count = super.getCount();
			// The loading row is added only when there are items, so an empty list stays empty and
			// its empty view stays visible.
			if (mIsLoading && count > 0)
				count++;
			return count;
		}

		@Override
		public boolean isEnabled(int position) {
			// Uses the raw adapter position, loading row included.
			return mDataSource.isRowEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = convertView;
			T item;
			int rowType;

			// A recycled view here already has the loading-row type, so it is reused. Its
			// visibility follows the paging flag.
			if(mIsLoading && position == getCount() -1){
				if (retView == null){
					retView = mDataSource.getListLoadingView(LayoutInflater.from(parent.getContext()), null);
				}
				retView.setVisibility(mPagingLoadingNext ? View.VISIBLE : View.GONE);
			} else {
				item = getItem(position);
				rowType = validateRowType(mDataSource.getRowType(item, position));
				// processNewRowType and the colours run once for each newly inflated view; bindRow
				// runs on every call.
				if (retView == null){
                    int layoutId = mIsRTL ? mRowItemsTypesMap.get(rowType).second : mRowItemsTypesMap.get(rowType).first;
                    retView = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
                    mDataSource.processNewRowType(retView, rowType);
					LayoutApplier.getInstance().applyColors(retView);
				}

				mDataSource.bindRow(retView, rowType, item, position, parent);
				
				// requestNext guards itself, so repeated binds near the end start at most one
				// request.
				if (position > getCount() - PAGING_AHEAD){
					requestNext();
				}
			}
			
			return retView;
		}
		
	}
	
	private void openFirstIfNotSelected(){
		// Only list-type views get this call, and only when the adapter has rows.
		if (mAdapterView != null && mRowItemsAdapter != null && mRowItemsAdapter.getCount() > 0){
			mDataSource.openFirstIfNotSelected(mFeedIndex, mAdapterView);
		}
	}

    public ListGlobalAdapter getAdapter() {
        return mRowItemsAdapter;
    }

    /**
     * Binds the current header child again for the stored feed; there is no visibility check.
     */
    public void refreshHeader() {
        if (mHeaderTypesMap != null)
            mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, mDataSource.getHeaderType(mFeedData));
    }
    
    @Override
    public void trackRefresh(int amount){
    	mRefreshState = mRefreshState.handleRefreshValue(amount);
    }

	/**
	 * Clears the environment's refresh text and hides the pane; does nothing without a pane.
	 */
	private void hideRefreshPane()
	{
		if (mRefreshPane == null)
			return;

		Injector.getInstance().inject(IPageEnvironment.class).showRefreshState(null);
		mRefreshPane.setVisibility(View.GONE);
	}
	
	/**
	 * Scales progress so that a pull of 50 fills the bar. For example, 25 with a max of 100 gives
	 * 50. Both determinate bars show it and the indeterminate bar is hidden.
	 */
	private void updateRefreshPane(int amount)
	{
		if (mRefreshPane == null)
			return;
		mRefreshPane.setVisibility(View.VISIBLE);
		Injector.getInstance().inject(IPageEnvironment.class).showRefreshState("Pull To Refresh");
		ProgressBar pb = ((ProgressBar)mRefreshPane.findViewById(R.id.loadingBar1));
		int progress = (int)((((float) amount) / 50.0F) * pb.getMax());
		pb.setProgress(progress);
        pb.setVisibility(View.VISIBLE);
        pb = ((ProgressBar)mRefreshPane.findViewById(R.id.loadingBar2));
		pb.setProgress(progress);
		pb.setIndeterminate(false);
        pb.setVisibility(View.VISIBLE);
		mRefreshPane.findViewById(R.id.loadingBarIndeterminate).setVisibility(View.GONE);
	}

	/**
	 * Shows the refreshing text, then runs refreshData(), which keeps the current rows until the
	 * results replace them.
	 */
	private void startRefreshFromPane()
	{
		if (mRefreshPane == null)
			return;
		Injector.getInstance().inject(IPageEnvironment.class).showRefreshState("Refreshing...");
		refreshData();
	}
}
