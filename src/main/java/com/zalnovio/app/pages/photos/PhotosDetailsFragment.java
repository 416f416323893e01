/*
 * Shows one photo album as a grid or staggered grid with a header, and opens a gallery when a
 * photo is tapped. The page layout arrives in mLayoutType and is remapped once in the constructor
 * to a row type. That row type chooses the stub, row layout, aspect ratio, column count and header
 * padding. configureAdapterView supplies aspect ratios for row types 0 and 1, and bindRow supplies
 * them by position for types 2 and 3. The ratio is kept in one static field shared by all
 * instances.
 */
package com.zalnovio.app.pages.photos;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.AspectRatioImageView;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.HeaderGridView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotosDetailsFragment extends BaseAdapterFragment<IPhotosPageData.IPhotosFeedItemData> {
	
	private static final String TAG = "PhotosDetailsFragment";

	public static final int CP_LAYOUT_TYPE_9 = 9;
	private static final int CP_LAYOUT_TYPE_8 = 8;
	private static final int CP_LAYOUT_TYPE_2 = 2;
	private static final int CP_LAYOUT_TYPE_10 = 10;

	private static final int ROW_LAYOUT_TYPE_8 = 0;
	private static final int ROW_LAYOUT_TYPE_2 = 1;
	private static final int ROW_LAYOUT_TYPE_10 = 2;
	private static final int ROW_LAYOUT_TYPE_9 = 3;

	/**
	 * Static, so every instance shares the last ratio set. bindRow reads whatever
	 * configureAdapterView or the previous row left here.
	 */
	private static float mImageAspectRatio = 0;	
	
	private static final int PHOTOS_PAGE_HEADER = 0;

	private static final float ROW_LAYOUT_TYPE_8_IMAGE_ASPECT_RATIO = 1.0f;
	
	/**
	 * Staggered row types cycle through these six ratios by item position.
	 */
	private final float[] ROW_LAYOUT_TYPE_10_IMAGE_ASPECT_RATIO = {1.f,0.7878f,1.1515f,1.24242f,0.6666f,1.3939f};
	
	private static final float ROW_LAYOUT_TYPE_2_PORTRAIT_IMAGE_ASPECT_RATIO = 0.6323f;
	private static final float ROW_LAYOUT_TYPE_2_PORTRAIT_TABLET_IMAGE_ASPECT_RATIO = 0.624f;
	
	//landscape
	private static final float ROW_LAYOUT_TYPE_2_LANDSCAPE_IMAGE_ASPECT_RATIO = 0.6079f;
	private static final float ROW_LAYOUT_TYPE_2_LANDSCAPE_TABLET_IMAGE_ASPECT_RATIO = 0.6332f;
	
	private static final String PIC_INFO_SHARE = "SSharePhotoSubjectWithTitle"; 
	
	/**
	 * Stored on each row under VIEW_HOLDER_TAG, so views are looked up once per new row, not on
	 * every bind.
	 */
	private static class PhotosViewHolder {
		AspectRatioImageView photo;
		TextView title;
		TextView description;
		AQuery mQuery;
	}
	
	public PhotosDetailsFragment(IFragmentListController controller) {
		super(controller);		
		
		// Maps page layouts to row types: 8→0, 2→1, 10→2, 9→3. Other values pass through unchanged
		// and are then read as row types.
		if(mLayoutType == CP_LAYOUT_TYPE_8)
			mLayoutType = ROW_LAYOUT_TYPE_8;
		else if(mLayoutType == CP_LAYOUT_TYPE_2)
			mLayoutType = ROW_LAYOUT_TYPE_2;
		else if(mLayoutType == CP_LAYOUT_TYPE_10)
			mLayoutType = ROW_LAYOUT_TYPE_10;
		else if(mLayoutType == CP_LAYOUT_TYPE_9)
			mLayoutType = ROW_LAYOUT_TYPE_9;		
	}
	
	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}	
	
	@Override
	protected int getStubId() {
		int stubId;
		// Row types 0 and 1 share the plain grid stub, which is also the fallback. For example,
		// page layout 10 becomes row type 2 and gets the dynamic staggered stub.
		switch(mLayoutType){
		case ROW_LAYOUT_TYPE_8:
		case ROW_LAYOUT_TYPE_2:
			stubId = R.layout.photos_page_grid;
			break;
		case ROW_LAYOUT_TYPE_10:
			stubId = R.layout.photos_page_staggered_grid_dynamic;
			break;
		case ROW_LAYOUT_TYPE_9:
			stubId = R.layout.photos_page_staggered_grid;
			break;
		default:
			stubId = R.layout.photos_page_grid;
		}
		
		return stubId;			
	}
	
	@Override
	public int getHeaderType(IPageData.IPageFeedData data) {
		// Every album uses header type 0, the single key in getHeaderViewTypesMap.
		return 0;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		// The second layout in the pair is the _rtl variant of the header.
		layouts.put(PHOTOS_PAGE_HEADER, new Pair<Integer, Integer>(R.layout.photos_page_header, R.layout.photos_page_header_rtl));
		
		return layouts;
	}
	
	@Override
	public boolean bindHeaderView(View header, IPageData.IPageFeedData data, int headerType) {
		((EllipsizingTextView)header.findViewById(R.id.header_text)).setText(((IPhotosPageData.IPhotosFeedData)data).getAlbumName());
		
		String totalNumOfPhotos = null;				
		HashMap<String, String> map = new HashMap<String, String>();
		//on multi pane display use the translated images count text
		totalNumOfPhotos = LocalizationManager.getInstance().formatNumber(((IPhotosPageData.IPhotosFeedData)data).getTotalPhotosNum());
		// The count is first formatted as a number. In multi-pane mode it is then placed into the
		// translated HtmlTextPhotosImagesCount string under the key "number", using the active
		// feed's custom translation when there is one.
		if(isMultiPaneDisplay()) {
			map.put("number", totalNumOfPhotos);
			org.json.JSONObject customTranslation = (mController != null && mController.getActiveFeed() != null) ?
				mController.getActiveFeed().getCustomTranslation():
				null;
			totalNumOfPhotos = LocalizationManager.getInstance().getTranslatedString(
					"HtmlTextPhotosImagesCount",
					customTranslation,
					map);
		}
		((TextView)header.findViewById(R.id.header_num_text)).setText(totalNumOfPhotos);
		
		String albumDesc = ((IPhotosPageData.IPhotosFeedData)data).getAlbumDescription();
		
		// A blank description hides the view so it takes no space; otherwise the text is trimmed
		// before display.
		if(Utils.Strings.isBlankString(albumDesc)){
			((EllipsizingTextView)header.findViewById(R.id.header_desc_text)).setVisibility(View.GONE);
		} else {
			((EllipsizingTextView)header.findViewById(R.id.header_desc_text)).setVisibility(View.VISIBLE);
			((EllipsizingTextView)header.findViewById(R.id.header_desc_text)).setText(albumDesc.trim());			
		}

		// Only the staggered row types 2 and 3 get left and right padding from dimension
		// resources.
		if(mLayoutType == ROW_LAYOUT_TYPE_10 || mLayoutType == ROW_LAYOUT_TYPE_9) {
			header.setPadding(
					Utils.UI.convertDpToPx((int)getResources().getDimension(R.dimen.photo_header_padding_left)),
					0,
					Utils.UI.convertDpToPx((int)getResources().getDimension(R.dimen.photo_header_padding_right)),
					0);
		}
		
		return false;
	}
	
	@Override
	protected boolean shouldOpenFirstOnMultiPane() {
		return false;
	}
	
	@Override
	public FeedNavigationController getFeedNavigation(int state) {
		// Row type 3 (page layout 9) requests no feed navigation from the base class, whatever
		// state was passed in.
		if(mLayoutType == ROW_LAYOUT_TYPE_9) {
			return super.getFeedNavigation(IPageData.FEED_NAVIGATION_NONE);
		}
		return super.getFeedNavigation(state);
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		// Keys are row types, and each pair repeats one layout, unlike the header pair. Types 2
		// and 3 share the dynamic item layout.
		layouts.put(ROW_LAYOUT_TYPE_8, new Pair<Integer, Integer>(R.layout.photos_page_item_boxes, R.layout.photos_page_item_boxes));
		layouts.put(ROW_LAYOUT_TYPE_10, new Pair<Integer, Integer>(R.layout.photos_page_item_dynamic, R.layout.photos_page_item_dynamic));
		layouts.put(ROW_LAYOUT_TYPE_2, new Pair<Integer, Integer>(R.layout.photos_page_item_descriptive, R.layout.photos_page_item_descriptive));
		layouts.put(ROW_LAYOUT_TYPE_9, new Pair<Integer, Integer>(R.layout.photos_page_item_dynamic, R.layout.photos_page_item_dynamic));
		
		return layouts;
	}
	
	@Override
	public void processNewRowType(View row, int rowType) {
		PhotosViewHolder holder = new PhotosViewHolder();
		holder.photo = (AspectRatioImageView)row.findViewById(R.id.image);
		holder.title = (TextView)row.findViewById(R.id.title);	
		holder.description = (TextView)row.findViewById(R.id.description);		
		// Gravity is set only when a row has both text views, and follows the app's RTL setting.
		if(holder.description!=null && holder.title!=null) {
			if(Injector.getInstance().inject(IAppData.class).isRtl()) {
				holder.description.setGravity(Gravity.RIGHT);		
				holder.title.setGravity(Gravity.RIGHT);
			}else {
				holder.description.setGravity(Gravity.LEFT);
				holder.title.setGravity(Gravity.LEFT);
			}
		}
		holder.mQuery = new AQuery(row);

		row.setTag(VIEW_HOLDER_TAG, holder);
	}
	
	@Override
	public void bindRow(View row, int rowType, IPhotosPageData.IPhotosFeedItemData data, int position, ViewGroup parent) {		
		PhotosViewHolder holder = (PhotosViewHolder)row.getTag(VIEW_HOLDER_TAG);
		
		// No image is loaded when the medium URL is blank, even for row type 1, which loads the
		// large URL instead.
		if(!Utils.Strings.isBlankString(data.getPhotoMediumImage())) {
			
			if(mLayoutType == ROW_LAYOUT_TYPE_10 || mLayoutType == ROW_LAYOUT_TYPE_9) {
				// Position 7 gives 7 % 6 = 1, so the ratio is 0.7878, and position 6 wraps to 1.0.
				// Other row types keep the ratio last set by configureAdapterView.
				final int posInRatioArr = position % ROW_LAYOUT_TYPE_10_IMAGE_ASPECT_RATIO.length;
				mImageAspectRatio = ROW_LAYOUT_TYPE_10_IMAGE_ASPECT_RATIO[posInRatioArr];
			}

			holder.photo.setAspectRatio(mImageAspectRatio);

			if(mLayoutType == ROW_LAYOUT_TYPE_2) {
				ImageLoader.getInstance().loadImage(holder.photo, data.getPhotoLargeImage());
			} else {
				ImageLoader.getInstance().loadImage(holder.photo, data.getPhotoMediumImage());
			}
		}
		// Rows lacking either text view skip text binding entirely.
		if(holder.description!=null && holder.title!=null) {
			setValueIfNotEmpty(holder.title, data.getPhotoTitle());
			setValueIfNotEmpty(holder.description, data.getPhotoDescription());		
		}
	}
	
	@Override
	public void setConfiguration(Configuration config) { }
	
	@Override
	public void onItemClicked(int position, AdapterView<?> parent, View view, int index, long id) {
		ArrayList<String> images = new ArrayList<String>();
		ArrayList<String> tempImages = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> times = new ArrayList<String>();
		ArrayList<String> shareTitles = new ArrayList<String>();
		ArrayList<String> shareSubjects = new ArrayList<String>();
		ArrayList<String> shareDescs = new ArrayList<String>();

		// position picks the album from the page's feeds. index is passed on as the photo the
		// gallery opens at.
		IPhotosPageData.IPhotosFeedData data = (IPhotosPageData.IPhotosFeedData)mController.getIPageData().getFeeds().get(position);
		
		String image = null;
		String tempImage = null;
		String title = null;
		String time = null;
		String shareTitle = null;
		String shareSubject = null;
		String shareDesc = null;
		// Builds seven parallel lists, one entry per photo. Every add comes after all reads, so a
		// photo that throws is logged and left out of all seven lists, keeping them aligned.
		for(int i=0; i< data.getFeedItemsCount(); i++){
			try {
				IPhotosPageData.IPhotosFeedItemData photo = data.getFeedItem(i);
				image = photo.getPhotoLargeImage();
				tempImage = photo.getPhotoMediumImage();
				title = photo.getPhotoTitle();
				time = "";
				// Time is formatted only for positive timestamps; zero or negative gives an empty
				// string.
				if(photo.getPhotoTime() > 0)
					time = Utils.DateTime.dateStringFromUNIXWithFormat("dd/M/yyyy HH:mm:ss", photo.getPhotoTime());
				//share
				shareTitle = "";
				// The share title is the translated PIC_INFO_SHARE text with the photo title under
				// "title". With no title it stays empty.
				if(photo.getPhotoTitle() != null && photo.getPhotoTitle().length() > 0) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("title", photo.getPhotoTitle());
					org.json.JSONObject customTranslation = (mController != null && mController.getActiveFeed() != null) ?
						mController.getActiveFeed().getCustomTranslation():
						null;
					shareTitle = LocalizationManager.getInstance().getTranslatedString(PIC_INFO_SHARE, customTranslation, map);
				}
				shareSubject = null;
				shareDesc = null;
				// Without social info, the share subject and description stay empty. With it, a
				// blank photo description falls back to the social short description.
				if(photo.getPhotoSocialInfo() != null) {
					shareSubject = photo.getPhotoSocialInfo().getEmailSubject();
					shareDesc = photo.getPhotoDescription();
					if(Utils.Strings.isBlankString(shareDesc) )
						shareDesc = photo.getPhotoSocialInfo().getShortDesc();
				}
				
				// Nulls become empty strings, so the gallery receives no null entries.
				if (image == null) image = "";
				images.add(image);
				if (tempImage == null) tempImage = "";
				tempImages.add(tempImage);
				if (title == null) title = "";
				titles.add(title);
				if (time == null) time = "";
				times.add(time);
				if (shareTitle == null) shareTitle = "";
				shareTitles.add(shareTitle);
				if (shareSubject == null) shareSubject = "";
				shareSubjects.add(shareSubject);
				if (shareDesc == null) shareDesc = "";
				shareDescs.add(shareDesc);
			} catch (Exception e) {
				Utils.Log.e(TAG, "onItemClicked", e);
			}
		}
		Utils.Navigation.showGallery(
				getActivity(), 
				index, 
				images.toArray(new String[images.size()]),
				tempImages.toArray(new String[images.size()]),
				titles.toArray(new String[times.size()]), 
				times.toArray(new String[times.size()]),
				shareTitles.toArray(new String[shareTitles.size()]),
				shareSubjects.toArray(new String[shareSubjects.size()]),
				shareDescs.toArray(new String[shareDescs.size()]));
	}
	
	/**
	 * Taps from a two-way grid are ignored; only the standard AdapterView handler opens the
	 * gallery.
	 */
	@Override
	public void onItemClicked(int position, TwoWayAdapterView<?> parent, View view, int index, long id) { }
	
	@Override
	protected void configureAdapterView(ViewGroup adapterView, Configuration configuration) {
		super.configureAdapterView(adapterView, configuration);
		
		// Only a HeaderGridView gets columns and a ratio here, and only for row types 0 and 1. For
		// example, row type 0 in landscape multi-pane gives 4 columns and ratio 1.0. Row type 1 in
		// single-pane portrait gives 1 column and ratio 0.6323.
		if (adapterView instanceof HeaderGridView) {
			HeaderGridView mGrid =(HeaderGridView) adapterView;
			switch (configuration.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if(mLayoutType == ROW_LAYOUT_TYPE_2) {
					if(mIsMultiPane) {
						mGrid.setNumColumns(2);
	                    mImageAspectRatio = ROW_LAYOUT_TYPE_2_PORTRAIT_TABLET_IMAGE_ASPECT_RATIO;
					}
	                else {
	                    mGrid.setNumColumns(1);
	                    mImageAspectRatio = ROW_LAYOUT_TYPE_2_PORTRAIT_IMAGE_ASPECT_RATIO;
	                }
				} else if(mLayoutType == ROW_LAYOUT_TYPE_8) {
					if(mIsMultiPane)
						mGrid.setNumColumns(3);
					else
						mGrid.setNumColumns(2);
					
					mImageAspectRatio = ROW_LAYOUT_TYPE_8_IMAGE_ASPECT_RATIO;
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if(mLayoutType == ROW_LAYOUT_TYPE_2) {
					if(mIsMultiPane) {
						mGrid.setNumColumns(4);
					    mImageAspectRatio = ROW_LAYOUT_TYPE_2_LANDSCAPE_TABLET_IMAGE_ASPECT_RATIO;
					} else { 
						mGrid.setNumColumns(2);
	                    mImageAspectRatio = ROW_LAYOUT_TYPE_2_LANDSCAPE_IMAGE_ASPECT_RATIO;
					}
					
				}
				else if(mLayoutType == ROW_LAYOUT_TYPE_8) {
					if(mIsMultiPane)
						mGrid.setNumColumns(4);
					else
						mGrid.setNumColumns(3);
					
					mImageAspectRatio = ROW_LAYOUT_TYPE_8_IMAGE_ASPECT_RATIO;
				}
				break;
			}
		}
	}
}
