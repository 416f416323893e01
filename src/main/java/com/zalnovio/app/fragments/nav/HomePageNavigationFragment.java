/*
 * Builds the home page from the pages IAppData.getPages() returns, in the layout chosen by the
 * display type given at construction: the list and grid layouts fill an AbsListView through
 * SlidingMenuAdapter, and the dynamic grid is built tile by tile. Every tap reaches the
 * NavigationListener as onPageClicked with the page's position. The listener also hears
 * onNavigationPageDisplay on each resume. mPagesView exists only between onCreateView and
 * onDestroyView, so animate() does something only while the view is alive.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * The home page of the list, grid and dynamic grid navigations: it shows every app page as a list
 * row, a grid cell or a tile of the dynamic grid, and opens the page that is tapped.
 */
public class HomePageNavigationFragment extends Fragment {

	/**
	 * Any value other than DISPLAY_GRID or DISPLAY_DYNAMIC_GRID reaches the default branch of
	 * onCreateView and shows the list.
	 */
	public static final int DISPLAY_LIST = 0;
	public static final int DISPLAY_GRID = 1;
	public static final int DISPLAY_DYNAMIC_GRID = 2;

	private static final int ANIMATION_DURATION = 400;

	private NavigationListener mNavigationListener;
	private int mDisplayType;
	private ViewGroup mPagesView;

	public HomePageNavigationFragment(NavigationListener navigationListener, int displayType) {
		super();
		mNavigationListener = navigationListener;
		mDisplayType = displayType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home_page, container, false);
		ViewGroup pagesContainer = (ViewGroup) root.findViewById(R.id.home_page_widgets_container);
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		boolean isRtl = appData.isRtl();
		List<IPageData> pages = appData.getPages();

		switch (mDisplayType) {
		case DISPLAY_GRID:
			mPagesView = (ViewGroup) inflater.inflate(R.layout.grid_layout, pagesContainer, false);
			AbsListView grid = (AbsListView) mPagesView.findViewById(R.id.gridview);
			grid.setAdapter(new SlidingMenuAdapter(getActivity(), R.layout.grid_item_view, R.id.list_item_text, pages, Utils.GRID_PLACEMENT));
			grid.setOnItemClickListener(mItemClickListener);
			break;
		case DISPLAY_DYNAMIC_GRID:
			mPagesView = (ViewGroup) inflater.inflate(R.layout.navigation_dynamic_grid, pagesContainer, false);
			buildDynamicGrid(inflater, (LinearLayout) mPagesView.findViewById(R.id.list_linearlayout_container), pages, isRtl);
			break;
		default:
			mPagesView = (ViewGroup) inflater.inflate(R.layout.list_layout, pagesContainer, false);
			AbsListView list = (AbsListView) mPagesView.findViewById(R.id.list_view);
			int itemLayout = isRtl ? R.layout.list_item_view_rtl : R.layout.list_item_view_ltr;
			list.setAdapter(new SlidingMenuAdapter(getActivity(), itemLayout, R.id.list_item_text, pages, Utils.LIST_PLACEMENT));
			list.setOnItemClickListener(mItemClickListener);
			break;
		}
		// The chosen layout was inflated with pagesContainer only for its layout params and not
		// attached, so it is added here.
		pagesContainer.addView(mPagesView);

		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		mNavigationListener.onNavigationPageDisplay();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the reference makes animate() return false once the view is gone.
		mPagesView = null;
	}

	/**
	 * Slides the pages in, one after the other.
	 * 
	 * @return true when there was a view to animate
	 */
	public boolean animate() {
		if (mPagesView == null) {
			return false;
		}
		// In the list and grid layouts, the first child is the animated group when it is a
		// ViewGroup; otherwise the whole inflated layout is animated.
		ViewGroup animated = mPagesView;
		if (mDisplayType == DISPLAY_DYNAMIC_GRID) {
			animated = (ViewGroup) mPagesView.findViewById(R.id.list_linearlayout_container);
		} else if (mPagesView.getChildCount() > 0 && mPagesView.getChildAt(0) instanceof ViewGroup) {
			animated = (ViewGroup) mPagesView.getChildAt(0);
		}
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		// Each child starts one of its own heights below its place and rises into it while fading
		// in.
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
		set.setDuration(ANIMATION_DURATION);
		// A delay of 0.2 starts each child 0.2 × 400 = 80 ms after the one before it, which gives
		// the one-after-the-other effect.
		animated.setLayoutAnimation(new LayoutAnimationController(set, 0.2f));
		animated.startLayoutAnimation();
		return true;
	}

	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is passed on as the page index.
			mNavigationListener.onPageClicked(position);
		}
	};

	/**
	 * The dynamic grid puts the pages in rows that alternate between one wide tile and two half tiles.
	 */
	private void buildDynamicGrid(LayoutInflater inflater, LinearLayout container, List<IPageData> pages, boolean isRtl) {
		AQuery aq = new AQuery(getActivity());
		LinearLayout row = null;
		// rowSize is the tile count that closes the current row. For example, five pages give the
		// rows [0], [1, 2], [3], [4]. The last row stays half full, and its single tile takes the
		// whole width because of its weight.
		int rowSize = 0;
		boolean wideRow = true;
		for (int i = 0; i < pages.size(); i++) {
			if (row == null) {
				row = new LinearLayout(getActivity());
				row.setOrientation(LinearLayout.HORIZONTAL);
				container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				rowSize = wideRow ? 1 : 2;
			}
			IPageData page = pages.get(i);
			View tile = inflater.inflate(R.layout.navigation_dynamic_grid_item, row, false);
			((TextView) tile.findViewById(R.id.list_item_text)).setText(page.getLabel());
			aq.id((ImageView) tile.findViewById(R.id.list_item_img)).image(Utils.UI.getIconUrl(Utils.GRID_PLACEMENT, page.getIcon()));
			// The anonymous listener needs a final copy of the loop index.
			final int pageIndex = i;
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNavigationListener.onPageClicked(pageIndex);
				}
			});
			// A width of 0 with weight 1 splits the row equally among its tiles. Wide rows are 120
			// dp tall and half rows are 100 dp.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Utils.UI.convertDpToPx(wideRow ? 120 : 100), 1);
			if (isRtl) {
				// In right-to-left mode, inserting at index 0 puts the earlier page on the right.
				row.addView(tile, 0, params);
			} else {
				row.addView(tile, params);
			}
			// A full row is closed, so the next page opens a new row of the other kind.
			if (row.getChildCount() == rowSize) {
				row = null;
				wideRow = !wideRow;
			}
		}
	}
}
