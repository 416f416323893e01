/*
 * List fragment that, on multi-pane screens, lays out a list beside a details pane, picks an RTL
 * or LTR pane layout, turns on single choice and rebalances the pane widths per orientation. Taps
 * are forwarded to the controller, and the selected position is remembered per feed so that
 * tapping again on the item already shown in the details pane does nothing.
 */
package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

public abstract class BaseListFragment<T> extends BaseAdapterFragment<T> {

	/**
	 * Landscape ratio is list 1 to details 2, so the list gets one third of the width; portrait
	 * uses 0.45 to 0.55, which sums to 1.0.
	 */
	private static final int DETAILS_LAND_WEIGHT = 2;
	private static final float DETAILS_PORT_WEIGHT = 0.55f;
	protected static final int LAYOUT_BUBBLE = 0;
	protected static final int LAYOUT_CLASSIC = 1;
	private static final int LIST_LAND_WEIGHT = 1;
	private static final float LIST_PORT_WEIGHT = 0.45f;

	public BaseListFragment(IFragmentListController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutRes() {
		int layout = R.layout.page_list_view;

		if (mIsMultiPane) {
			if (mIsRTL) {
				layout = R.layout.page_list_pane_view_rtl;
			} else {
				layout = R.layout.page_list_pane_view_ltr;
			}
		}

		return layout;
	}

	@Override
	protected int getStubId() {
		return R.layout.feed_display_list;
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id) {
		// Forwards when single-pane, when no positions are tracked, when the tap is on a different
		// item than the one stored for this feed, or when there is no view. Example: multi-pane
		// with stored position 3, a tap on 3 with a view is ignored, while a tap on 5 stores 5 and
		// forwards.
		if (!mIsMultiPane || mSelectedItemPosition == null || position != mSelectedItemPosition[feedIndex]
				|| view == null) {
			// Negative positions become the first item before being stored and forwarded.
			if (position < 0) {
				position = 0;
			}

			if (mSelectedItemPosition != null) {
				mSelectedItemPosition[feedIndex] = position;
			}

			mController.onItemClicked(getActivity(), position, true);
		}
	}

	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> parent, View view, int position, long id) {
		// do nothing - not relevant for two way adapter view
	}

	@Override
	protected void configureAdapterView(final ViewGroup adapterView, final Configuration configuration) {
		super.configureAdapterView(adapterView, configuration);
		if (adapterView != null && mIsMultiPane && adapterView instanceof AbsListView) {
			((AbsListView) adapterView).setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		}
	}

	@Override
	public void setConfiguration(final Configuration configuration) {
		final View root = getView();

		if (mIsMultiPane && configuration != null && root != null) {
			final View list = root.findViewById(R.id.page_list_container);
			final View details = root.findViewById(R.id.page_detail_container);

			float listWeight;
			float detailsWeight;
			switch (configuration.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				listWeight = LIST_LAND_WEIGHT;
				detailsWeight = DETAILS_LAND_WEIGHT;
				break;

			default:
			case Configuration.ORIENTATION_PORTRAIT:
				listWeight = LIST_PORT_WEIGHT;
				detailsWeight = DETAILS_PORT_WEIGHT;
				break;
			}

			// Weights are only changed when both containers share the same LinearLayout parent;
			// otherwise the layout stays as inflated.
			if (list != null && details != null && list.getParent() != null
					&& list.getParent() instanceof LinearLayout) {
				final LinearLayout root2 = (LinearLayout) list.getParent();

				if (root2 == details.getParent()) {
					try {
						root2.setWeightSum(listWeight + detailsWeight);

						final LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) list.getLayoutParams();
						p1.weight = listWeight;

						final LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) details.getLayoutParams();
						p2.weight = detailsWeight;

					} catch (ClassCastException e) {
						Utils.Log.w(getClass().getSimpleName(), "Unable to change fragments ratio", e);
					}
				}
			}
		}
	}
}
