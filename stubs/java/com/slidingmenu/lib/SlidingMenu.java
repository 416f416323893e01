/*
 * Stands in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: a view that
 * holds the activity's content above a menu view. Showing the menu moves the content aside, leaving
 * the behind offset of it on screen; showing the content moves it back. The menu opens and closes
 * through the calls only (no dragging, no animation, no shadow): the touch mode and shadow width
 * change nothing. Only what the app calls.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_MARGIN = 0;

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private View mMenu;
	private int mMode = LEFT;
	private int mBehindOffset;
	private boolean mMenuShowing = false;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
	}

	public void setMode(int mode) {
		mMode = mode;
		updateBehindLayout();
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowWidth(int width) {
	}

	/**
	 * @param offset the width in pixels of the content that stays on screen while the menu shows
	 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		updateBehindLayout();
		if (mMenuShowing) {
			showMenu(false);
		}
	}

	/**
	 * Puts this view between the activity's content frame and the content itself.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		if (slideStyle == SLIDING_WINDOW) {
			contentParent = (ViewGroup) activity.getWindow().getDecorView();
		}
		// A second attach is not checked here; SlidingMenu throws IllegalStateException when the
		// menu already has a parent.
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			mAbove.addView(child);
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mMenu = menu;
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return mMenu;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu(boolean animate) {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int shift = Math.max(0, width - mBehindOffset);
		mAbove.setTranslationX(mMode == RIGHT ? -shift : shift);
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		mAbove.setTranslationX(0);
		mBehind.setVisibility(View.INVISIBLE);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	private void updateBehindLayout() {
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.gravity = mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		int width = getResources().getDisplayMetrics().widthPixels - mBehindOffset;
		lp.width = width > 0 ? width : LayoutParams.MATCH_PARENT;
		mBehind.setLayoutParams(lp);
	}
}
