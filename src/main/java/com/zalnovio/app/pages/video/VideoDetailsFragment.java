/*
 * Shows one video from the controller's active feed, with its image, title, description and a
 * details line, next to a grid of that feed's videos. A tap on a grid item swaps the shown video
 * in place through setActiveVideoItem. The layout is chosen from isMultipane and mIsRTL.
 * setConfiguration resizes the page for the orientation, and bindRow does the same for each grid
 * row. A share action is registered with the page environment both when an item is shown and in
 * buildActions. mIsMulti is set only in getLayoutRes, so every reader of it relies on getLayoutRes
 * having run first.
 */
package com.zalnovio.app.pages.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.CheckedFrameLayout;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

public class VideoDetailsFragment extends BaseAdapterFragment<IVideoFeedItemData> 
{
	/**
	 * Set only in getLayoutRes from the isMultipane resource; it is false until that runs.
	 */
	private boolean					mIsMulti;
	private TextView				mVideoDetails;
	private TextView				mVideoDescription;
	private TextView				mVideoTitle;
	private ImageView				mVideoImage;
	private IVideoController		mController;
	private IVideoFeedItemData		mVideoItemData;
	/**
	 * Position of the shown video within the active feed; it comes from the "item_index" argument,
	 * is updated on grid taps, and is used to select the matching grid cell.
	 */
	private int						mCurrentVideoIndex;

	/**
	 * Created once per grid row view in processNewRowType and stored on it under VIEW_HOLDER_TAG;
	 * bindRow reads it back.
	 */
	public static class VideoDetailsHolder
	{
		ImageView	image;
		TextView	count;
		TextView	title;
		TextView	time;
		TextView	description;
		TextView	videoDuration;
		AQuery		mQuery;
	}

	public VideoDetailsFragment(IVideoController controller)
	{
		super(controller);
		mController = controller;
	}

	@Override
	protected int getLayoutRes()
	{
		mIsMulti = getResources().getBoolean(R.bool.isMultipane);

		// Four cases: multi-pane with RTL, multi-pane, single-pane with RTL, and plain
		// single-pane, each with its own layout.
		return mIsMulti ? mIsRTL ? R.layout.video_details_fragment_tablet_rtl:
				R.layout.video_details_fragment_tablet : mIsRTL ? R.layout.video_details_fragment_rtl : R.layout.video_details_fragment;
	}

	@Override
	protected int getStubId()
	{
		return R.layout.feed_display_grid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		// getArguments() must not be null, so the fragment has to be created with a Bundle as
		// VideoController does; a missing "item_index" key falls back to the first video.
		mCurrentVideoIndex = getArguments().getInt("item_index", 0);

		// The detail views must be looked up before setActiveVideoItem, which writes into all four
		// of them.
		ViewGroup vidoeLinearLayout = (ViewGroup) root.findViewById(R.id.video);
		mVideoImage = (ImageView) vidoeLinearLayout.findViewById(R.id.image);
		mVideoTitle = (TextView) vidoeLinearLayout.findViewById(R.id.title);
		mVideoDescription = (TextView) vidoeLinearLayout.findViewById(R.id.description);
		mVideoDetails = (TextView) vidoeLinearLayout.findViewById(R.id.count_time_video_details);
		setActiveVideoItem(mCurrentVideoIndex); 

		// Layout colors are applied only in single-pane mode.
		if(!mIsMulti)
			LayoutApplier.getInstance().applyColors(root);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);		

