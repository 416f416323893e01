package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

/**
 * Drop-down menus of the header: a popup list of items (each shown by its toString), opened and
 * closed by a header button.
 */
public class PopupUtils {

	/**
	 * Builds the popup; a click on an item closes it, then is handed to the given listener.
	 */
	public static <T> PopupWindow getPopupWindow(Context context, List<T> items, boolean isRtl,
			final AdapterView.OnItemClickListener clickListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		ListView list = (ListView) inflater.inflate(R.layout.action_bar_drop_down_list, null);
		int itemLayout = isRtl ? R.layout.action_bar_drop_down_item_rtl : R.layout.action_bar_drop_down_item_ltr;
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, itemLayout, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Only a newly inflated row is coloured. A reused row already has its colours.
				if (convertView == null) {
					LayoutApplier.getInstance().applyColors(view);
				}
				return view;
			}
		};
		list.setAdapter(adapter);

		// The popup is as wide as its widest item.
		int width = 0;
		View measured = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// One view is reused for every row. MeasureSpec.UNSPECIFIED is 0, which is an
			// unspecified spec of size 0. With no items, the width is the list padding alone.
			measured = adapter.getView(i, measured, list);
			measured.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			width = Math.max(width, measured.getMeasuredWidth());
		}
		width += list.getPaddingLeft() + list.getPaddingRight();

		// The popup is focusable, so it takes touches and the back key while it is open.
		final PopupWindow popup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		Drawable background = context.getResources().getDrawable(R.drawable.popup_shadow);
		// A background is set so that touches outside can close the popup.
		popup.setBackgroundDrawable(background);
		popup.setOutsideTouchable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is closed before the listener runs, so the listener finds it closed.
				popup.dismiss();
				if (clickListener != null) {
					clickListener.onItemClick(parent, view, position, id);
				}
			}
		});
		LayoutApplier.getInstance().applyColors(list);
		return popup;
	}

	/**
	 * Opens the popup under the bar that holds the button, or closes it when it is open.
	 *
	 * @param anchor the button that opens the popup
	 * @param parent the bar the button sits in
	 */
	public static void handlePopupWindowDisplaying(PopupWindow popup, View anchor, View parent) {
		if (popup == null) {
			return;
		}
		if (popup.isShowing()) {
			popup.dismiss();
		} else {
			int yOffset = 0;
			if (parent != null) {
				int[] anchorLocation = new int[2];
				int[] parentLocation = new int[2];
				anchor.getLocationInWindow(anchorLocation);
				parent.getLocationInWindow(parentLocation);
				// Example: anchor bottom at 120 and bar bottom at 140 give an offset of 20, so the
				// popup drops from the bar's bottom edge. With no bar, it drops from the anchor.
				yOffset = (parentLocation[1] + parent.getHeight()) - (anchorLocation[1] + anchor.getHeight());
			}
			popup.showAsDropDown(anchor, 0, yOffset);
		}
	}
}
