package com.zalnovio.app.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A grid view that can show header views above its items, each as wide as the grid. A header
 * takes a whole row: the adapter is wrapped in one that puts the header in the row's first cell
 * (drawn across the row) and empty cells of the same height in the others, so a click position
 * minus the header cells (the count of the wrapper less the count of the wrapped adapter) is the
 * item's position.
 */
public class HeaderGridView extends GridView {

	/**
	 * A header's view, the container the grid shows, what getItem gives for it, and whether it can
	 * be clicked.
	 */
	private static class FixedViewInfo {
		View view;
		ViewGroup container;
		Object data;
		boolean isSelectable;
	}

	private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
	private HeaderViewGridAdapter mWrapper;
	private int mLastNumColumns;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds a header row above the items; headers are shown in the order they were added.
	 *
	 * @param data the item the adapter gives for the header's position
	 * @param isSelectable whether the header can be clicked
	 */
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		FixedViewInfo info = new FixedViewInfo();
		FrameLayout container = new FullWidthFixedViewLayout(getContext());
		container.addView(v);
		info.view = v;
		info.container = container;
		info.data = data;
		info.isSelectable = isSelectable;
		mHeaderViewInfos.add(info);
		// Only a wrapped adapter is told of the new header. With no wrapper, the header shows only
		// after setAdapter is called again.
		if (mWrapper != null) {
			mWrapper.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The adapter is wrapped only when headers exist at this time. A null adapter, or no
		// headers, is set as it is.
		if (mHeaderViewInfos.size() > 0 && adapter != null) {
			mWrapper = new HeaderViewGridAdapter(adapter);
			super.setAdapter(mWrapper);
		} else {
			mWrapper = null;
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// Each header row takes as many cells as there are columns, so item positions shift with
		// the column count.
		if (mWrapper != null) {
			mWrapper.notifyDataSetChanged();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With auto fit the number of columns is known only now; the header rows follow it.
		int numColumns = getNumColumns();
		if (mWrapper != null && numColumns > 0 && numColumns != mLastNumColumns) {
			mLastNumColumns = numColumns;
			mWrapper.notifyDataSetChanged();
		}
	}

	/**
	 * Before an auto fit grid is measured the count is not positive. Assuming one column keeps
	 * header positions defined.
	 */
	private int columns() {
		int numColumns = getNumColumns();
		return numColumns > 0 ? numColumns : 1;
	}

	/**
	 * Holds a header: measured as wide as the grid's content, and moved to its left edge, whatever
	 * cell the grid gives it.
	 */
	private class FullWidthFixedViewLayout extends FrameLayout {
		public FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The header is measured to the grid's content width, so it spans all columns.
			int targetWidth = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int realLeft = HeaderGridView.this.getPaddingLeft();
			// The cell can sit in any column. The container is moved to the grid's left padding
			// and keeps the cell's width.
			if (realLeft != left) {
				offsetLeftAndRight(realLeft - left);
			}
			super.onLayout(changed, realLeft, top, realLeft + (right - left), bottom);
		}
	}

	private class HeaderViewGridAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;
		private final DataSetObservable mDataSetObservable = new DataSetObservable();

		HeaderViewGridAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
		}

		private int headerCells() {
			// Example: 2 headers in 3 columns take 6 cells. Position 3 is the second header,
			// positions 4 and 5 are its fillers, and position 7 is item 1 of the wrapped adapter.
			return mHeaderViewInfos.size() * columns();
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			return headerCells() + mAdapter.getCount();
		}

		@Override
		public boolean isEmpty() {
			// The wrapper is never empty while a header exists.
			return mAdapter.isEmpty() && mHeaderViewInfos.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < headerCells()) {
				// Only a header's first cell can be enabled. Its filler cells never are.
				return position % columns() == 0 && mHeaderViewInfos.get(position / columns()).isSelectable;
			}
			return mAdapter.isEnabled(position - headerCells());
		}

		@Override
		public Object getItem(int position) {
			if (position < headerCells()) {
				return position % columns() == 0 ? mHeaderViewInfos.get(position / columns()).data : null;
			}
			return mAdapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			if (position < headerCells()) {
				return -1;
			}
			return mAdapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerCells()) {
				ViewGroup header = mHeaderViewInfos.get(position / columns()).container;
				if (position % columns() == 0) {
					return header;
				}
				// The other cells of a header row keep the row as tall as the header.
				if (convertView == null) {
					convertView = new View(parent.getContext());
				}
				convertView.setVisibility(View.INVISIBLE);
				// The height is read from the header's last layout, so it is 0 until the header
				// has been laid out.
				convertView.setMinimumHeight(header.getHeight());
				return convertView;
			}
			return mAdapter.getView(position - headerCells(), convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headerCells()) {
				// Header cells use the header-or-footer type, so the grid does not recycle them
				// among the wrapped adapter's views.
				return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
			}
			return mAdapter.getItemViewType(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// The observer is registered with both, so header changes and item changes both reach
			// the grid.
			mDataSetObservable.registerObserver(observer);
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