		if (mIsMulti)
		{
			TwoWayGridView gridView = (TwoWayGridView) view.findViewById(R.id.adapter_view); 
			// Moves the grid to the video currently shown in the detail area.
			gridView.setSelection(mCurrentVideoIndex);

			// set grid view layout according to orientation change
			setConfiguration(getResources().getConfiguration());
			// The active feed's title fills the "title" placeholder of the translated heading; a
			// null active feed would throw here.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("title", mController.getActiveFeed().getTitle());
			TextView moreFrom  =(TextView)view.findViewById(R.id.more_text); 
			moreFrom.setText(getFeedTranslatedString("HtmlTextVideoMoreFromChannelTitle", params));
		}
	}

	@SuppressWarnings("unchecked")
	private void setActiveVideoItem(int currentVideoIndex)
	{
		// Unchecked cast from the raw type returned by getActiveFeed, which can be null when the
		// tab index is out of range, so the next line would throw.
		IPageData.ICollectionFeedData<Void, IVideoFeedItemData> videoFeedData = mController.getActiveFeed();
		mVideoItemData = videoFeedData.getFeedItem(currentVideoIndex);

		// The previous picture is cleared and the placeholder set first, so it stays visible when
		// the image URL is blank or while the image loads.
		mVideoImage.setImageDrawable(null);
		mVideoImage.setBackgroundResource(R.drawable.video_image_placeholder);

		if(!Utils.Strings.isBlankString(mVideoItemData.getVideoImage()))
		{
			ImageLoader.getInstance().loadImage(mVideoImage, mVideoItemData.getVideoImage());
		}
		// The listener reads mVideoItemData when tapped, not when registered, so after a grid tap
		// it opens the newly shown video; a blank URL makes the tap do nothing.
		mVideoImage.setOnClickListener(new View.OnClickListener()
		{  
			@Override
			public void onClick(View view)
			{
				if (!Utils.Strings.isBlankString(mVideoItemData.getVideoUrl()))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(mVideoItemData.getVideoUrl()));
					startActivity(intent); 
				}
			}
		}); 
		setValueIfNotEmpty(mVideoTitle, mVideoItemData.getVideoTitle());
		setValueIfNotEmpty(mVideoDescription, mVideoItemData.getVideoDescription());

		String details = mVideoItemData.getVideoTime() != 0 ? 
				Utils.DateTime.toTimeAgo(mVideoItemData.getVideoTime(), getFeedOverrideTranslation()) : null;
				HashMap<String, String> params = new HashMap<String, String>();
				String additionalDetail = mVideoItemData.getVideoUploader();
				if(!Utils.Strings.isBlankString(additionalDetail))
				{
					params.put("author", additionalDetail);
					additionalDetail = getFeedTranslatedString("HtmlTextVideoByAuthor", params);
					if(details != null)
					{
						details += " " + additionalDetail;
					}
					else
					{
						details = additionalDetail;
					}
				}
				// A negative count means unknown and is left out, while 0 is still shown.
				if (mVideoItemData.getNumberOfViews() >= 0)
				{
					// Cleared so the "author" entry is not passed to the view-count string.
					params.clear();
					params.put("number", LocalizationManager.getInstance().formatNumber(mVideoItemData.getNumberOfViews()));
					additionalDetail = getFeedTranslatedString("HtmlTextYoutubeViewsCount", params);
					if(details == null)
					{
						details = additionalDetail;
					}
					else
					{
						details += " \u2022 " + additionalDetail;
					}
				}
				// When time, uploader and view count are all missing, details is still null here.
				setValueIfNotEmpty(mVideoDetails, details);

				// A share action for this item's SocialInfo is registered on every call, including
				// each grid tap, always with the ACTION_SHARE id.
				if(mVideoItemData.getSocialInfo() != null)
				{
					// Build pages actions
					final SocialInfo info = mVideoItemData.getSocialInfo();
					IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
					Action action = new Action.Builder()
					.	setActionResponder(new ActionResponder()
					{
						@Override
						public void onActionPressed(Action action)
						{
							// info is captured when the action is built, so sharing uses the item
							// shown at that moment.
							Utils.UI.openShareIntent(info, null, getActivity(), 
									getFeedOverrideTranslation());
						}
					})
					.	setActionTitle("HtmlTextShareButtonText", getFeedOverrideTranslation())
					.	setActionIcon(R.drawable.ic_action_share)
					.	setActionId(IPageEnvironment.Action.ACTION_SHARE)
					.	setActionPriority(4)
					.	build();
					pageEnvironment.addAction(action);
				}
	}

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment)
	{
		super.buildActions(pageEnvironment);
		// In single-pane mode the environment's actions are emptied before the share action is
		// added; in multi-pane the actions from super.buildActions are kept.
		if(!mIsMulti)
			pageEnvironment.emptyActions();
		// Build pages actions

		if(mVideoItemData != null && mVideoItemData.getSocialInfo() != null)
		{
			final SocialInfo info = mVideoItemData.getSocialInfo();
			// The action goes to the injected IPageEnvironment rather than the pageEnvironment
			// argument.
			IPageEnvironment pageEnvironmentService = Injector.getInstance().inject(IPageEnvironment.class);
			Action action = new Action.Builder()
			.	setActionResponder(new ActionResponder()
			{
				@Override
				public void onActionPressed(Action action)
				{
					Utils.UI.openShareIntent(info, null, getActivity(),
							getFeedOverrideTranslation());
				}
			})
			.	setActionTitle("HtmlTextShareButtonText", getFeedOverrideTranslation())
			.	setActionIcon(R.drawable.ic_action_share)
			.	setActionId(IPageEnvironment.Action.ACTION_SHARE)
			.	setActionPriority(4)
			.	build();
			pageEnvironmentService.addAction(action);
		}
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap()
	{
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		// The one row type, 0, is paired with a layout and its rtl-named variant.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.video_details_page_grid_item, R.layout.video_details_page_grid_item_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType)
	{
		VideoDetailsHolder holder = new VideoDetailsHolder();
		holder.image = (ImageView) rowView.findViewById(R.id.image);
		holder.title = (TextView) rowView.findViewById(R.id.title);
		holder.count = (TextView) rowView.findViewById(R.id.count);
		holder.time = (TextView) rowView.findViewById(R.id.time);
		holder.description = (TextView) rowView.findViewById(R.id.description);
		holder.videoDuration = (TextView) rowView.findViewById(R.id.duration);
		holder.mQuery = new AQuery(rowView);
		rowView.setTag(VIEW_HOLDER_TAG, holder);
		// The placeholder background is set once per row view, and loaded images are drawn over
		// it.
		holder.image.setBackgroundResource(R.drawable.video_image_placeholder);
	}

	@Override
	public void bindRow(View rowView, int rowType, IVideoFeedItemData object, int position, ViewGroup viewGroup)
	{
		VideoDetailsHolder holder = (VideoDetailsHolder) rowView.getTag(VIEW_HOLDER_TAG);

		if(!Utils.Strings.isBlankString(object.getVideoImage()))
		{
			ImageLoader.getInstance().loadImage(holder.image, object.getVideoImage());
		}
		else
		{
			// A blank image URL clears the drawable, so a rebound row keeps only the placeholder
			// and not the previous item's picture.
			holder.image.setImageDrawable(null);
		}
		setValueIfNotEmpty(holder.title, object.getVideoTitle());
		Configuration config = getResources().getConfiguration();
		CheckedLinearLayout  mContainer = (CheckedLinearLayout) rowView.findViewById(R.id.video_list_item_root);
		CheckedFrameLayout mPadding = (CheckedFrameLayout) rowView.findViewById(R.id.video_list_item_padding_layout);
		// 12dp converted to pixels, used as the row's side padding.
		int top =Utils.UI.convertDpToPx(12);
		ViewGroup.LayoutParams rootContainerParams = mContainer.getLayoutParams();
		CheckedFrameLayout  mImageContainer = (CheckedFrameLayout) rowView.findViewById(R.id.image_container);
		ViewGroup.LayoutParams containerParams = mImageContainer.getLayoutParams();
		TextView videoDescription = (TextView)rowView.findViewById(R.id.description);
		LinearLayout.LayoutParams videoDescriptionlayoutParams = (LinearLayout.LayoutParams) videoDescription.getLayoutParams();
		View countTimeDeviderView=rowView.findViewById(R.id.count_time_devider);
		CheckedLinearLayout textContainer=(CheckedLinearLayout)rowView.findViewById(R.id.text_container);
		// Both branches overwrite the same layout params and visibilities, because a row view can
		// be rebound after an orientation change; any other orientation value leaves the row as
		// its last bind set it.
		switch (config.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:

			// In RTL portrait the text block is brought to the front and the padding moves to the
			// right side.
			if(mIsRTL)
			{
				mContainer.bringChildToFront(textContainer);
				mPadding.setPadding(0, 0, top, 0);
			}
			else
			{
				mPadding.setPadding(top, 0, 0, 0);
			}

			mContainer.setOrientation(LinearLayout.VERTICAL);
			// Portrait cards are fixed at 241dp by 262dp, with a 136dp-high image area of the same
			// width.
			rootContainerParams.height=Utils.UI.convertDpToPx(262);
			rootContainerParams.width=Utils.UI.convertDpToPx(241);
			containerParams.height=Utils.UI.convertDpToPx(136);
			containerParams.width=Utils.UI.convertDpToPx(241);
			videoDescriptionlayoutParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(9)); 
			holder.description.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.VISIBLE);
			// The separator prefix means the string passed is never empty.
			setValueIfNotEmpty(holder.time, "\u00b7  " + Utils.DateTime.toTimeAgo(object.getVideoTime(),  getFeedOverrideTranslation()));
			setValueIfNotEmpty(holder.description, object.getVideoDescription());
			countTimeDeviderView.setVisibility(View.VISIBLE);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:

			if(mIsRTL)
				mContainer.bringChildToFront(mImageContainer);
			mPadding.setPadding(top, 0, top, top);
			mContainer.setOrientation(LinearLayout.HORIZONTAL);
			// Landscape rows fill the width and are 78dp high, matching the 140dp by 78dp image
			// area.
			rootContainerParams.height=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78f, getResources().getDisplayMetrics());
			rootContainerParams.width=FrameLayout.LayoutParams.MATCH_PARENT;
			containerParams.height=Utils.UI.convertDpToPx(78);
			containerParams.width=Utils.UI.convertDpToPx(140);
			videoDescriptionlayoutParams.setMargins(0, Utils.UI.convertDpToPx(5), 0, 0);
			// Landscape hides description, time and divider; the portrait branch sets them visible
			// again when a row is rebound.
			holder.description.setVisibility(View.GONE);
			holder.time.setVisibility(View.GONE);
			countTimeDeviderView.setVisibility(View.GONE);
		}


		String viewCount = null;
		// A negative count leaves viewCount null.
		if (object.getNumberOfViews() >= 0)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("number", LocalizationManager.getInstance().formatNumber(object.getNumberOfViews()));
			viewCount = getFeedTranslatedString("HtmlTextYoutubeViewsCount", params);
		}
		setValueIfNotEmpty(holder.count, viewCount);
		setValueIfNotEmpty(holder.title, object.getVideoTitle());
		setValueIfNotEmpty(holder.videoDuration, object.getVideoDuration());
	}

	@Override
	public void	onItemClicked(int viewType, AdapterView<?> parent, View view, int position, long id) {}

	@Override
	public void onItemClicked(int viewType, TwoWayAdapterView<?> parent, View view, int position, long id)
	{
		mCurrentVideoIndex = position;
		// The grid position is used directly as the feed item index in getFeedItem.
		setActiveVideoItem(position);
	}

	@Override
	public void setConfiguration(Configuration newConfig)
	{
		// getView() is null before the view exists or after it is destroyed, and then nothing is
		// changed; onViewCreated calls this once the view is ready.
		View root = getView();   
		if (root != null)
		{
			if (mIsMulti)
			{
				CheckedRelativeLayout moreLayout = (CheckedRelativeLayout) root.findViewById(R.id.more);

				ScrollView scrollViewVideoDetailsView = (ScrollView) root.findViewById(R.id.scroll_view_video_details);

				View videoDetailsDeviderHorizontalView = root.findViewById(R.id.video_details_devider_horizontal);
				CheckedRelativeLayout moreLayoutView = (CheckedRelativeLayout) root.findViewById(R.id.more);
				CheckedLinearLayout mainLayout = (CheckedLinearLayout) root.findViewById(R.id.main_video_details);
				ViewGroup.LayoutParams layoutParams = moreLayout.getLayoutParams();
				// The cast requires R.id.more to sit inside a LinearLayout.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
				TwoWayGridView mGrid =(TwoWayGridView)root.findViewById(R.id.adapter_view);
				mGrid.setPadding(0, 0, 0, 0);
				View  horizontalDivider=root.findViewById(R.id.video_details_devider_horizontal);
				View  verticalDivider=root.findViewById(R.id.video_details_devider_vertical);
				View  countTimeVideoDetailsLayout=root.findViewById(R.id.count_time_video_details);
				LinearLayout.LayoutParams countTimeVideoDetailsParams=(LinearLayout.LayoutParams)countTimeVideoDetailsLayout.getLayoutParams();
				FrameLayout  moreTextLayout=(FrameLayout)root.findViewById(R.id.more_text_container);
				RelativeLayout.LayoutParams moreTextLayoutParams=(RelativeLayout.LayoutParams)moreTextLayout.getLayoutParams();
				switch (newConfig.orientation)
				{

				case Configuration.ORIENTATION_PORTRAIT:

					if(mIsRTL)
					{
						// For RTL, the children are removed and re-added in a fixed order:
						// details, divider, then the more list in portrait; the more list first
						// and details last in landscape.
						mainLayout.removeAllViewsInLayout();
						mainLayout.addView(scrollViewVideoDetailsView, 0);
						mainLayout.addView(videoDetailsDeviderHorizontalView, 1);
						mainLayout.addView(moreLayoutView, 2);
						moreTextLayoutParams.setMargins(0, 0, Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(4));
					}
					else
					{
						moreTextLayoutParams.setMargins(Utils.UI.convertDpToPx(12), 0, 0, Utils.UI.convertDpToPx(4));
					}
					mainLayout.setOrientation(LinearLayout.VERTICAL);

					mainLayout.setPadding(0, 0, 0, Utils.UI.convertDpToPx(12));

					params.setMargins(0, 0, 0, 0);
					// Portrait shows the related videos as a single grid row below a horizontal
					// divider.
					mGrid.setScrollDirectionPortrait(1);
					mGrid.setNumRows(1);
					horizontalDivider.setVisibility(View.VISIBLE);
					verticalDivider.setVisibility(View.GONE);
					countTimeVideoDetailsParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(8));

					break;
				case Configuration.ORIENTATION_LANDSCAPE:

					mGrid.setVerticalFadingEdgeEnabled(true);
					if(mIsRTL)
					{
						mainLayout.removeAllViewsInLayout();
						mainLayout.addView(moreLayoutView, 0);
						mainLayout.addView(videoDetailsDeviderHorizontalView, 1);
						mainLayout.addView(scrollViewVideoDetailsView, 2);
						moreTextLayoutParams.setMargins(0, Utils.UI.convertDpToPx(4), Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(6));
					}
					else
					{
						moreTextLayoutParams.setMargins(Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(4), 0, Utils.UI.convertDpToPx(6));
					}
					// Landscape shows them as a single column beside a vertical divider.
					mGrid.setScrollDirectionLandscape(0);
					mGrid.setNumColumns(1);
					horizontalDivider.setVisibility(View.GONE);
					verticalDivider.setVisibility(View.VISIBLE);
					mainLayout.setOrientation(LinearLayout.HORIZONTAL);
					mainLayout.setPadding(0, 0, 0, 0);
					params.setMargins(0, Utils.UI.convertDpToPx(1), 0, 0);
					countTimeVideoDetailsParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(2));
					break;
				}
			}
			else
			{
				// In single-pane mode only the image height changes with orientation, 165dp in
				// portrait and 135dp in landscape; the details margins are the same in both.
				ImageView videoImage=(ImageView)root.findViewById(R.id.image);
				android.view.ViewGroup.LayoutParams layoutParam=videoImage.getLayoutParams();
				View timeViewsLayout=root.findViewById(R.id.count_time_video_details);
				LinearLayout.LayoutParams timeViewlayoutParams=(LinearLayout.LayoutParams)timeViewsLayout.getLayoutParams();
				switch (newConfig.orientation)
				{
				case Configuration.ORIENTATION_PORTRAIT:
					layoutParam.height=Utils.UI.convertDpToPx(165);
					timeViewlayoutParams.setMargins(0, Utils.UI.convertDpToPx(1), 0, Utils.UI.convertDpToPx(3));
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					layoutParam.height=Utils.UI.convertDpToPx(135);
					timeViewlayoutParams.setMargins(0, Utils.UI.convertDpToPx(1), 0, Utils.UI.convertDpToPx(3));
				}

			}
		}
	}

	@Override
	protected boolean shouldHaveOverlay()
	{
		return true;
	}

	@Override
	public FeedNavigationController getFeedNavigation(int margin)
	{
		// The requested margin is ignored, and 0 is always passed to the base implementation.
		return super.getFeedNavigation(0);
	}

}
