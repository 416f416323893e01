/*
 * Builds and drives a scrollable row of text tabs kept in step with a ViewPager. setViewPager
 * makes one TextView per adapter page inside a horizontal LinearLayout and puts an internal page
 * listener on the pager. That listener stores the current position and scroll offset, scrolls the
 * row to keep the tab centred, and asks for a redraw, so onDraw can paint the sliding indicator,
 * the underline and the dividers from those two fields. Each pager event is then passed on to the
 * delegate listener. The indicator, underline and divider setters store the value and request a
 * redraw.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tabs of a {@link ViewPager}: one text tab per page title, a tap on a tab shows its page, and
 * an indicator under the tabs follows the pager as it scrolls. An underline runs along the bottom
 * and dividers stand between the tabs. The strip listens to the pager itself and passes the
 * pager's events on to the listener given to {@link #setOnPageChangeListener}.
 */
public class ViewPagerTabStrip extends HorizontalScrollView {

	/**
	 * Only child of this scroll view; child index equals page index, which onDraw, scrollToChild
	 * and updateSelectedTab all rely on.
	 */
	private final LinearLayout mTabsContainer;
	/**
	 * One Paint for every rectangle in onDraw; its colour is set again before each kind of shape.
	 */
	private final Paint mPaint = new Paint();
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegateListener;

	/**
	 * Page the indicator starts from, with the fraction it has moved toward the next page in the
	 * field below; set by setViewPager and the page listener, read by onDraw.
	 */
	private int mCurrentPosition;
	private float mCurrentPositionOffset;

	/**
	 * ARGB colours; the underline, divider and pressed-tab defaults are black with a low alpha.
	 */
	private int mIndicatorColor = 0xFF666666;
	private int mUnderlineColor = 0x1A000000;
	private int mDividerColor = 0x1A000000;
	private int mTabBackgroundColor = 0x33000000;
	/**
	 * Pixel sizes from dp in the constructor; setUnderlineHeight takes pixels as given.
	 */
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerPadding;
	private int mTabPadding;

	public ViewPagerTabStrip(Context context) {
		this(context, null);
	}

