/*
 * Shows a single video feed as a grid. It builds on BaseCollectionFragment, which calls these
 * hooks. configureAdapterView sets the column count from orientation and multi-pane mode and
 * stores it. bindRow reads that count to size each item and fills a video cell from the holder
 * made in processNewRowType. The empty setConfiguration means the column count comes only from
 * configureAdapterView.
 */
package com.zalnovio.app.pages.video;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.generic.BaseCollectionFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

/**
 * This class inherits from BaseCollectionFragment as it holds all the basic implementation of a feed fragment, while
 * being extended for video-specific parts.
 *
 */
public class VideoCollectionFragment extends BaseCollectionFragment<IVideoPageData.IVideoFeedItemData> {

    public VideoCollectionFragment(IFragmentListController controller) {
        super(controller);
    }

    /**
     * Starts at 0 and is set in configureAdapterView; bindRow checks it, so a value of 1 gives
     * items that wrap their content.
     */
    private int mGridNumOfColumns = 0;

    @Override
    protected boolean shouldHaveOverlay() {
        return true;
    }

    /**
     * Returns the row view types for the adapter.
     *
     */
    @Override
    public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
        Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
        // One row type, 0, whose pair gives an LTR layout and an RTL layout.
        layouts.put(0, new Pair<Integer, Integer>(R.layout.video_page_grid_item, R.layout.video_page_grid_item_rtl));
        return layouts;
    }

    /**
     * Finds the views by id and creates the ViewHolder for the given row
     *
     * @param view Represents the view as a given row
     * @param type The view type
     */
    @Override
    public void processNewRowType(View view, int type) {
        VideoViewHolder videoViewHolder = new VideoViewHolder();
        videoViewHolder.videoImage = (ImageView) view.findViewById(R.id.image);
        videoViewHolder.title = (TextView) view.findViewById(R.id.title);
        videoViewHolder.description = (TextView) view.findViewById(R.id.description);
        videoViewHolder.numberOfViews = (TextView) view.findViewById(R.id.count);
        videoViewHolder.time = (TextView) view.findViewById(R.id.time);
        videoViewHolder.videoDuration = (TextView) view.findViewById(R.id.duration);
        videoViewHolder.separator =  view.findViewById(R.id.separator);
        // Sets the placeholder as the background, so it stays visible behind the image and while
        // no image is set.
        videoViewHolder.videoImage.setBackgroundDrawable(mVideoImagePlaceholder);
        videoViewHolder.mQuery = new AQuery(view);
        view.setTag(VIEW_HOLDER_TAG, videoViewHolder);
    }

    /**
     * This function setting data to the item from him position
     *
     * @param view the view to match the data to
     * @param type the type of item
     * @param data the data set in the item
     * @param pos position on the grid
     * @param parent the parent view group of the given view
     */
    @Override
    public void bindRow(View view, int type, IVideoPageData.IVideoFeedItemData data, int pos, ViewGroup parent) {
        VideoViewHolder videoViewHolder = (VideoViewHolder) view.getTag(VIEW_HOLDER_TAG);
        CheckedLinearLayout videoListItemRoot = (CheckedLinearLayout) view.findViewById(R.id.video_list_item_root);
        ViewGroup.LayoutParams videoListItemRootParams = videoListItemRoot.getLayoutParams();
        ImageView videoImage = (ImageView) view.findViewById(R.id.image);
        ViewGroup.LayoutParams videoImageParams = videoImage.getLayoutParams();
        int height = mHeight;
        videoImageParams.height = mParamsHeight;
        // With a single column the item wraps its content instead of using the fixed grid item
        // height.
        if (1 == mGridNumOfColumns) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        videoListItemRootParams.height = height;
        if (!Utils.Strings.isBlankString(data.getVideoImage())) {
            ImageLoader.getInstance().loadImage(videoViewHolder.videoImage, data.getVideoImage());
        } else {
            // Clears any image left from a recycled view when this item has no image URL.
            videoViewHolder.videoImage.setImageDrawable(null);
        }
        setValueIfNotEmpty(videoViewHolder.title, data.getVideoTitle());
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) videoViewHolder.title.getLayoutParams();
        titleParams.weight = 1;
        // In multi-pane mode the title takes the spare space (weight 1) only when the description
        // is blank; otherwise weight 0 lets the description show below it.
        if (mIsMultiPane) {
            titleParams.setMargins(0,0,0,0);
            videoViewHolder.description.setVisibility(View.VISIBLE);
            setValueIfNotEmpty(videoViewHolder.description, data.getVideoDescription());
            if (!Utils.Strings.isBlankString(data.getVideoDescription())) {
                titleParams.weight = 0;
            }
        } else {
            videoViewHolder.description.setVisibility(View.GONE);
            titleParams.setMargins(0,0,0, Utils.UI.convertDpToPx(6));
        }

        String views = null;
        // Zero views still produce a count; only negative values hide it.
        if (data.getNumberOfViews() >= 0) {
            HashMap<String, String> params = new HashMap<String, String>();
            LocalizationManager lm = LocalizationManager.getInstance();
            params.put("number",
                    lm.formatNumber(data.getNumberOfViews()));
            views = getFeedTranslatedString("HtmlTextYoutubeViewsCount", params);
        }

        String times = null;
        // A time of 0 means no time is shown.
        if (data.getVideoTime() != 0) {
            times = Utils.DateTime.toTimeAgo(data.getVideoTime(), getFeedOverrideTranslation());
        }

        // Adds a bullet before the time only when a view count comes before it, so "• " appears
        // between the two values.
        if (times != null && views != null) {
            times = "\u2022 " + times;
        }

        setValueIfNotEmpty(videoViewHolder.numberOfViews, views);
        setValueIfNotEmpty(videoViewHolder.time, times);
        // The separator shows whenever at least one of the count and the time is present.
        videoViewHolder.separator.setVisibility((times == null && views == null) ? View.GONE : View.VISIBLE);

        // Duration text is shown only when its numeric value is positive.
        String duration = (data.getVideoDurationInt() > 0) ? data.getVideoDuration() : null;
        setValueIfNotEmpty(videoViewHolder.videoDuration, duration);
    }

    @Override
    protected void configureAdapterView(ViewGroup adapterView, Configuration configuration) {
        super.configureAdapterView(adapterView, configuration);
        TwoWayGridView mGrid = null;
        if (adapterView instanceof TwoWayGridView) {
            mGrid = (TwoWayGridView) adapterView;
        } else {
            // When the given view is not the grid, it is looked up by id in the fragment's root
            // view; if neither is a TwoWayGridView, the columns are left unchanged.
            View adapterViewTemp = getView().findViewById(R.id.adapter_view);
            if (adapterViewTemp instanceof TwoWayGridView ) {
                mGrid = (TwoWayGridView) adapterViewTemp;
            }
        }
        if (mGrid != null) {
            int padding = Utils.UI.convertDpToPx(6);
            mGrid.setPadding(padding, 0, padding, 0);
            // Columns: portrait gives 3 in multi-pane mode and 1 otherwise, and landscape gives 5
            // and 2; other orientations keep the previous count.
            switch (configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (mIsMultiPane) {
                        mGridNumOfColumns = 3;
                    } else {
                        mGridNumOfColumns = 1;
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (mIsMultiPane) {
                        mGridNumOfColumns = 5;
                    } else {
                        mGridNumOfColumns = 2;
                    }
                    break;
            }
            mGrid.setNumColumns(mGridNumOfColumns);
        }
    }

    /**
     * Overriding the configuration function in order to do nothing, since
     * the grid columns are set in configureAdapterView
     *
     * @param configuration
     */
    @Override
    public void setConfiguration(Configuration configuration) {
    }

    @Override
    protected int getStubId() {
        return R.layout.feed_display_grid;
    }

    private static class VideoViewHolder {
        TextView title;
        TextView description;
        TextView numberOfViews;
        TextView time;
        TextView videoDuration;
        View separator;
        ImageView videoImage;
        AQuery mQuery;
    }
}
