package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

/**
 * A scrolling row of text tabs, one per feed; one tab is selected at a time and a tap on another
 * tells the listener its index. Its padding and colour tag come from the TabsView attributes.
 */
public class TabsView extends HorizontalScrollView {

	private static final String DEFAULT_CONTAINER_TAG = "clr_tab3Bar_bg";
	private static final String TAB_TAG = "clr_tab3Bar_item_txt";

	private LinearLayout mTabsContainer;
	private OnTabChangedListener mListener;
	private int mTabPaddingVertical;
	private int mTabPaddingHorizontal;

	public interface OnTabChangedListener {
		void onTabChanged(int tabIndex);
	}

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to the full width when the tabs together are narrower than the
		// view.
		setFillViewport(true);
		setHorizontalFadingEdgeEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		String containerTag;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabsView);
		// Recycled in finally, so the typed array is given back even when a read throws.
		try {
			// Each padding falls back to its dimension resource when the attribute is not set.
			mTabPaddingVertical = a.getDimensionPixelSize(R.styleable.TabsView_padding_vertical,
					getResources().getDimensionPixelSize(R.dimen.tabs_view_padding_vertical));
			mTabPaddingHorizontal = a.getDimensionPixelSize(R.styleable.TabsView_padding_horizontal,
					getResources().getDimensionPixelSize(R.dimen.tabs_view_padding_horizontal));
			containerTag = a.getString(R.styleable.TabsView_container_tag);
		} finally {
			a.recycle();
		}
		// An absent or empty container_tag attribute gives the default tag.
		mTabsContainer.setTag(TextUtils.isEmpty(containerTag) ? DEFAULT_CONTAINER_TAG : containerTag);
		addView(mTabsContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the tabs; in right-to-left mode the first tab is the rightmost. No tab is selected
	 * until {@link #selectTab(int, boolean)}.
	 */
	public void setTabs(List<String> titles, boolean isRtl) {
		mTabsContainer.removeAllViews();
		mTabsContainer.setLayoutDirection(isRtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
		// State lists match in order: a selected tab takes the first colour, and the empty state
		// set matches every other tab.
		ColorStateList colors = new ColorStateList(
				new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { getResources().getColor(R.color.tabs_view_selected_text),
						getResources().getColor(R.color.tabs_view_text) });
		int index = 0;
		for (String title : titles) {
			// Kept per tab, so each click listener selects its own tab.
			final int tabIndex = index++;
			TextView tab = new TextView(getContext());
			tab.setText(title);
			tab.setTag(TAB_TAG);
			tab.setTextColor(colors);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(mTabPaddingHorizontal, mTabPaddingVertical, mTabPaddingHorizontal, mTabPaddingVertical);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(tabIndex, true);
				}
			});
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		LayoutApplier.getInstance().applyColors(this);
	}

	/**
	 * Selects the tab at the index and scrolls it into view. Selecting the selected tab again, or
	 * an index with no tab, changes nothing and tells no one.
	 */
	public void selectTab(int index, boolean notifyListener) {
		View tab = mTabsContainer.getChildAt(index);
		if (tab == null || tab.isSelected()) {
			return;
		}
		// Clears every other tab, so at most one is selected; the selected flag picks the text
		// colour.
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == index);
		}
		// The tab's bounds are relative to the container, which is the child passed; false allows
		// the scroll to be animated.
		requestChildRectangleOnScreen(mTabsContainer,
				new android.graphics.Rect(tab.getLeft(), tab.getTop(), tab.getRight(), tab.getBottom()), false);
		if (notifyListener && mListener != null) {
			mListener.onTabChanged(index);
		}
	}
}
