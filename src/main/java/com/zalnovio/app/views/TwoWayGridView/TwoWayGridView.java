/*
 * Lays out adapter items as a grid along one scroll axis, picked from the current orientation, and
 * recycles their views. The sizes follow a chain: crossSize gives laneCount, which gives laneSize;
 * cellExtent gives the size along the scroll; contentExtent and maxScroll give the scroll range.
 * layoutChildren turns mScrollOffset into a window of positions, keeps those views in mActiveViews
 * and hands the rest to mScrapViews by view type. Drags and flings move mScrollOffset through
 * scrollContentBy, which lays out again at once. Adapter, data, size and geometry changes set
 * mDataChanged and reset mCellExtent, so the next layout binds every view again.
 */
package com.zalnovio.app.views.TwoWayGridView;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.zalnovio.app.R;
import com.zalnovio.app.views.IQuickReturnView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A grid that scrolls either vertically (rows of numColumns items, laid out row by row) or
 * horizontally (columns of numRows items, laid out column by column). The direction is set apart
 * for portrait and landscape. Items all take the size of one cell: across the scroll the free
 * space is shared between the columns (or rows); along the scroll a cell is rowHeight (columnWidth)
 * when set, else the size the first item asks for. Only the items on screen are views; views that
 * leave the screen are given back to the adapter for the items that come in. A tap on an item is
 * reported to the item click listener, and a vertical grid reports its scrolls to a quick return
 * listener.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> implements IQuickReturnView {

	public static final int SCROLL_VERTICAL = 0;
	public static final int SCROLL_HORIZONTAL = 1;
	/**
	 * Lane count meaning "compute it": laneCount then fits lanes of columnWidth (rowHeight), or
	 * uses one lane.
	 */
	public static final int AUTO_FIT = -1;

	private ListAdapter mAdapter;
	/**
	 * Registered only on the current adapter by setAdapter; a change and an invalidation are
	 * handled the same way.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	/**
	 * Read only while scrolling vertically; mNumRows only while scrolling horizontally. Any value
	 * of 0 or less means auto fit.
	 */
	private int mNumColumns = AUTO_FIT;
	private int mNumRows = AUTO_FIT;
	/**
	 * Vertical grid: wanted lane width for auto fit. Horizontal grid: fixed cell width along the
	 * scroll when above 0.
	 */
	private int mColumnWidth;
	private int mRowHeight;
	private int mHorizontalSpacing;
	private int mVerticalSpacing;
	private int mScrollDirectionPortrait = SCROLL_VERTICAL;
	private int mScrollDirectionLandscape = SCROLL_VERTICAL;

	/** Scroll along the scroll direction, in pixels from the start of the content. */
	private int mScrollOffset;
	/**
	 * Position whose line layoutChildren scrolls to the top, then clears.
	 */
	private int mPendingSelection = INVALID_POSITION;
	/**
	 * While true, the next layoutChildren scraps every active view and removes all children.
	 */
	private boolean mDataChanged = true;
	/** Size of a cell along the scroll direction; -1 until measured. */
	private int mCellExtent = -1;

	/** The item views on screen, by position. */
	private final TreeMap<Integer, View> mActiveViews = new TreeMap<Integer, View>();
	/** Views off screen, kept by view type for the adapter to fill again. */
	private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private float mLastMotion;
	private boolean mIsBeingDragged;
	/**
	 * Item under the finger at ACTION_DOWN; a tap only counts if it ends on this same item.
	 */
	private int mMotionPosition = INVALID_POSITION;

	private QuickReturnListener mQuickReturnListener;
	/**
	 * True when the last reported scroll made mScrollOffset grow.
	 */
	private boolean mQuickReturnGoesUp;
	/** Distance scrolled since the direction last changed; 0 until the first scroll. */
	private int mQuickReturnDistance;

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Draws the grid even though it is a ViewGroup, which by default skips drawing.
		setWillNotDraw(false);
		setClipToPadding(true);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// Without attributes the defaults stay: auto fit, no fixed sizes, no spacing, vertical
		// scroll in both orientations.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayGridView);
			try {
				mNumColumns = a.getInt(R.styleable.TwoWayGridView_numColumns, AUTO_FIT);
				mNumRows = a.getInt(R.styleable.TwoWayGridView_numRows, AUTO_FIT);
				mColumnWidth = a.getDimensionPixelSize(R.styleable.TwoWayGridView_columnWidth, 0);
				mRowHeight = a.getDimensionPixelSize(R.styleable.TwoWayGridView_rowHeight, 0);
				mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_horizontalSpacing, 0);
				mVerticalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_verticalSpacing, 0);
				mScrollDirectionPortrait = a.getInt(R.styleable.TwoWayGridView_scrollDirectionPortrait, SCROLL_VERTICAL);
				mScrollDirectionLandscape = a.getInt(R.styleable.TwoWayGridView_scrollDirectionLandscape, SCROLL_VERTICAL);
			} finally {
				a.recycle();
			}
		}
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The old adapter must stop triggering layouts of this view.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// The old views may not suit the new adapter's view types.
		removeAllViewsInLayout();
		// Cached views and the cached cell size may not suit the new adapter, and the scroll
		// starts again at the top.
		mActiveViews.clear();
		mScrapViews.clear();
		mScrollOffset = 0;
		mDataChanged = true;
		mCellExtent = -1;
		updateEmptyStatus();
		requestLayout();
		invalidate();
	}

	/**
	 * Keeps mScrollOffset; layoutChildren clamps it if the content got shorter.
	 */
	private void onDataChanged() {
		mDataChanged = true;
		mCellExtent = -1;
		updateEmptyStatus();
		requestLayout();
		invalidate();
	}

	public void setNumColumns(int numColumns) {
		// Only a real change costs a relayout.
		if (mNumColumns != numColumns) {
			mNumColumns = numColumns;
			onGeometryChanged();
		}
	}

	public void setNumRows(int numRows) {
		if (mNumRows != numRows) {
			mNumRows = numRows;
			onGeometryChanged();
		}
	}

	/**
	 * @param direction {@link #SCROLL_VERTICAL} or {@link #SCROLL_HORIZONTAL}, used in portrait
	 */
	public void setScrollDirectionPortrait(int direction) {
		if (mScrollDirectionPortrait != direction) {
			mScrollDirectionPortrait = direction;
			onGeometryChanged();
		}
	}

	/**
	 * @param direction {@link #SCROLL_VERTICAL} or {@link #SCROLL_HORIZONTAL}, used in landscape
	 */
	public void setScrollDirectionLandscape(int direction) {
		if (mScrollDirectionLandscape != direction) {
			mScrollDirectionLandscape = direction;
			onGeometryChanged();
		}
	}

	/**
	 * Called on any change of lane count or direction; the first item on screen is kept in view
	 * unless a selection is already pending.
	 */
	private void onGeometryChanged() {
		// Keep the first item on screen through the change.
		if (mPendingSelection == INVALID_POSITION && !mActiveViews.isEmpty()) {
			mPendingSelection = mActiveViews.firstKey();
		}
		mDataChanged = true;
		mCellExtent = -1;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation may switch the scroll direction, so the whole geometry is redone.
		onGeometryChanged();
	}

	private boolean isVerticalScroll() {
		// Read again at every call, so after a rotation every helper below switches axis together.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return (landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait) == SCROLL_VERTICAL;
	}

	// "Lanes" lie across the scroll (columns of a vertical grid), "lines" along it.

	private int crossSize() {
		// Inner size across the scroll; zero or negative before the first layout.
		return isVerticalScroll() ? getWidth() - getPaddingLeft() - getPaddingRight()
				: getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private int mainSize() {
		return isVerticalScroll() ? getHeight() - getPaddingTop() - getPaddingBottom()
				: getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int crossSpacing() {
		return isVerticalScroll() ? mHorizontalSpacing : mVerticalSpacing;
	}

	private int mainSpacing() {
		return isVerticalScroll() ? mVerticalSpacing : mHorizontalSpacing;
	}

	/**
	 * Example: crossSize 1000, columnWidth 300, spacing 20 gives (1000 + 20) / (300 + 20) = 3
	 * lanes. The result is always at least 1.
	 */
	private int laneCount(int crossSize) {
		boolean vertical = isVerticalScroll();
		int lanes = vertical ? mNumColumns : mNumRows;
		if (lanes > 0) {
			return lanes;
		}
		// Auto fit: as many cells of the requested size as fit, at least one.
		int requested = vertical ? mColumnWidth : mRowHeight;
		if (requested > 0) {
			return Math.max(1, (crossSize + crossSpacing()) / (requested + crossSpacing()));
		}
		return 1;
	}

	private int laneSize(int crossSize, int lanes) {
		// Example: 1000 across, 3 lanes, spacing 20 gives (1000 - 40) / 3 = 320. It is clamped to
		// 0 when the spacing takes all the space.
		return Math.max(0, (crossSize - crossSpacing() * (lanes - 1)) / lanes);
	}

	private int lineCount(int lanes) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Ceiling division: 10 items in 3 lanes make 4 lines. An empty or missing adapter gives 0.
		return (count + lanes - 1) / lanes;
	}

	/**
	 * The size of a cell along the scroll: the given row height (column width), else what the
	 * first item asks for at the lane size.
	 */
	private int cellExtent(int laneSize) {
		int fixed = isVerticalScroll() ? mRowHeight : mColumnWidth;
		if (fixed > 0) {
			return fixed;
		}
		// The measured size is cached until mCellExtent is reset to -1. The first item is measured
		// at the exact lane size and free size along the scroll, then scrapped at position 0 for
		// layout to reuse. An empty adapter caches 0.
		if (mCellExtent < 0) {
			mCellExtent = 0;
			if (mAdapter != null && mAdapter.getCount() > 0) {
				View first = obtainView(0);
				measureCell(first, laneSize, -1);
				mCellExtent = isVerticalScroll() ? first.getMeasuredHeight() : first.getMeasuredWidth();
				addScrapView(first, 0);
			}
		}
		return mCellExtent;
	}

	/**
	 * A negative extent leaves the size along the scroll free; otherwise both sizes are exact.
	 */
	private void measureCell(View child, int laneSize, int extent) {
		int lane = MeasureSpec.makeMeasureSpec(laneSize, MeasureSpec.EXACTLY);
		int line = extent < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(extent, MeasureSpec.EXACTLY);
		if (isVerticalScroll()) {
			child.measure(lane, line);
		} else {
			child.measure(line, lane);
		}
	}

	private int contentExtent(int lanes, int extent) {
		int lines = lineCount(lanes);
		// Example: 4 lines of 200 with spacing 10 give 4 * 200 + 3 * 10 = 830.
		return lines == 0 ? 0 : lines * extent + (lines - 1) * mainSpacing();
	}

	private int maxScroll() {
		int crossSize = crossSize();
		// No scroll range before the view has a size.
		if (crossSize <= 0) {
			return 0;
		}
		int lanes = laneCount(crossSize);
		int extent = cellExtent(laneSize(crossSize, lanes));
		// Example: content 830 in a visible 500 allows 330 of scroll.
		return Math.max(0, contentExtent(lanes, extent) - mainSize());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		boolean vertical = isVerticalScroll();
		int crossMode = vertical ? widthMode : heightMode;
		int mainMode = vertical ? heightMode : widthMode;
		int cross = vertical ? width - getPaddingLeft() - getPaddingRight() : height - getPaddingTop() - getPaddingBottom();

		// A size that is not given is the grid's content: a cell per lane across, and all the
		// lines along the scroll, within the most it may take.
		if (crossMode != MeasureSpec.EXACTLY || mainMode != MeasureSpec.EXACTLY) {
			int lanes = laneCount(Math.max(cross, 0));
			int laneSize = laneSize(Math.max(cross, 0), lanes);
			// An open size across takes the first item's natural size as the lane size. AT_MOST
			// caps the total at the given size; UNSPECIFIED takes it whole. The lane count was
			// chosen from the spec size and is not computed again.
			if (crossMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
				View first = obtainView(0);
				if (vertical) {
					first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					laneSize = first.getMeasuredWidth();
				} else {
					first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					laneSize = first.getMeasuredHeight();
				}
				addScrapView(first, 0);
				int wanted = lanes * laneSize + (lanes - 1) * crossSpacing();
				cross = crossMode == MeasureSpec.AT_MOST ? Math.min(wanted, Math.max(cross, 0)) : wanted;
				laneSize = laneSize(cross, lanes);
				// Drops any extent measured at the old lane size, so cellExtent measures again at
				// the new one.
				mCellExtent = -1;
			}
			int extent = cellExtent(laneSize);
			int main = contentExtent(lanes, extent);
			if (vertical) {
				if (widthMode != MeasureSpec.EXACTLY) {
					width = cross + getPaddingLeft() + getPaddingRight();
				}
				if (heightMode != MeasureSpec.EXACTLY) {
					int wanted = main + getPaddingTop() + getPaddingBottom();
					// The content length, capped by an AT_MOST limit.
					height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
				}
			} else {
				if (heightMode != MeasureSpec.EXACTLY) {
					height = cross + getPaddingTop() + getPaddingBottom();
				}
				if (widthMode != MeasureSpec.EXACTLY) {
					int wanted = main + getPaddingLeft() + getPaddingRight();
					width = widthMode == MeasureSpec.AT_MOST ? Math.min(wanted, width) : wanted;
				}
			}
			// Layout may see a different cross size than this pass did, so it measures the cell
			// again itself.
			mCellExtent = -1;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mDataChanged = true;
		mCellExtent = -1;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Also called directly by scrollContentBy, outside a layout pass.
		layoutChildren();
	}

	/**
	 * Puts on screen the views of the items that the scroll shows, and only those.
	 */
	private void layoutChildren() {
		int crossSize = crossSize();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (mDataChanged) {
			// Every view is bound again: hand them all back first.
			for (Map.Entry<Integer, View> entry : mActiveViews.entrySet()) {
				// Scrapped by its old position's view type as the adapter now reports it;
				// positions past the new count are dropped.
				addScrapView(entry.getValue(), entry.getKey());
			}
			mActiveViews.clear();
			removeAllViewsInLayout();
			mDataChanged = false;
		}
		// With no size or no items the grid stays empty after the clearing above.
		if (crossSize <= 0 || count == 0) {
			return;
		}
		boolean vertical = isVerticalScroll();
		int lanes = laneCount(crossSize);
		int laneSize = laneSize(crossSize, lanes);
		int extent = cellExtent(laneSize);
		int step = extent + mainSpacing();
		if (mPendingSelection != INVALID_POSITION) {
			mScrollOffset = (Math.min(mPendingSelection, count - 1) / lanes) * step;
			mPendingSelection = INVALID_POSITION;
		}
		// Keeps the offset within [0, content - visible], so shrunk content shows no blank space.
		mScrollOffset = Math.max(0, Math.min(mScrollOffset, Math.max(0, contentExtent(lanes, extent) - mainSize())));

		int firstLine = step > 0 ? mScrollOffset / step : 0;
		int lastLine = step > 0 ? (mScrollOffset + mainSize()) / step : lineCount(lanes) - 1;
		int first = firstLine * lanes;
		int last = Math.min(count - 1, (lastLine + 1) * lanes - 1);

		// Views leaving the window are scrapped before new ones are obtained, so this pass can
		// already reuse them.
		Iterator<Map.Entry<Integer, View>> it = mActiveViews.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, View> entry = it.next();
			if (entry.getKey() < first || entry.getKey() > last) {
				removeViewInLayout(entry.getValue());
				addScrapView(entry.getValue(), entry.getKey());
				it.remove();
			}
		}

		for (int position = first; position <= last; position++) {
			View child = mActiveViews.get(position);
			if (child == null) {
				child = obtainView(position);
				// Added without requesting another layout, since a layout is in progress; kept
				// views are measured again only when they asked for it.
				addViewInLayout(child, -1, child.getLayoutParams(), true);
				mActiveViews.put(position, child);
				measureCell(child, laneSize, extent);
			} else if (child.isLayoutRequested()) {
				measureCell(child, laneSize, extent);
			}
			int line = position / lanes;
			int lane = position % lanes;
			int main = line * step - mScrollOffset;
			int cross = lane * (laneSize + crossSpacing());
			if (vertical) {
				int left = getPaddingLeft() + cross;
				int top = getPaddingTop() + main;
				child.layout(left, top, left + laneSize, top + extent);
			} else {
				int left = getPaddingLeft() + main;
				int top = getPaddingTop() + cross;
				child.layout(left, top, left + extent, top + laneSize);
			}
		}
	}

	private View obtainView(int position) {
		// The caller must have an adapter. A negative view type never takes a scrap view.
		int type = mAdapter.getItemViewType(position);
		View scrap = null;
		ArrayList<View> scraps = type >= 0 ? mScrapViews.get(type) : null;
		if (scraps != null && !scraps.isEmpty()) {
			scrap = scraps.remove(scraps.size() - 1);
		}
		// The adapter may fill the scrap view or return another one.
		View view = mAdapter.getView(position, scrap, this);
		if (view.getLayoutParams() == null) {
			// Gives addViewInLayout a layout params object when the adapter set none.
			view.setLayoutParams(generateDefaultLayoutParams());
		}
		return view;
	}

	private void addScrapView(View view, int position) {
		// A position the adapter no longer has, or a negative view type, drops the view.
		if (mAdapter == null || position >= mAdapter.getCount()) {
			return;
		}
		int type = mAdapter.getItemViewType(position);
		if (type < 0) {
			return;
		}
		ArrayList<View> scraps = mScrapViews.get(type);
		if (scraps == null) {
			scraps = new ArrayList<View>();
			mScrapViews.put(type, scraps);
		}
		scraps.add(view);
	}

	@Override
	public int getFirstVisiblePosition() {
		// 0 when nothing is on screen.
		return mActiveViews.isEmpty() ? 0 : mActiveViews.firstKey();
	}

	@Override
	public void setSelection(int position) {
		// Negative positions are ignored; the scroll happens at the next layout.
		if (position >= 0) {
			mPendingSelection = position;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * @return the position of the item under the point (in this view's coordinates), or
	 *         {@link #INVALID_POSITION}
	 */
	private int pointToPosition(int x, int y) {
		// Hidden children are skipped; right and bottom edges are exclusive.
		for (Map.Entry<Integer, View> entry : mActiveViews.entrySet()) {
			View child = entry.getValue();
			if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				return entry.getKey();
			}
		}
		return INVALID_POSITION;
	}

	/**
	 * Moves the content by the delta along the scroll, within its ends.
	 *
	 * @return true when it moved
	 */
	private boolean scrollContentBy(int delta) {
		// Example: offset 300, delta 50, max 330 gives target 330, so the content moves and is
		// reported by 30.
		int target = Math.max(0, Math.min(mScrollOffset + delta, maxScroll()));
		if (target == mScrollOffset) {
			return false;
		}
		// Reported before the offset changes, with the clamped delta.
		reportScroll(target - mScrollOffset);
		mScrollOffset = target;
		// Lays out at once, so views are recycled during the drag.
		layoutChildren();
		awakenScrollBars();
		invalidate();
		return true;
	}

	@Override
	public void setQuickReturnListener(QuickReturnListener listener) {
		mQuickReturnListener = listener;
		// The next scroll starts a new run.
		mQuickReturnDistance = 0;
	}

	/**
	 * Tells the quick return listener how far the content went since it last changed direction;
	 * a change of direction is told first.
	 */
	private void reportScroll(int delta) {
		// Only a vertical grid reports.
		if (mQuickReturnListener == null || !isVerticalScroll()) {
			return;
		}
		boolean goesUp = delta > 0;
		// Example: deltas +10, +15, -5 give onScrollDown, onScroll(10, true), onScroll(25, true),
		// onScrollDown, onScroll(5, false).
		if (mQuickReturnDistance == 0 || goesUp != mQuickReturnGoesUp) {
			mQuickReturnGoesUp = goesUp;
			mQuickReturnDistance = 0;
			mQuickReturnListener.onScrollDown();
		}
		mQuickReturnDistance += Math.abs(delta);
		mQuickReturnListener.onScroll(mQuickReturnDistance, goesUp);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// The scroller holds an absolute offset; only the difference is applied.
			int position = isVerticalScroll() ? mScroller.getCurrY() : mScroller.getCurrX();
			if (!scrollContentBy(position - mScrollOffset)) {
				// Ends the fling once the offset cannot move, e.g. at an end.
				mScroller.abortAnimation();
			}
			postInvalidateOnAnimation();
		}
	}

	private float axis(MotionEvent ev) {
		return isVerticalScroll() ? ev.getY() : ev.getX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during a fling stops it and starts a drag at once.
			mLastMotion = axis(ev);
			// A touch during a fling stops it and drags on.
			mIsBeingDragged = !mScroller.isFinished();
			mScroller.abortAnimation();
			mMotionPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// A move beyond the touch slop along the scroll takes the gesture from the children.
			if (!mIsBeingDragged && Math.abs(axis(ev) - mLastMotion) > mTouchSlop) {
				startDrag(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Once true, the events go to onTouchEvent of this view.
		return mIsBeingDragged;
	}

	private void startDrag(MotionEvent ev) {
		mIsBeingDragged = true;
		mLastMotion = axis(ev);
		// The touched item no longer looks pressed once the grid scrolls.
		setPressedItem(false);
		if (getParent() != null) {
			// Keeps a parent, such as a pager, from taking the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void setPressedItem(boolean pressed) {
		// Does nothing when no view is at mMotionPosition, e.g. INVALID_POSITION.
		View child = mActiveViews.get(mMotionPosition);
		if (child != null) {
			child.setPressed(pressed);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			// Disabled: no scroll or tap, but still consumes the touch when clickable.
			return isClickable() || isLongClickable();
		}
		if (mVelocityTracker == null) {
			// Obtained per gesture and recycled in endTouch.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotion = axis(ev);
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				mIsBeingDragged = true;
			}
			mMotionPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (!mIsBeingDragged) {
				setPressedItem(true);
			}
			// Consuming the down brings the rest of the gesture here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(axis(ev) - mLastMotion) > mTouchSlop) {
				startDrag(ev);
			}
			if (mIsBeingDragged) {
				float now = axis(ev);
				// A finger moving up gives a positive delta, so the offset grows.
				scrollContentBy((int) (mLastMotion - now));
				mLastMotion = now;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Pixels per second, capped at the system maximum.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				float velocity = isVerticalScroll() ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinimumVelocity) {
					// Negated: moving the finger up gives negative velocity but a growing offset.
					fling((int) -velocity);
				}
			} else {
				setPressedItem(false);
				// A tap reports the item it started on, if it ended on the same item.
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				// Also needs an enabled item and the same item as at ACTION_DOWN.
				if (position != INVALID_POSITION && position == mMotionPosition && mAdapter != null
						&& mAdapter.isEnabled(position)) {
					performItemClick(mActiveViews.get(position), position, mAdapter.getItemId(position));
				}
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			setPressedItem(false);
			endTouch();
			return true;
		}
		return true;
	}

	private void endTouch() {
		mIsBeingDragged = false;
		// Resets the gesture state so the next ACTION_DOWN starts clean.
		mMotionPosition = INVALID_POSITION;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void fling(int velocity) {
		int max = maxScroll();
		if (isVerticalScroll()) {
			// Flings only along the scroll, between 0 and max; computeScroll applies each frame.
			mScroller.fling(0, mScrollOffset, 0, velocity, 0, 0, 0, max);
		} else {
			mScroller.fling(mScrollOffset, 0, velocity, 0, 0, max, 0, 0);
		}
		postInvalidateOnAnimation();
	}

	@Override
	protected int computeVerticalScrollRange() {
		// The content length; when the content is shorter than the view, it is the visible size.
		return isVerticalScroll() ? maxScroll() + mainSize() : super.computeVerticalScrollRange();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		// Scroll bar values come from mScrollOffset only on the scroll axis; the other axis uses
		// the defaults.
		return isVerticalScroll() ? mScrollOffset : super.computeVerticalScrollOffset();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return isVerticalScroll() ? mainSize() : super.computeVerticalScrollExtent();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return !isVerticalScroll() ? maxScroll() + mainSize() : super.computeHorizontalScrollRange();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return !isVerticalScroll() ? mScrollOffset : super.computeHorizontalScrollOffset();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return !isVerticalScroll() ? mainSize() : super.computeHorizontalScrollExtent();
	}

	@Override
	public boolean canScrollVertically(int direction) {
		if (!isVerticalScroll()) {
			return false;
		}
		// A negative direction asks about scrolling back toward the start.
		return direction < 0 ? mScrollOffset > 0 : mScrollOffset < maxScroll();
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (isVerticalScroll()) {
			return false;
		}
		// Never true for a vertical grid.
		return direction < 0 ? mScrollOffset > 0 : mScrollOffset < maxScroll();
	}

	/**
	 * Public, so a pager can keep the state of its pages: the first item on screen.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		// A selection not applied yet is kept in place of the first item on screen.
		state.mFirstPosition = mPendingSelection != INVALID_POSITION ? mPendingSelection : getFirstVisiblePosition();
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		// Applied at the next layout, where it is clamped to the item count.
		setSelection(saved.mFirstPosition);
	}

	/**
	 * Carries the first position after the view's own saved state.
	 */
	static class SavedState extends BaseSavedState {
		int mFirstPosition;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Read in the same order writeToParcel writes.
			mFirstPosition = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(mFirstPosition);
		}

		/**
		 * Needed by Parcel to build a SavedState again.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
