/*
 * Shows several feeds at once as rows of a vertical list, where each row holds a feed header and a
 * horizontal grid of that feed's items. The constructor takes the feed list from the controller's
 * page data. onCreateView asks each feed for its initial items and adds only the feeds that return
 * items to the list adapter, keeping them in feed order. The inner adapter builds each row and
 * hands row setup to the abstract setFeedAdapter and setFeedHeader hooks. onConfigurationChanged
 * sets the grid rows per orientation and must run after onCreateView, because it writes to the
 * adapter created there.
 */
package com.zalnovio.app.pages.video;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class fragment, extends ConduitFragment and implements empty methods from
 * adapterController.AdapterDataSource
 * 
 *
 * @param <T> parameterized type of the feed items
 */
public abstract class CollectionMultiPaneFragment<T> extends ConduitFragment implements AdapterController.AdapterDataSource<T> {

    /**
     * Tag for setting the holder of a view in the adapter
     */
    protected static final int VIEW_HOLDER_TAG = R.id.view_holder;

    /**
     * Controller's object
     */
    IFragmentListController mController;

    /**
     * Created in onCreateView, so it is null until the view exists; onConfigurationChanged and the
     * feed callbacks both depend on it.
     */
    private CollectionFeedsAdapter mCollectionAdapter;

    /**
     * List to set feeds positions in the collection view
     */
    protected LinkedList<Integer> mPositions;

    /**
     * List to set IPageFeedData of all feeds in collection
     */
    List<IPageData.IPageFeedData> mFeeds;

    private ListView mList;

    /**
     * Layout direction: RTL or LTR
     */
    private boolean mIsRtl;

    /**
     * The feeds and the layout direction are read once here, so later changes to the page data's
     * feed list are not picked up.
     */
    public CollectionMultiPaneFragment(IFragmentListController controller){
        mController = controller;
        mPositions = new LinkedList<Integer>();
        mFeeds = mController.getIPageData().getFeeds();
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        mIsRtl = appData.isRtl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.collection_list_layout, container, false);
        mCollectionAdapter = new CollectionFeedsAdapter(getActivity(), android.R.layout.simple_list_item_1);
        mList = (ListView) root.findViewById(android.R.id.list);
        mList.setAdapter(mCollectionAdapter);

