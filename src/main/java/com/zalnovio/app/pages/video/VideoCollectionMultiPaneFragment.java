/*
 * Provides the video version of the multi-pane collection. It fills in the header, grid adapter
 * and cell hooks of CollectionMultiPaneFragment. Each feed row gets its own AdapterController,
 * which calls back into this fragment through getRowViewTypesMap, processNewRowType and bindRow to
 * build and fill video cells. Header "see more" taps and item taps go to the video controller: the
 * active feed is set first, then the feed or item is opened.
 */
package com.zalnovio.app.pages.video;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

/**
 * A video fragment, shows all the multi-pane Video feeds within
 * the same fragment.
 *
 * 
 */
public class VideoCollectionMultiPaneFragment extends CollectionMultiPaneFragment<IVideoPageData.IVideoFeedItemData>{

    IVideoController mVideoController;

    public VideoCollectionMultiPaneFragment(IVideoController controller) {
        super(controller);
        mVideoController = controller;
    }

    /**
     * Sets inner class Header object for the collection view feed
     *
     * @param layout represent the header's layout
     * @param data represent the pageFeedData
     */
    @Override
    public void setFeedHeader(View layout, IPageData.IPageFeedData data, final int position) {
        // The header data is always treated as collection feed data; the cast is not checked
        // before use.
        IPageData.ICollectionFeedData<Void, IVideoPageData.IVideoFeedItemData> collectionData = (IPageData.ICollectionFeedData<Void, IVideoPageData.IVideoFeedItemData>) data;
        VideoFeedHeader videoFeedHeader = new VideoFeedHeader();

        videoFeedHeader.videoFeedTitle  = (TextView) layout.findViewById(R.id.video_feed_title);
        videoFeedHeader.videoFeedVideosNumber = (TextView) layout.findViewById(R.id.video_feed_videos_number);
        videoFeedHeader.videoFeedSeeMore = (TextView) layout.findViewById(R.id.see_more_button_text);

        setValueIfNotEmpty(videoFeedHeader.videoFeedTitle, collectionData.getTitle());
        HashMap<String, String> params = new HashMap<String, String>();
        // The same formatted channel item count is passed to both the count text and the "see
        // more" text.
        params.put("number", LocalizationManager.getInstance().formatNumber(collectionData.getItemsCountInChannel()));
        setValueIfNotEmpty(videoFeedHeader.videoFeedVideosNumber, 
                LocalizationManager.getInstance().getTranslatedString("HtmlTextVideoChannelItemsCount",
                collectionData.getCustomTranslation(), params));
        videoFeedHeader.videoFeedSeeMore.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextVideoShowAllChannelItems",
                collectionData.getCustomTranslation(), params));
        videoFeedHeader.videoFeedSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is mapped to its feed index through mPositions, because empty
                // feeds have no rows. Example: with mPositions [0,2], row 1 opens feed 2.
                mVideoController.setActiveFeed(mPositions.get(position));
                mVideoController.onVideoFeedSelected(getActivity(), mPositions.get(position));
            }
        });
    }

    /**
     * Creates the feed specific adapter.
     *
     * @param holder the holder
     * @param inflater, the inflater
     * @param emptyContainer, ViewFlipper for the empty views
     * @param grid the baseGridview
     */
    @Override
    public void setFeedAdapter(VideoMultiPaneViewHolder holder, LayoutInflater inflater, ViewFlipper emptyContainer, TwoWayGridView grid) {
        // Uses the holder's grid, which is the same grid the caller passes in, and this fragment
        // as the data source that supplies cell layouts and binding.
        holder.feedsAdapter = new AdapterController<IVideoPageData.IVideoFeedItemData>(inflater, holder.feedGridView, emptyContainer, this, false);
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
        Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.video_page_grid_item_tablet, R.layout.video_page_grid_item_tablet_rtl));
        return layouts;
    }

    @Override
    public void processNewRowType(View view, int type) {
        VideoViewHolder vHolder = new VideoViewHolder();
        vHolder.videoImage = (ImageView) view.findViewById(R.id.image);
        vHolder.title = (TextView) view.findViewById(R.id.title);
        vHolder.numberOfViews = (TextView) view.findViewById(R.id.count);
        vHolder.time = (TextView) view.findViewById(R.id.time);
        vHolder.videoDuration = (TextView) view.findViewById(R.id.duration);
        // Unlike the grid fragment, this one sets no description view, so bindRow never fills one.
        vHolder.videoImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_image_placeholder));
        vHolder.separator =  view.findViewById(R.id.separator);
        vHolder.mQuery = new AQuery(view);
        view.setTag(VIEW_HOLDER_TAG, vHolder);
    }

    @Override
    public void bindRow(View view, int type, IVideoPageData.IVideoFeedItemData data, int pos, ViewGroup parent) {
        VideoViewHolder vHolder = (VideoViewHolder) view.getTag(VIEW_HOLDER_TAG);

        // Clears any image left from a recycled cell when this item has no image URL.
        if (!Utils.Strings.isBlankString(data.getVideoImage())){
            ImageLoader.getInstance().loadImage(vHolder.videoImage, data.getVideoImage());
        } else {
            vHolder.videoImage.setImageDrawable(null);
        }
        setValueIfNotEmpty(vHolder.title, data.getVideoTitle());

        LocalizationManager lm = LocalizationManager.getInstance();
        String views = null;
        if (data.getNumberOfViews() >= 0) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("number", lm.formatNumber(data.getNumberOfViews()));
            // The views text uses the active feed's custom translation, or null when no feed is
            // active.
            views = lm.getTranslatedString("HtmlTextYoutubeViewsCount", getFeedOverrideTranslation(), params);
        }
        String times = null;
        if (data.getVideoTime() != 0) {
            times = Utils.DateTime.toTimeAgo(data.getVideoTime(), getFeedOverrideTranslation());
        }
        // Adds a bullet before the time only when a view count is also shown.
        if (times != null && views != null) {
            times = "\u2022 " + times;
        }
        setValueIfNotEmpty(vHolder.numberOfViews, views);
        setValueIfNotEmpty(vHolder.time, times);

        String duration = (data.getVideoDurationInt() > 0) ? data.getVideoDuration() : null;
        setValueIfNotEmpty(vHolder.videoDuration, duration);
    }

    @Override
    public void onItemClicked(int feedIndex, TwoWayAdapterView<?> parent, View view, int position, long id) {
        // The active feed is set before the item is opened, so the controller reads the item
        // position within that feed.
        mVideoController.setActiveFeed(feedIndex);
        mVideoController.onVideoItemSelected(getActivity(), position);
    }

    /**
     * A class that holds the views of a video row.
     *
     */
    protected static class VideoViewHolder {
        TextView title;
        TextView numberOfViews;
        TextView time;
        TextView videoDuration;
        View separator;
        ImageView videoImage;
        AQuery mQuery;
    }

    /**
     * A class that contains the feed's header view.
     *
     */
    private static class VideoFeedHeader{
        TextView videoFeedTitle;
        TextView videoFeedVideosNumber;
        TextView videoFeedSeeMore;
    }

}
