/*
 * Shows a horizontal, scrollable strip of channel thumbnails in which only one can be selected.
 * The constructor builds an inner LinearLayout with paddings from styled attributes and hides the
 * view. setThumbnails rebuilds the children through renderTab and shows the strip only for two or
 * more channels. Each thumbnail stores its index in the view_holder tag. Clicks and selectTab both
 * go through setSelectedTab, which clears selection across the container recursively, selects one
 * thumbnail and may notify the listener. RTL is done by mirroring the strip and each thumbnail
 * with a 180 degree rotation.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader;

import java.util.List;

public class ThumbnailView extends HorizontalScrollView {
	private OnThumbnailChangedListener mListener;

	/**
	 * Stored in pixels. getUpperPadding converts it to dp.
	 */
	private int upperPadding;

	private LinearLayout mThumbnailContainer;
	private String mContainerTag = null;
	private AQuery mQuery;


	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildContainer(context, attrs);
		mListener = null;
		// disable the fading edge of the horizontal scroll view
		setHorizontalFadingEdgeEnabled(false);
	}

	private void buildContainer(Context context, AttributeSet attrs) {
		setFillViewport(true);
		mThumbnailContainer = new LinearLayout(context);
		mThumbnailContainer.setOrientation(LinearLayout.HORIZONTAL);
		// The attributes are read by position 0, 1 and 2 within the ThumbnailView styleable.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.ThumbnailView,0, 0);
		int defaultSidePadding = 7;
		upperPadding = 15;
		try {
			// The defaults 15 and 7 are used as raw pixel values when the layout sets no
			// attribute.
			upperPadding = a.getDimensionPixelSize(0, upperPadding); 
			defaultSidePadding = a.getDimensionPixelSize(1, defaultSidePadding);
			mContainerTag = a.getString(2);
		} finally {
			a.recycle();
		}
		// A missing or empty tag falls back to the tab bar background tag.
		if(TextUtils.isEmpty(mContainerTag)) {
			mContainerTag = "clr_tab3Bar_bg";
		}
		mThumbnailContainer.setPadding(defaultSidePadding, upperPadding, defaultSidePadding, 0);
		addView(mThumbnailContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		// Stays hidden until setThumbnails receives at least two items.
		setVisibility(View.GONE);
		setContainerTag(mContainerTag);
	}

	public void setContainerTag(String tag) {
		mContainerTag = tag;
		mThumbnailContainer.setTag(mContainerTag);
	}

	public void setOnTumbnailChanedListener(OnThumbnailChangedListener listener) {
		mListener = listener;
	}

	public void setThumbnails(List<IPageData.IPageFeedData.IChannel> thumbnailList, boolean isRtl) {
		int size = thumbnailList.size();

		// One thumbnail or none clears and hides the container and this view; the container
		// itself stays attached for later calls.
		if (size <= 1) {
			mThumbnailContainer.removeAllViews();
			mThumbnailContainer.setVisibility(View.GONE);
			setVisibility(View.GONE);
			return;
		} else if (mThumbnailContainer != null) {
			mThumbnailContainer.removeAllViews();
			mThumbnailContainer.setVisibility(View.VISIBLE);
			if (thumbnailList != null) {
				LayoutInflater inflater = LayoutInflater.from(this.getContext());
				for (int i = 0; i < size; i++) {
					renderTab(inflater,thumbnailList.get(i), isRtl, i);
				}
				if(size > 0) {
					setVisibility(View.VISIBLE);
				}
			}
			LayoutApplier.getInstance().applyColors(this);
			if (isRtl) {
				// Rotating the whole strip reverses item order. The matching rotation on each
				// thumbnail in renderTab flips its content back so it reads normally.
				this.setRotationY(180);
			}
		}
	}

	private View renderTab(LayoutInflater inflater, IPageData.IPageFeedData.IChannel thumbnailItem, boolean rtl, final int index) {
		View thumbnail = inflater.inflate(R.layout.page_thumbnail_item, mThumbnailContainer, false);
		if (thumbnail != null) {
			mQuery = new AQuery(thumbnail);
			final TextView thumbnailItemText = (TextView) thumbnail.findViewById(R.id.text);			
			final ImageView thumbnailItemImage = (ImageView) thumbnail.findViewById(R.id.image);
			final ImageView thumbnailItemImageFrame = (ImageView) thumbnail.findViewById(R.id.imageFrame);
			
			if (thumbnailItemText != null) {
				thumbnailItemText.setText(thumbnailItem.getTitle());
			}

			if (thumbnailItemImage != null) {		
				// The image URL arrives through a callback and is loaded into the ImageView only
				// when success is called.
				thumbnailItem.getImage(new IPageData.IPageFeedData.IChannelImageCallback() {
					@Override
					public void success(String url) {
						ImageLoader.getInstance().loadImage(thumbnailItemImage, url);
					}
				});
				

				// Returning false lets the click listener still receive the touch. A tiny move
				// clears the pressed tint.
				thumbnail.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) { 
						case MotionEvent.ACTION_DOWN:
							thumbnailItemImageFrame.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP); /** semi-transparent black tint */
							break; 
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP: 
							thumbnailItemImageFrame.clearColorFilter(); /** NO tint */
							break; 
						}
						return false;
					}
				});

			}			
			// The index tag is how setSelectedTab finds a thumbnail for an external selectTab
			// call.
			thumbnail.setTag(R.id.view_holder, index);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

			mThumbnailContainer.setGravity(Gravity.CENTER_HORIZONTAL);

			mThumbnailContainer.addView(thumbnail, params);
			if (rtl) {
				thumbnail.setRotationY(180);
			}
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// User clicks always request listener notification.
					setSelectedTab(view, index, true);
				}
			});
		}

		return thumbnail;
	}

	/**
	 * Select a tab according to its index.
	 * 
	 * @param index
	 * @param notifyListener
	 */
	public void selectTab(final int index, final boolean notifyListener) {
		// With notifyListener false, the caller can sync the selection without getting a callback.
		setSelectedTab(null, index, notifyListener);
	}

	/**
	 * Set the tab from the given view as selected.
	 * 
	 * @param view
	 * @param index
	 * @param notifyListener
	 */
	private void setSelectedTab(View view, int index, boolean notifyListener) {
		if (view == null) {
			// view is only null for external calls
			Integer position = index;
			// Integer.equals matches the boxed index tag. If no child has this index, view stays
			// null and nothing changes.
			for (int i = 0; i < mThumbnailContainer.getChildCount(); i++) {
				View temp = mThumbnailContainer.getChildAt(i);
				if (position.equals(temp.getTag(R.id.view_holder))) {
					view = temp;
					break;
				}
			}
		}

		// Selecting an already selected thumbnail does nothing, so repeated taps do not notify
		// again.
		if (view != null && !view.isSelected()) {
			// Clearing starts at the container, so every thumbnail and its children are deselected
			// before the new one is set.
			setSelection(mThumbnailContainer, false);
			setSelection(view, true);

			if (notifyListener && mListener != null) {
				mListener.onThumbnailChanged(index);
			}
		}
	}

	/**
	 * Perform a recursive selection of the given view and all its children.
	 * 
	 * @param view
	 * @param isSelected
	 */
	private static void setSelection(View view, boolean isSelected) {
		if (view != null) {
			view.setSelected(isSelected);
			if (view instanceof ViewGroup) {
				ViewGroup tempGroup = (ViewGroup) view;
				int childCount = tempGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					setSelection(tempGroup.getChildAt(i), isSelected);
				}
			}
		}
	}

	public interface OnThumbnailChangedListener {
		void onThumbnailChanged(int index);
	}

	/**
	 * Get upper padding that was defined for this view through layout XML, 
	 * in dp.
	 * 
	 * @return upper padding in dp
	 */
	public int getUpperPadding() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, 30 px at density 2.0 gives 15. The int cast truncates any fraction.
		return (int) (upperPadding / metrics.density);
	}
}
