/*
 * The picks are kept as positions into mItems in mSelected. The dialog's OK button rewrites that
 * list, and the field text, the result and the check all read from it. createControl sets mViewAq,
 * which updateText writes through, so clear needs createControl to have run first. A control
 * without items gets an empty list, so its dialog opens with no rows.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl.IReportControlItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Pick list: a field showing the caption, or the picked items' captions, that opens a list of the
 * control's items. Group labels show in the list but can't be picked; a "multiple" control takes
 * several items.
 */
public class ComboboxControl extends ReportsControl {

	/**
	 * Items of this type get view type 1 in the adapter below.
	 */
	private static final int ITEM_LABEL = 1;

	private final List<IReportControlItem> mItems;
	/** Positions in mItems of the picked items, in list order. */
	private final List<Integer> mSelected = new ArrayList<Integer>();
	private boolean mIsRtl;

	public ComboboxControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
		mItems = controlData.getItems() != null ? controlData.getItems() : new ArrayList<IReportControlItem>();
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		// Kept for showList, which runs later from a click and picks the label layout by text
		// direction.
		mIsRtl = isRtl;
		int resId = isRtl ? R.layout.report_page_control_combobox_rtl : R.layout.report_page_control_combobox;
		mViewAq = new AQuery(inflater.inflate(resId, parent, false));
		mViewAq.clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the list clears an error set by isValid and applies the layout's colours
				// to the field again.
				mViewAq.getTextView().setError(null);
				LayoutApplier.getInstance().applyColors(mViewAq.getView());
				showList(v.getContext());
			}
		});
		updateText();
		return mViewAq.getView();
	}

	private void showList(Context context) {
		final ListView list = new ListView(context);
		// Single mode lets the list hold only one checked row, so mSelected ends up with at most
		// one position.
		list.setChoiceMode(mControlData.isMultiple() ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		final int rowLayout = mControlData.isMultiple() ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice;
		final int labelLayout = mIsRtl ? R.layout.report_page_control_list_label_item_rtl : R.layout.report_page_control_list_label_item;
		list.setAdapter(new ArrayAdapter<IReportControlItem>(context, rowLayout, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				boolean isLabel = getItemViewType(position) == 1;
				// Reusing convertView as it is relies on getViewTypeCount: the list only hands
				// back a view made for the same type, so a label never gets a choice row's layout.
				TextView row = (TextView) (convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(isLabel ? labelLayout : rowLayout, parent, false));
				row.setText(getItem(position).getCaption());
				return row;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return getItem(position).getType() == ITEM_LABEL ? 1 : 0;
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				// Disabled rows can't be clicked, so labels never end up checked.
				return getItemViewType(position) == 0;
			}
		});
		// Opening the list again shows the earlier picks as checked.
		for (Integer position : mSelected) {
			list.setItemChecked(position, true);
		}

		new AlertDialog.Builder(context)
				.setTitle(mControlData.getCaption())
				.setView(list)
				.setPositiveButton(getTranslatedString("ButtonOk", null), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelected.clear();
						SparseBooleanArray checked = list.getCheckedItemPositions();
						for (int i = 0; i < checked.size(); i++) {
							// The array can hold false entries for rows that were checked and then
							// unchecked, so only true entries count.
							if (checked.valueAt(i)) {
								mSelected.add(checked.keyAt(i));
							}
						}
						// Sorting keeps the picks in list order whatever order the array gave, so
						// the text and the result follow the list. Closing the dialog without OK
						// leaves mSelected as it was.
						Collections.sort(mSelected);
						updateText();
					}
				})
				.show();
	}

	private void updateText() {
		if (mSelected.isEmpty()) {
			mViewAq.text(mControlData.getCaption());
		} else {
			StringBuilder text = new StringBuilder();
			for (Integer position : mSelected) {
				// Captions are joined with a comma and a space: positions 0 and 2 with captions
				// Red and Blue give "Red, Blue".
				text.append(text.length() > 0 ? ", " : "").append(mItems.get(position).getCaption());
			}
			mViewAq.text(text.toString());
		}
	}

	@Override
	public Object getControlResult() {
		// The picked item's value (empty when none); a multiple control gives the values' array.
		if (mControlData.isMultiple()) {
			JSONArray values = new JSONArray();
			for (Integer position : mSelected) {
				// The values come in list order because mSelected is sorted.
				values.put(mItems.get(position).getValue());
			}
			return values;
		}
		return mSelected.isEmpty() ? "" : mItems.get(mSelected.get(0)).getValue();
	}

	@Override
	public boolean isValid() {
		boolean isValid = true;
		// Only a mandatory control with nothing picked fails; the error stays on the field until
		// the next click opens the list.
		if (mControlData.isMandatory() && mSelected.isEmpty()) {
			isValid = false;
			HashMap<String, String> controlNameMap = new HashMap<String, String>();
			controlNameMap.put("name", mControlData.getCaption());

			Drawable errDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
			errDrawable.setBounds(0, 0, errDrawable.getIntrinsicWidth(), errDrawable.getIntrinsicHeight());
			mViewAq.getTextView().setError(getTranslatedString("ReportsInvalidInputMessage", controlNameMap), errDrawable);
		}
		return isValid;
	}

	@Override
	public void clear() {
		// Emptying the picks puts the caption back in the field through updateText.
		mSelected.clear();
		updateText();
	}
}
