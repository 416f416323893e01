/*
 * Keeps an image view at a fixed shape. The XML attributes give the ratio, whether it applies, and
 * which side leads. onMeasure lets ImageView measure first, then derives the other side from the
 * leading one.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalnovio.app.R;

/**
 * An image view whose height follows its width (or its width its height) by an aspect ratio:
 * height = width * ratio. A ratio of 0 or less, or aspectRatioEnabled false, measures as a plain
 * image view.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Values of dominantMeasurement: with WIDTH the height is derived, and with HEIGHT the width
	 * is.
	 */
	public static final int MEASUREMENT_WIDTH = 0;
	public static final int MEASUREMENT_HEIGHT = 1;

	private float mAspectRatio;
	private boolean mAspectRatioEnabled = true;
	private int mDominantMeasurement = MEASUREMENT_WIDTH;

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
		try {
			mAspectRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatio, 0);
			mAspectRatioEnabled = a.getBoolean(R.styleable.AspectRatioImageView_aspectRatioEnabled, true);
			mDominantMeasurement = a.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, MEASUREMENT_WIDTH);
		} finally {
			a.recycle();
		}
	}

	/**
	 * A changed ratio requests a new layout so that onMeasure applies it; setting the same value
	 * does nothing.
	 */
	public void setAspectRatio(float aspectRatio) {
		if (mAspectRatio != aspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!mAspectRatioEnabled || mAspectRatio <= 0) {
			return;
		}
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mDominantMeasurement == MEASUREMENT_HEIGHT) {
			// Height leads, so width = height / ratio: a height of 300 with ratio 1.5 gives a
			// width of 200, and the cast drops any fraction.
			width = (int) (height / mAspectRatio);
		} else {
			// Width leads: a width of 400 with ratio 0.75 gives a height of 300.
			height = (int) (width * mAspectRatio);
		}
		// The derived side is set as computed and is not fitted to the parent's measure spec.
		setMeasuredDimension(width, height);
	}
}