	public ViewPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to at least the strip's width, so the underline drawn to the row's
		// width spans the whole strip when the tabs are narrow.
		setFillViewport(true);
		// Lets onDraw run for this container, which paints the indicator, underline and dividers.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mIndicatorHeight = dp(3);
		mUnderlineHeight = dp(1);
		mDividerPadding = dp(12);
		mTabPadding = dp(16);
	}

	private int dp(int value) {
		// Truncates toward zero, e.g. 3 dp at density 1.5 is 4.5, giving 4 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		mUnderlineColor = color;
		invalidate();
	}

	public void setDividerColor(int color) {
		mDividerColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int height) {
		mUnderlineHeight = height;
		invalidate();
	}

	/**
	 * The background a tab shows while it is pressed.
	 */
	public void setTabBackgroundColor(int color) {
		mTabBackgroundColor = color;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			// A fresh drawable per tab, since a state list drawable follows the state of the one
			// view it belongs to; tabs built later by setViewPager read the stored colour.
			mTabsContainer.getChildAt(i).setBackgroundDrawable(createTabBackground());
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegateListener = listener;
	}

	/**
	 * Builds one tab per page of the pager's adapter; null detaches the strip from its pager.
	 */
	public void setViewPager(ViewPager pager) {
		if (mPager != null) {
			// Detaches the old pager so its events stop moving this strip.
			mPager.setOnPageChangeListener(null);
		}
		mPager = pager;
		// Old tabs go even when the new pager is null, leaving an empty strip that onDraw skips.
		mTabsContainer.removeAllViews();
		if (pager == null) {
			return;
		}
		// ViewPager keeps a single listener here, so any other listener set on the pager is
		// replaced; callers listen through this strip's setOnPageChangeListener instead.
		pager.setOnPageChangeListener(mPageListener);
		PagerAdapter adapter = pager.getAdapter();
		// With no adapter the count is 0 and the loop, the only place the adapter is used, never
		// runs.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Final copy so each click listener keeps its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			// A page without a title still gets a tab, with empty text, so tab index keeps
			// matching page index.
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			tab.setBackgroundDrawable(createTabBackground());
			tab.setFocusable(true);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// The pager may already be past page 0 before any callback arrives, so the indicator
		// starts at its current item with no offset.
		mCurrentPosition = pager.getCurrentItem();
		mCurrentPositionOffset = 0;
		updateSelectedTab();
		invalidate();
	}

	private StateListDrawable createTabBackground() {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(mTabBackgroundColor));
		// The empty state set matches every state, and the first matching entry wins, so it must
		// come after the pressed entry.
		background.addState(new int[] {}, new ColorDrawable(0));
		return background;
	}

	private void updateSelectedTab() {
		// -1 matches no index, so with no pager every tab is deselected.
		int selected = mPager == null ? -1 : mPager.getCurrentItem();
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == selected);
		}
	}

	/**
	 * Scrolls the strip so the tab at the position, moved on by the offset, is in view.
	 */
	private void scrollToChild(int position, int offset) {
		View tab = mTabsContainer.getChildAt(position);
		if (tab != null) {
			// Centres the tab: a strip 400 px wide, a tab at left 500 and 100 wide, offset 50
			// gives 500 + 50 - (400 - 100) / 2 = 400.
			int target = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
			// Targets left of the first tab clamp to 0.
			scrollTo(Math.max(0, target), 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mTabsContainer.getChildCount();
		// Without tabs, or in the layout editor, only the superclass draws.
		if (isInEditMode() || count == 0) {
			return;
		}
		int height = getHeight();

		// The indicator under the current tab, slid toward the next one by the scroll offset.
		View current = mTabsContainer.getChildAt(mCurrentPosition);
		// A position with no tab draws no indicator, but the underline and dividers still follow.
		if (current != null) {
			float left = current.getLeft();
			float right = current.getRight();
			View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
			if (mCurrentPositionOffset > 0f && next != null) {
				// Linear blend of the two tabs' edges: offset 0.25 from a tab at 0 to 100 toward
				// one at 100 to 250 gives left 25 and right 137.5.
				left = mCurrentPositionOffset * next.getLeft() + (1f - mCurrentPositionOffset) * left;
				right = mCurrentPositionOffset * next.getRight() + (1f - mCurrentPositionOffset) * right;
			}
			mPaint.setColor(mIndicatorColor);
			canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
		}

		mPaint.setColor(mUnderlineColor);
		// Spans the full tab row, which can be wider than the strip, so it scrolls with the tabs.
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

		mPaint.setColor(mDividerColor);
		// One divider after each tab but the last, 1 pixel wide and inset from top and bottom by
		// the divider padding.
		for (int i = 0; i < count - 1; i++) {
			View tab = mTabsContainer.getChildAt(i);
			canvas.drawRect(tab.getRight(), mDividerPadding, tab.getRight() + 1, height - mDividerPadding, mPaint);
		}
	}

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			View tab = mTabsContainer.getChildAt(position);
			if (tab != null) {
				// The offset is turned into pixels of the current tab's width, so the row scrolls
				// in step with the indicator.
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			}
			invalidate();
			if (mDelegateListener != null) {
				mDelegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mCurrentPosition = position;
			// Zero offset snaps the indicator onto the selected tab even if no later scroll
			// callback comes.
			mCurrentPositionOffset = 0;
			// Reads the pager's current item rather than this position.
			updateSelectedTab();
			invalidate();
			if (mDelegateListener != null) {
				mDelegateListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
				// When a swipe settles, recentres on the current item with no offset.
				scrollToChild(mPager.getCurrentItem(), 0);
			}
			if (mDelegateListener != null) {
				mDelegateListener.onPageScrollStateChanged(state);
			}
		}
	};
}
