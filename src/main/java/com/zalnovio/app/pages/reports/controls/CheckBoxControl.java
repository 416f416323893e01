/*
 * Builds its rows in createControl, where addBox appends each box to mCheckBoxes and its value to
 * mValues at the same index, and keeps the first row's caption as the one place where errors show.
 * getControlResult, isValid and clear all read those lists, so they need createControl to have run
 * first; before it, the lists are empty.
 */
package com.zalnovio.app.pages.reports.controls;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl.IReportControlItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Check boxes: with items, the caption over one box per item (group labels shown between them);
 * without, a single box labelled with the caption. A mandatory control needs a checked box.
 */
public class CheckBoxControl extends ReportsControl {

	/**
	 * An item of this type becomes a plain caption row, not a box; every other item type gets a
	 * box.
	 */
	private static final int ITEM_LABEL = 1;

	private final List<CheckBox> mCheckBoxes = new ArrayList<CheckBox>();
	/** The value of each box, in mCheckBoxes' order; null for the box of a control without items. */
	private final List<String> mValues = new ArrayList<String>();
	private TextView mFirstText;

	public CheckBoxControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		LinearLayout container = new LinearLayout(inflater.getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int labelLayout = isRtl ? R.layout.report_page_control_list_label_item_rtl : R.layout.report_page_control_list_label_item;

		List<IReportControlItem> items = mControlData.getItems();
		if (items == null || items.isEmpty()) {
			// The null value marks this as the item-less box, which getControlResult answers with
			// a Boolean.
			addBox(inflater, container, isRtl, mControlData.getCaption(), null);
		} else {
			TextView caption = (TextView) inflater.inflate(labelLayout, container, false);
			caption.setText(mControlData.getCaption());
			container.addView(caption);
			for (IReportControlItem item : items) {
				if (item.getType() == ITEM_LABEL) {
					TextView label = (TextView) inflater.inflate(labelLayout, container, false);
					label.setText(item.getCaption());
					container.addView(label);
				} else {
					addBox(inflater, container, isRtl, item.getCaption(), item.getValue());
				}
			}
		}
		mViewAq = new AQuery(container);
		return container;
	}

	private void addBox(LayoutInflater inflater, ViewGroup container, boolean isRtl, String caption, String value) {
		// Each call adds one row and one entry to both lists, so their indexes stay in step: with
		// items A, a label, then B, the lists hold A's and B's boxes and values at indexes 0 and
		// 1.
		View row = inflater.inflate(isRtl ? R.layout.report_page_control_checkbox_rtl : R.layout.report_page_control_checkbox, container, false);
		final CheckBox box = (CheckBox) row.findViewById(R.id.report_page_checkbox);
		TextView text = (TextView) row.findViewById(R.id.report_page_checkbox_text);
		text.setText(caption);
		// The caption toggles the box too.
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				box.toggle();
			}
		});
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A change to any box clears the error, which isValid only ever sets on
				// mFirstText.
				mFirstText.setError(null);
			}
		});
		// Only the first box's caption is kept, so with several boxes the error shows at the top
		// one.
		if (mFirstText == null) {
			mFirstText = text;
		}
		mCheckBoxes.add(box);
		mValues.add(value);
		container.addView(row);
	}

	@Override
	public Object getControlResult() {
		// A single box without items gives whether it is checked; boxes of items give the array
		// of the checked items' values.
		if (mValues.size() == 1 && mValues.get(0) == null) {
			return mCheckBoxes.get(0).isChecked();
		}
		// Unchecked boxes are skipped. With values x, y and z and only the first and last checked,
		// the result is ["x","z"]. No checked box gives an empty array, and so does a control
		// whose items are all labels.
		JSONArray values = new JSONArray();
		for (int i = 0; i < mCheckBoxes.size(); i++) {
			if (mCheckBoxes.get(i).isChecked()) {
				values.put(mValues.get(i));
			}
		}
		return values;
	}

	@Override
	public boolean isValid() {
		boolean isChecked = false;
		for (CheckBox box : mCheckBoxes) {
			// The loop ORs every box, so one checked box anywhere makes the control pass.
			isChecked |= box.isChecked();
		}
		boolean isValid = !mControlData.isMandatory() || isChecked;
		// With no boxes there is no caption to mark, so a mandatory control then fails without
		// showing an error.
		if (!isValid && mFirstText != null) {
			HashMap<String, String> controlNameMap = new HashMap<String, String>();
			controlNameMap.put("name", mControlData.getCaption());

			Drawable errDrawable = mFirstText.getContext().getResources().getDrawable(R.drawable.ic_error);
			errDrawable.setBounds(0, 0, errDrawable.getIntrinsicWidth(), errDrawable.getIntrinsicHeight());
			mFirstText.setError(getTranslatedString("ReportsInvalidInputMessage", controlNameMap), errDrawable);
		}
		return isValid;
	}

	@Override
	public void clear() {
		// Unchecking fires each checked box's listener, which clears the error; the call below
		// also clears it when every box was already unchecked and no listener fired.
		for (CheckBox box : mCheckBoxes) {
			box.setChecked(false);
		}
		if (mFirstText != null) {
			mFirstText.setError(null);
		}
	}
}
