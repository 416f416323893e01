/*
 * Flows children into wrapped rows. onMeasure and onLayout run the same walk over the visible
 * children, so the rows found while measuring are the rows used when placing. Measuring gives each
 * child at most the inner width. onLayout reuses those measured sizes and starts every row at the
 * left padding.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.R;

/**
 * Lays its children out in a row, left to right, and wraps to a new row when the next child does
 * not fit in the width; children are set apart by horizontal_padding, rows by vertical_padding.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * Gap added after each child in a row, read from horizontal_padding; it is 0 when the view is
	 * built in code.
	 */
	private int mHorizontalSpacing;
	/**
	 * Gap between rows, read from vertical_padding.
	 */
	private int mVerticalSpacing;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		try {
			mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontal_padding, 0);
			mVerticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_vertical_padding, 0);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an unspecified width there is no limit, so no child ever wraps and all children
		// share one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int usedWidth = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// With no limit the child gets an UNSPECIFIED spec of size 0; otherwise it gets
			// AT_MOST the inner width.
			measureChild(child, MeasureSpec.makeMeasureSpec(maxWidth == Integer.MAX_VALUE ? 0 : maxWidth,
					maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// A child that does not fit after another one on this row starts the next row.
			if (x > 0 && x + w > maxWidth) {
				y += rowHeight + mVerticalSpacing;
				x = 0;
				rowHeight = 0;
			}
			// Example with inner width 100, spacing 10 and three children 40 wide: after two
			// children x is 100, including the trailing gap. The third needs 140 > 100, so it
			// wraps. usedWidth is 90, because the gap after a row's last child is not counted.
			x += w;
			usedWidth = Math.max(usedWidth, x);
			x += mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		// The height is the rows above, each with its spacing, plus the tallest child of the last
		// row.
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rows break against the laid-out inner width; they match the measured rows when the
		// parent keeps the measured width.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Same break rule as onMeasure.
			if (x > 0 && x + w > maxWidth) {
				y += rowHeight + mVerticalSpacing;
				x = 0;
				rowHeight = 0;
			}
			int left = getPaddingLeft() + x;
			int top = getPaddingTop() + y;
			child.layout(left, top, left + w, top + h);
			x += w + mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
