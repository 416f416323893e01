/*
 * Builds a report control as a radio group. createControl inflates the layout, mirrored for
 * right-to-left, and fills the group from the control's items. It must run before
 * getControlResult, isValid or clear, because all three read mRadioGroup and mViewAq. Each button
 * carries its item value as a tag keyed by the group's id, and getControlResult reads it back from
 * the checked button. isValid shows the error image, and any later check change or clear hides it
 * again.
 */
package com.zalnovio.app.pages.reports.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl.IReportControlItem;

import java.util.List;

/**
 * One choice out of the control's items, as a radio group under the caption; group labels are
 * shown as captions between the buttons. A mandatory group left unpicked shows the error mark.
 */
public class RadioButtonsControl extends ReportsControl {

	/**
	 * Item type shown as a caption; every other type becomes a radio button.
	 */
	private static final int ITEM_LABEL = 1;

	/**
	 * Set by createControl and null until then.
	 */
	private RadioGroup mRadioGroup;

	public RadioButtonsControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View groupView = inflater.inflate(isRtl ? R.layout.report_page_control_radio_group_rtl
				: R.layout.report_page_control_radio_group, parent, false);
		mViewAq = new AQuery(groupView);
		mViewAq.id(R.id.report_control_radio_caption).text(mControlData.getCaption());
		mRadioGroup = (RadioGroup) groupView.findViewById(R.id.report_control_radio_group);

		List<IReportControlItem> items = mControlData.getItems();
		// A null item list leaves the group without buttons, so a mandatory control built from it
		// can never pass isValid.
		if (items != null) {
			for (IReportControlItem item : items) {
				if (item.getType() == ITEM_LABEL) {
					TextView label = (TextView) inflater.inflate(isRtl ? R.layout.report_page_control_list_label_item_rtl
							: R.layout.report_page_control_list_label_item, mRadioGroup, false);
					label.setText(item.getCaption());
					mRadioGroup.addView(label);
				} else {
					RadioButton button = (RadioButton) inflater.inflate(isRtl ? R.layout.report_page_control_radio_single_btn_rtl
							: R.layout.report_page_control_radio_single_btn, mRadioGroup, false);
					// Each button needs its own id for the group to keep one checked.
					button.setId(View.generateViewId());
					button.setText(item.getCaption());
					// The tag key is the group's view id, the same key getControlResult reads the
					// value back with.
					button.setTag(R.id.report_control_radio_group, item.getValue());
					mRadioGroup.addView(button);
				}
			}
		}
		// Any check change, including the one clear causes when a button was checked, hides the
		// error mark that isValid shows.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mViewAq.id(R.id.report_control_radio_error_img).gone();
			}
		});
		return groupView;
	}

	@Override
	public Object getControlResult() {
		// The checked button's item value, or an empty string when none is checked.
		View checked = mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
		return checked != null ? checked.getTag(R.id.report_control_radio_group) : "";
	}

	@Override
	public boolean isValid() {
		// Invalid only when mandatory and nothing is checked; an optional control is always valid.
		boolean isValid = !(mControlData.isMandatory() && mRadioGroup.getCheckedRadioButtonId() == View.NO_ID);
		// This only shows the mark; it goes away on the next check change or on clear.
		if (!isValid) {
			mViewAq.id(R.id.report_control_radio_error_img).visible();
		}
		return isValid;
	}

	@Override
	public void clear() {
		mRadioGroup.clearCheck();
		mViewAq.id(R.id.report_control_radio_error_img).gone();
	}
}
