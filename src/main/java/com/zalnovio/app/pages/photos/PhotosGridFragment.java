/*
 * Shows the page's photo albums as a grid, one cell per feed, and passes a tapped album to the
 * photos controller. The controller comes in through the constructor, and onCreate takes the page
 * data from it. The multi-pane flag must be set before onCreateView, which reads it to choose
 * between a bare grid and a list pane whose stub holds the grid. Each cell shows its title and
 * count at once, then lays out one to five preview images once its feed returns initial items.
 * onConfigurationChanged, also run from onResume, sets columns, spacing and pane weights for the
 * orientation.
 */
package com.zalnovio.app.pages.photos;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;

import java.util.List;

public class PhotosGridFragment extends ConduitFragment implements IMultiPaneSupport{
	
	/**
	 * Space-separated names stored as a plain view tag on each album cell in multi-pane mode; the
	 * tag is attached before LayoutApplier.applyColors runs on the cell.
	 */
	private static final String TABLET_ITEM_BG_TAG = "clr_contTypeB_sideAlbums_item_bg clr_contTypeB_sideAlbums_item_brdr";
	/**
	 * Plain view tag for a single-pane album cell's root, attached before applyColors is called on
	 * that cell.
	 */
	private static final String DEVICE_ITEM_BG_TAG = "clr_contTypeB_bg";	
	/**
	 * Tag for the list container in the multi-pane layout, set in onCreateView before applyColors
	 * runs on the whole root.
	 */
	private static final String BG_TAG = "clr_appGeneral_bg clr_contTypeB_fullPage4_bg clr_contTypeB_sideAlbums_bg";
	/**
	 * In landscape the pane's weight sum becomes DETAILS_LAND_WEIGHT + 1 = 4, so the list gets 1/4
	 * of the width and the details 3/4.
	 */
	private final int LIST_LAND_WEIGHT = 1;
	private final int DETAILS_LAND_WEIGHT = 3;

	/**
	 * In portrait the weight sum becomes DETAILS_PORT_WEIGHT + 1 = 3, so the list gets 1/3 and the
	 * details 2/3.
	 */
	private final int LIST_PORT_WEIGHT = 1;
	private final int DETAILS_PORT_WEIGHT = 2;
	
	/**
	 * Read in onCreateView, in the click listener and in the adapter; changing it after the view
	 * exists does not re-inflate the layout.
	 */
	private boolean mIsMultiPane;
	private IPhotosPageData mPageData;
	private PhotosController mController;
	
	/**
	 * The cast means any IController that is not a PhotosController fails here with
	 * ClassCastException.
	 */
	public PhotosGridFragment(IController controller) {
		mController = (PhotosController)controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView reads the feeds from this, so it must be set first, which the fragment
		// lifecycle ensures.
		mPageData = (IPhotosPageData)mController.getIPageData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = null;
		if(mIsMultiPane) {
			// The RTL flag picks a mirrored pane layout; the stub inside it is then filled with
			// the same grid layout the single-pane branch uses.
			root = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl()? R.layout.page_list_pane_view_rtl:R.layout.page_list_pane_view_ltr , container, false);
			ViewStub stub = (ViewStub)root.findViewById(R.id.feed_layout_stub);
			stub.setLayoutResource(R.layout.photos_page_multi_albums_grid);
			// Gives the inflated grid layout the id that the tag below and the weight code in
			// onConfigurationChanged look up.
			stub.setInflatedId(R.id.list_linearlayout_container);
			stub.inflate();

			root.findViewById(R.id.list_linearlayout_container).setTag(BG_TAG);
		}else{
			root = inflater.inflate(R.layout.photos_page_multi_albums_grid, container , false);	
		}

		// The adapter draws from the feed list of the page data; getView inflates its own cell
		// layout, so the layout id passed here is not what draws the cells.
		PhotosArrayAdapter mDataAdapter = new PhotosArrayAdapter(getActivity(), Injector.getInstance().inject(IAppData.class).isRtl()? R.layout.photos_page_item_multi_albums_rtl: R.layout.photos_page_item_multi_albums, 0 , mPageData.getFeeds());

		final GridView photosAlbumsContainer = (GridView)root.findViewById(R.id.photos_page_albums_container);
		photosAlbumsContainer.setAdapter(mDataAdapter);

		photosAlbumsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// In single pane every tap selects. In multi-pane a tap on the already active
				// album is ignored, unless v is null, which is the case for the programmatic click
				// below. For example, with active index 2, tapping cell 2 does nothing, but the
				// delayed performItemClick(null, 2, 0) still re-selects it.
				if(!isMultiPaneDisplay() || ( isMultiPaneDisplay() && (PhotosGridFragment.this.mController.getActiveFeedIndex() != position || v == null))) {
					PhotosGridFragment.this.mController.onPhotosAlbumSelected(getActivity(),position);
				}
			}
		});

		LayoutApplier.getInstance().applyColors(root);

		if(mIsMultiPane) {
			// Single choice mode lets the programmatic click below mark the active album as
			// checked in the grid.
			photosAlbumsContainer.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			// The Handler is bound to the thread that runs onCreateView, so the restore click runs
			// there, 30 ms after the view is returned.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					int activeFeedIndex = PhotosGridFragment.this.mController.getActiveFeedIndex();
					// A negative index means no album is active, so nothing is selected.
					if(activeFeedIndex >= 0) {
						photosAlbumsContainer.performItemClick(null, activeFeedIndex, 0);
					}
				}
			}, 30);
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the orientation layout each time the fragment resumes, so the first display
		// gets the same columns, padding and weights as a later rotation.
		onConfigurationChanged(this.getResources().getConfiguration());
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mIsMultiPane = multiPaneDisplay;
	}

	@Override
	public boolean isMultiPaneDisplay(){
		return mIsMultiPane;
	}

	/**
	 * Adjust view after configuration changes
	 * @param newConfiguration new configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		GridView mGrid = (GridView)getView().findViewById(R.id.photos_page_albums_container);
		// Orientations other than landscape and portrait leave the grid unchanged.
		switch (newConfiguration.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if(mIsMultiPane) {
				if(getView() != null) {
					View listContainer = getView().findViewById(R.id.list_linearlayout_container);
					View detailsContainer = getView().findViewById(R.id.page_detail_container);
					// Weights are changed only when both panes exist and the list is attached; the
					// parent is assumed to be a LinearLayout.
					if(listContainer != null && detailsContainer != null && listContainer.getParent() != null) {
						((LinearLayout)listContainer.getParent()).setWeightSum(DETAILS_LAND_WEIGHT+1);
						((LinearLayout.LayoutParams)detailsContainer.getLayoutParams()).weight = DETAILS_LAND_WEIGHT;
						((LinearLayout.LayoutParams)listContainer.getLayoutParams()).weight = LIST_LAND_WEIGHT;
					}
				}
				// The side list in multi-pane mode always uses one column.
				mGrid.setNumColumns(1);
			}else{
				mGrid.setNumColumns(2);
				// 10 dp on the sides, 15 dp at the top and none at the bottom; turning off
				// clipping lets cells scroll through the padding.
				mGrid.setPadding(Utils.UI.convertDpToPx(10), Utils.UI.convertDpToPx(15), Utils.UI.convertDpToPx(10), 0);
				mGrid.setClipToPadding(false);
				mGrid.setVerticalSpacing(Utils.UI.convertDpToPx(10));
				mGrid.setHorizontalSpacing(Utils.UI.convertDpToPx(10));
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if(mIsMultiPane) {
				if(getView() != null) {
					View listContainer = getView().findViewById(R.id.list_linearlayout_container);
					View detailsContainer = getView().findViewById(R.id.page_detail_container);
					if(listContainer != null && detailsContainer != null  && listContainer.getParent() != null) {
						((LinearLayout)listContainer.getParent()).setWeightSum(DETAILS_PORT_WEIGHT+1);
						((LinearLayout.LayoutParams)detailsContainer.getLayoutParams()).weight = DETAILS_PORT_WEIGHT;
						((LinearLayout.LayoutParams)listContainer.getLayoutParams()).weight = LIST_PORT_WEIGHT;
					}
				}
				mGrid.setNumColumns(1);
			}else{
				// Single pane uses one column in portrait and two in landscape, with the same
				// padding and spacing.
				mGrid.setNumColumns(1);
				mGrid.setPadding(Utils.UI.convertDpToPx(10), Utils.UI.convertDpToPx(15), Utils.UI.convertDpToPx(10), 0);
				mGrid.setClipToPadding(false);
				mGrid.setVerticalSpacing(Utils.UI.convertDpToPx(10));
				mGrid.setHorizontalSpacing(Utils.UI.convertDpToPx(10));
			}
			break;
		}
	}

	/**
	 * This is a holder class for the views of a grid item
	 */
	private static class PhotosAlbumViewHolder {
		AQuery mQuery;
		TextView headerText;
		TextView headerNumText;
		ImageView leftBigImage;
		ImageView rightBigImage;

		ImageView leftUpSmallImage;
		ImageView leftBottomSmallImage;    	
		ImageView rightUpSmallImage;
		ImageView rightBottomSmallImage;
		/**
		 * Each of these two groups is shown or hidden as a unit by the preview layout switch in
		 * getView.
		 */
		CheckedLinearLayout leftTwoSmallImagesCheckedLinearLayout;
		CheckedLinearLayout rightFourImagesCheckedLinearLayout;
	}

	/**
	 * Shows the view and returns it when value is not blank, setting the text if it is a TextView.
	 * A blank value hides the view with GONE and returns null, and a null view returns null.
	 */
	protected static View setValueIfNotEmpty(View view , String value){
		View feedView = null;
		if(view != null) {
			if(!Utils.Strings.isBlankString(value)){
				view.setVisibility(View.VISIBLE);
				feedView = view;	    		
				if(view instanceof TextView){
					((TextView)view).setText(value);
				}
			}else{
				view.setVisibility(View.GONE);
			}
		}
		return feedView;
	}

	/**
	 * Builds album cells and reuses them through a holder kept on each view.
	 */
	private class PhotosArrayAdapter extends ArrayAdapter<IPhotosPageData.IPhotosFeedData> {

		public PhotosArrayAdapter(Context context, int layoutResourceId,
				int textViewResourceId, List<IPhotosPageData.IPhotosFeedData> objects) {
			super(context, layoutResourceId, textViewResourceId, objects);
		}	

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View root = null;
			PhotosAlbumViewHolder photosAlbumViewHolder;
			// A new cell is inflated only when there is no recycled view to reuse.
			if (convertView == null) {
				final LayoutInflater li = (LayoutInflater)getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				root = li.inflate(Injector.getInstance().inject(IAppData.class).isRtl()? R.layout.photos_page_item_multi_albums_rtl:
					R.layout.photos_page_item_multi_albums, null);

				// The background tag goes on the cell root in single pane but on the inner checked
				// layout in multi-pane.
				if(!isMultiPaneDisplay()) {
					root.setTag( DEVICE_ITEM_BG_TAG );
				}else {
					root.findViewById(R.id.rootFirstChildCheckedLinearLayout).setTag( TABLET_ITEM_BG_TAG );
				}

				photosAlbumViewHolder = new PhotosAlbumViewHolder();
				photosAlbumViewHolder.mQuery = new AQuery(root);
				photosAlbumViewHolder.leftBigImage = (ImageView)root.findViewById(R.id.leftBigImage);
				photosAlbumViewHolder.rightBigImage = (ImageView)root.findViewById(R.id.rightBigImage);

				photosAlbumViewHolder.leftUpSmallImage = (ImageView)root.findViewById(R.id.leftUpSmallImage);
				photosAlbumViewHolder.leftBottomSmallImage = (ImageView)root.findViewById(R.id.leftBottomSmallImage);    	
				photosAlbumViewHolder.rightUpSmallImage = (ImageView)root.findViewById(R.id.rightUpSmallImage);
				photosAlbumViewHolder.rightBottomSmallImage = (ImageView)root.findViewById(R.id.rightBottomSmallImage);

				photosAlbumViewHolder.leftTwoSmallImagesCheckedLinearLayout = (CheckedLinearLayout)root.findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout);
				photosAlbumViewHolder.rightFourImagesCheckedLinearLayout = (CheckedLinearLayout)root.findViewById(R.id.rightFourImagesCheckedLinearLayout);

				photosAlbumViewHolder.headerText = (TextView)root.findViewById(R.id.header_text);
				photosAlbumViewHolder.headerNumText = (TextView)root.findViewById(R.id.header_num_text);

				// Title and count sit at opposite edges, and their sides swap for RTL.
				if(Injector.getInstance().inject(IAppData.class).isRtl()) {
					photosAlbumViewHolder.headerText.setGravity(Gravity.RIGHT);
					photosAlbumViewHolder.headerNumText.setGravity(Gravity.LEFT);
				}
				else {
					photosAlbumViewHolder.headerText.setGravity(Gravity.LEFT);
					photosAlbumViewHolder.headerNumText.setGravity(Gravity.RIGHT);	
				}

				// The holder uses a keyed tag, so it does not overwrite the plain background tag
				// set above.
				root.setTag(R.id.view_holder, photosAlbumViewHolder);
				LayoutApplier.getInstance().applyColors(root);
			} else {
				root = convertView;
				photosAlbumViewHolder = (PhotosAlbumViewHolder) root.getTag(R.id.view_holder);
			}

			IPhotosPageData.IPhotosFeedData currentFeed = getItem(position);
			final View tempRoot = root;
			// Records which position this view now shows, so the feed callback can tell if the
			// view was recycled. For example, a view built for position 3 and reused for position
			// 7 before the callback arrives holds 7, so the callback for 3 does nothing.
			root.setTag(R.id.track_position , position);
			currentFeed.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, IPhotosPageData.IPhotosFeedItemData>(){

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IPhotosPageData.IPhotosFeedItemData> itemsList,
						boolean hasMore) {
					if(tempRoot != null) {
						Integer viewPosition = (Integer)tempRoot.getTag(R.id.track_position);
						PhotosAlbumViewHolder photosViewHolder = (PhotosAlbumViewHolder)tempRoot.getTag(R.id.view_holder);
						// Only applies results when the view still shows the position that asked
						// for them.
						if(position == viewPosition.intValue()) {
							IPhotosPageData.IPhotosFeedData tempFeed = getItem(viewPosition);
							if(tempFeed != null) {

								setValueIfNotEmpty(photosViewHolder.headerNumText, LocalizationManager.getInstance().formatNumber(tempFeed.getTotalPhotosNum()));
								setValueIfNotEmpty(photosViewHolder.headerText, tempFeed.getTitle());

								// A null list counts as zero items and falls to the placeholder
								// branch.
								int itemListSize = itemsList == null ? 0 : itemsList.size();
								// five or more items share the five-image layout
								switch(Math.min(itemListSize, 5)){
								case 5:
									ImageLoader.getInstance().loadImage(photosViewHolder.leftBigImage , itemsList.get(0).getPhotoMediumImage());
									ImageLoader.getInstance().loadImage(photosViewHolder.leftUpSmallImage , itemsList.get(1).getPhotoMediumImage());
									ImageLoader.getInstance().loadImage(photosViewHolder.leftBottomSmallImage , itemsList.get(2).getPhotoMediumImage());	 
									ImageLoader.getInstance().loadImage(photosViewHolder.rightUpSmallImage , itemsList.get(3).getPhotoMediumImage());
									ImageLoader.getInstance().loadImage(photosViewHolder.rightBottomSmallImage , itemsList.get(4).getPhotoMediumImage());
									photosViewHolder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
									photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
									photosViewHolder.rightBigImage.setVisibility(View.GONE);
									break;
								case 4:
								case 3:
									ImageLoader.getInstance().loadImage(photosViewHolder.leftBigImage , itemsList.get(0).getPhotoMediumImage());
									ImageLoader.getInstance().loadImage(photosViewHolder.rightUpSmallImage , itemsList.get(1).getPhotoMediumImage());
									ImageLoader.getInstance().loadImage(photosViewHolder.rightBottomSmallImage , itemsList.get(2).getPhotoMediumImage());
									photosViewHolder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.GONE);
									photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
									photosViewHolder.rightBigImage.setVisibility(View.GONE);
									break;
								case 2:
									ImageLoader.getInstance().loadImage(photosViewHolder.leftBigImage , itemsList.get(0).getPhotoMediumImage());
									ImageLoader.getInstance().loadImage(photosViewHolder.rightBigImage , itemsList.get(1).getPhotoMediumImage());
									photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
									photosViewHolder.rightBigImage.setVisibility(View.VISIBLE);
									break;
								case 1:
									ImageLoader.getInstance().loadImage(photosViewHolder.leftBigImage , itemsList.get(0).getPhotoMediumImage());
									photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
									photosViewHolder.rightBigImage.setVisibility(View.GONE);
									break;
								// Zero items: the left big image shows the placeholder drawable
								// and the right group is hidden.
								default:
									photosViewHolder.leftBigImage.setImageResource(R.drawable.video_image_placeholder);
									photosViewHolder.leftBigImage.setVisibility(View.VISIBLE);
									photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
									break;
								}

							}
						}
					}
				}});
			// An album with no photos shows the placeholder at once, without waiting for the
			// callback, so a reused cell shows no leftover previews.
			int totalPhotosNum = currentFeed.getTotalPhotosNum();
			if( totalPhotosNum  == 0) {
				photosAlbumViewHolder.leftBigImage.setImageResource(R.drawable.video_image_placeholder);
				photosAlbumViewHolder.leftBigImage.setVisibility(View.VISIBLE);
				photosAlbumViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
				photosAlbumViewHolder.rightBigImage.setVisibility(View.GONE);
			}

			// The header is filled right away from the current feed, and the callback sets it
			// again from the item it re-reads.
			setValueIfNotEmpty(photosAlbumViewHolder.headerText, currentFeed.getTitle());
			setValueIfNotEmpty(photosAlbumViewHolder.headerNumText, LocalizationManager.getInstance().formatNumber(currentFeed.getTotalPhotosNum()));

			return root;
		}
	}
}
