package com.zalnovio.app.fragments.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * Lists the app pages, each as its label and icon, in a navigation list (the sliding menu and the
 * list navigation).
 */
public class SlidingMenuAdapter extends ArrayAdapter<IPageData> {

	private final int mItemLayout;
	private final int mTextViewId;
	private final int mIconPlacement;

	/**
	 * @param itemLayout the layout of one item
	 * @param textViewId the id of the item's label view
	 * @param pages the pages to list
	 * @param iconPlacement the Utils placement that sizes the icon
	 */
	public SlidingMenuAdapter(Context context, int itemLayout, int textViewId, List<IPageData> pages, int iconPlacement) {
		// ArrayAdapter also gets the layout and the label id, but getView below inflates and fills
		// each item itself.
		super(context, itemLayout, textViewId, pages);
		mItemLayout = itemLayout;
		mTextViewId = textViewId;
		mIconPlacement = iconPlacement;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		// Colours are applied only to a newly inflated item; a recycled item keeps the colours it
		// already has.
		if (item == null) {
			item = LayoutInflater.from(getContext()).inflate(mItemLayout, parent, false);
			LayoutApplier.getInstance().applyColors(item);
		}
		IPageData page = getItem(position);
		((TextView) item.findViewById(mTextViewId)).setText(page.getLabel());
		View icon = item.findViewById(R.id.list_item_img);
		// The item layout may have no icon view, and then only the label is shown.
		if (icon != null) {
			new AQuery(item).id(icon).image(Utils.UI.getIconUrl(mIconPlacement, page.getIcon()));
		}
		return item;
	}
}
