package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;

/**
 * A report form's rating: a caption above a row of five stars. A tap on a star rates up to it;
 * 0 means not rated. A mandatory bar left unrated is marked by a caption in the error colour until
 * it is rated.
 */
public class CustomRatingBar extends LinearLayout {

	private static final int STARS_COUNT = 5;

	private TextView mCaption;
	private LinearLayout mStars;
	private ColorStateList mCaptionColors;
	private int mRating;

	public CustomRatingBar(Context context) {
		super(context);
		init(context);
	}

	public CustomRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mCaption = new TextView(context);
		mCaption.setTag("clr_contTypeA_txt");
		// These are the caption's first colours. They are put back once a rating above 0 is given.
		mCaptionColors = mCaption.getTextColors();
		addView(mCaption, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mStars = new LinearLayout(context);
		mStars.setOrientation(HORIZONTAL);
		for (int i = 0; i < STARS_COUNT; i++) {
			// Star i sets rating i + 1, so the first star (leftmost, or rightmost in RTL) gives 1.
			final int value = i + 1;
			ImageView star = new ImageView(context);
			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setRating(value);
				}
			});
			mStars.addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		addView(mStars, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// This must run after mStars is added, because it changes the layout params that addView
		// gave it.
		setIsRtl(false);
		updateStars();
	}

	/**
	 * In right-to-left mode the caption is right aligned and the first star is the rightmost.
	 */
	public void setIsRtl(boolean isRtl) {
		mCaption.setGravity(isRtl ? Gravity.RIGHT : Gravity.LEFT);
		((LayoutParams) mStars.getLayoutParams()).gravity = isRtl ? Gravity.RIGHT : Gravity.LEFT;
		mStars.setLayoutDirection(isRtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
		requestLayout();
	}

	public void setTextView(String caption) {
		mCaption.setText(caption);
	}

	public int getRating() {
		return mRating;
	}

	public void setRating(int rating) {
		// The rating is kept within 0 to 5, so -2 gives 0 and 9 gives 5. Only a rating above 0
		// takes away the error colour.
		mRating = Math.max(0, Math.min(STARS_COUNT, rating));
		if (mRating > 0) {
			mCaption.setTextColor(mCaptionColors);
		}
		updateStars();
	}

	public void setNotValidState() {
		mCaption.setTextColor(getResources().getColor(R.color.rating_bar_invalid));
	}

	private void updateStars() {
		// A rating of 3 fills stars 0 to 2 and leaves stars 3 and 4 empty.
		for (int i = 0; i < STARS_COUNT; i++) {
			((ImageView) mStars.getChildAt(i)).setImageResource(i < mRating ? R.drawable.star_full : R.drawable.star_empty);
		}
	}
}