        //adding initial item data to the adapter.
        for(int i = 0; i < mFeeds.size(); i++){
            final int index = i;
            IPageData.IPageFeedData feedData = mFeeds.get(i);
            // Feeds that return a null or empty list never get a row, so adapter positions can
            // differ from feed indexes.
            feedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback() {

                @Override
                public void getFeedItemsResult(Object pageFeedHeaderData,
                        List feedItemsList, boolean hasMore) {
                    if (feedItemsList == null)
                        return;
                    // Finds the first stored index larger than this one, so rows keep feed order
                    // whatever order the callbacks arrive in. Example: if feed 2 answers first,
                    // mPositions is [2]; when feed 0 then answers, 0 > 2 is false, it goes in at
                    // 0, giving [0,2], and feed 0 is inserted above feed 2.
                    int positionToInsert = 0;
                    if(feedItemsList.size() > 0){
                        while((positionToInsert < mPositions.size()) && (index > mPositions.get(positionToInsert))){
                            positionToInsert++;
                        }
                        mPositions.add(positionToInsert, index);
                        mCollectionAdapter.insert(mFeeds.get(index), positionToInsert);
                    }

                }
            });
        }
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    @Override
    public boolean shouldHaveEmptyViews() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the row count for the current orientation before any row is drawn; without this
        // call mRowNumbers stays 0.
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public View getLoadingView(LayoutInflater inflater, ViewGroup parent) {
        return AdapterController.createDefaultLoadingView(inflater, parent);
    }

    @Override
    public View getRetryView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Positions are rebuilt by the callbacks in the next onCreateView, so old entries must not
        // remain.
        mPositions.clear();
    }


    @Override
    public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
        return null;
    }

    @Override
    public int getHeaderType(IPageData.IPageFeedData data) {
        return -1;
    }

    @Override
    public boolean bindHeaderView(View view, IPageData.IPageFeedData data, int headerType) {
        return false;
    }


    @Override
    public int getRowType(T rowData, int feedIndex) {
        return 0;
    }

    @Override
    public boolean isRowEnabled(int rowType) {
        return true;
    }

    @Override
    public View getListLoadingView(LayoutInflater inflater, ViewGroup parent) {
        return AdapterController.createDefaultLoadingView(inflater, parent);
    }

    @Override
    public void openFirstIfNotSelected(int feedIndex, AdapterView adapterView){
        return;
    }

    /**
     * Sets the feed Header view.
     *
     * @param layout, the layout
     * @param feedData, the pageFeedData
     * @param position, position of the data
     */
    public abstract void setFeedHeader(View layout, IPageData.IPageFeedData feedData, int position);

    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<T> getDataHandler() {
        return null;
    }

    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long id) {}

    /**
     * Creates the feed specific adapter.
     *
     * @param holder the holder
     * @param inflater, the inflater
     * @param emptyContainer, ViewFlipper for the empty views
     * @param grid the baseGridview
     */
    public abstract void setFeedAdapter(VideoMultiPaneViewHolder holder, LayoutInflater inflater, ViewFlipper emptyContainer, TwoWayGridView grid);

    /**
     * A class that holds the views of a collection feed row.
     *
     */
    protected class VideoMultiPaneViewHolder {
        TwoWayGridView feedGridView;
        View collectionHeader;
        ViewStub collectionHeaderStub;
        AdapterController<T> feedsAdapter;
    }

    /**
     * Sets string value if view exists and string is not empty, and set according visibility.
     *
     * @param target, the target view
     * @param value, the string value recieved
     * @return View
     */
    protected View setValueIfNotEmpty(View target, String value){
        View result = target;
        if (target != null){
            if (!Utils.Strings.isBlankString(value)){
                result.setVisibility(View.VISIBLE);
                if (target instanceof TextView){
                    ((TextView) target).setText(value);
                }
            }
            else {
                target.setVisibility(View.GONE);
                result = null;
            }
        }
        return result;
    }

    /**
     * Gets the feeds override translation
     *
     * @return JSONObject, the translation
     */
    protected JSONObject getFeedOverrideTranslation() {
        // Gives null when there is no controller or no active feed; callers pass this to
        // translation and time-ago formatting.
        return (mController == null || mController.getActiveFeed() == null)
                ? null : mController.getActiveFeed().getCustomTranslation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the configuration from the resources, not from newConfig. Only portrait and
        // landscape change mRowNumbers; any other orientation keeps the previous value.
        Configuration configuration = getResources().getConfiguration();

        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                mCollectionAdapter.mRowNumbers = 2;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mCollectionAdapter.mRowNumbers = 1;
                break;                
        }

    }

    /**
     * An Adapter that represents the Collection Feeds.
     *
     *
     */
    private class CollectionFeedsAdapter extends ArrayAdapter<IPageData.IPageFeedData>{

        /**
         * Rows per feed grid: 2 in portrait and 1 in landscape, set by onConfigurationChanged.
         */
        private int mRowNumbers;

        public CollectionFeedsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            VideoMultiPaneViewHolder videoHolder = new VideoMultiPaneViewHolder();
            View mConvertView = convertView;
            IPageData.IPageFeedData pageData = getItem(position);
            // A recycled row already holds its header and grid adapter in its tag, so only the
            // per-position binding below runs again.
            if(mConvertView != null){
                //further calls to the getView
                videoHolder = (VideoMultiPaneViewHolder)mConvertView.getTag(R.id.view_holder);
            }
            else{

                //initializing the feed view
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mConvertView = vi.inflate(R.layout.collection_feeds_list_item, null);
                ViewStub stub = (ViewStub) mConvertView.findViewById(R.id.collection_header_stub);
                videoHolder.collectionHeaderStub = stub;
                videoHolder.feedGridView = (TwoWayGridView) mConvertView.findViewById(R.id.grid_view_feed_collection);
                ViewFlipper viewFlipper = (ViewFlipper) mConvertView.findViewById(R.id.empty_flipper);
                // The subclass attaches a per-row AdapterController to the grid here, before the
                // holder is stored, and the binding step below needs it.
                setFeedAdapter(videoHolder, LayoutInflater.from(mConvertView.getContext()), viewFlipper, videoHolder.feedGridView);

                //initializing the feed header
                int layoutId ;
                if(mIsRtl)
                    layoutId = R.layout.video_collection_header_rtl;
                else
                    layoutId = R.layout.video_collection_header;

                // The header layout must be set before the stub is inflated, which happens only
                // once per new row view.
                videoHolder.collectionHeaderStub.setLayoutResource(layoutId);
                videoHolder.collectionHeader = videoHolder.collectionHeaderStub.inflate();

                LayoutApplier.getInstance().applyColors(mConvertView);
                mConvertView.setTag(R.id.view_holder, videoHolder);

            }

            // Row height grows with the row count. Example: in portrait, 2 rows give 214dp × 2 =
            // 428dp in pixels; in landscape it is 214dp.
            videoHolder.feedGridView.setNumRows(mRowNumbers);
            int listItemHeight = Utils.UI.convertDpToPx(214) * mRowNumbers;
            videoHolder.feedGridView.getLayoutParams().height = listItemHeight;

            // Feed content and header are rebound on every call, because a recycled view may have
            // shown another feed.
            if (pageData != null) {
                videoHolder.feedsAdapter.displayFeed(pageData, position);
                setFeedHeader(videoHolder.collectionHeader, pageData, position);
            }

            return mConvertView;
        }

    }
}
