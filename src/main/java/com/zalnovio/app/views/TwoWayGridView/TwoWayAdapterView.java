package com.zalnovio.app.views.TwoWayGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children come from an {@link Adapter}, for views that scroll either way (see
 * {@link TwoWayGridView}). It reports item clicks and shows an empty view in its place while the
 * adapter has no items.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Stands for no item, e.g. where no item lies under a point.
	 */
	public static final int INVALID_POSITION = -1;

	private OnItemClickListener mOnItemClickListener;
	private View mEmptyView;

	/**
	 * Told when an item of the view is clicked.
	 */
	public interface OnItemClickListener {
		/**
		 * @param parent the view where the click happened
		 * @param view the item view that was clicked
		 * @param position the item's position in the adapter
		 * @param id the item's row id
		 */
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	public TwoWayAdapterView(Context context) {
		super(context);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	/**
	 * @return the position of the first item on the screen
	 */
	public abstract int getFirstVisiblePosition();

	/**
	 * Scrolls so the item at the position is shown.
	 */
	public abstract void setSelection(int position);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Calls the click listener, if there is one.
	 *
	 * @return true when a listener was called
	 */
	public boolean performItemClick(View view, int position, long id) {
		// The click sound plays only when there is a listener to tell.
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(this, view, position, id);
			return true;
		}
		return false;
	}

	/**
	 * The view shown instead of this one while the adapter is missing or empty.
	 */
	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;
		updateEmptyStatus();
	}

	protected void updateEmptyStatus() {
		T adapter = getAdapter();
		// A missing adapter counts as empty.
		boolean empty = adapter == null || adapter.isEmpty();
		// Without an empty view this view's own visibility is left alone; with one, exactly one of
		// the two is shown.
		if (mEmptyView != null) {
			mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
			setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}
}
