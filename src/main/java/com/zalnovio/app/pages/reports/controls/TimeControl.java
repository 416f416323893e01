/*
 * Time-of-day report control. Clicking the view clears any error and opens a time picker preset to
 * the current choice, and the picker reports back through onTimeSet. The chosen hour and minute
 * are kept in two fields, with -1 meaning unset, and shown as text in place of the caption. The
 * result is seconds since midnight. clear resets both fields and shows the caption again.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.views.TimePickerFragment;

import java.util.HashMap;

public class TimeControl extends ReportsControl implements TimePickerDialog.OnTimeSetListener{

	/**
	 * Sentinel for unset hour and minute; real picker values are never negative.
	 */
	private static final int NO_VALUE = -1;
	private int mHour = NO_VALUE;
	private int mMinute = NO_VALUE;
	
	private class SelectTimeButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clears the error left by a failed isValid before the picker opens.
			mViewAq.getTextView().setError(null);
			LayoutApplier.getInstance().applyColors(mViewAq.getView());
			
			// Show a time picker preset to the current selection
			TimePickerFragment dialogFrag = new TimePickerFragment(TimeControl.this, mHour, mMinute);
			// The clicked view's context must be a FragmentActivity, or this cast throws.
			FragmentActivity activity = (FragmentActivity) v.getContext();
			dialogFrag.show(activity.getSupportFragmentManager(), "timePicker");
		}
	}
	
	public TimeControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		int resId = isRtl ? R.layout.report_page_control_time_rtl : R.layout.report_page_control_time;
		View timeView = inflater.inflate(resId, parent, false);
		mViewAq = new AQuery(timeView);
		mViewAq.clicked(new SelectTimeButtonClickListener());
		mViewAq.text(mControlData.getCaption());
		return mViewAq.getView();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Both fields are always set together here, so checking mHour alone is enough to tell set
		// from unset.
		mHour = hourOfDay;
		mMinute = minute;
		updateText();
	}
	
	private void updateText() {
		mViewAq.text(mHour + ":" + Utils.Strings.intToString(mMinute, 2));
	}

	@Override
	public Object getControlResult() {
		// Seconds since midnight, for example 14:30 gives (14*60+30)*60 = 52200. When no time is
		// chosen it returns an empty string instead, so callers can get either a String or an
		// Integer.
		return mHour == NO_VALUE ? "" : (mHour*60+mMinute)*60;
	}

	@Override
	public boolean isValid() {
		boolean isValid = true;
		// A mandatory control fails only while no time has been picked; any picked time passes.
		if (mControlData.isMandatory() && mHour == NO_VALUE) {
			isValid = false;
			HashMap<String, String> controlNameMap = new HashMap<String, String>();
			controlNameMap.put("name", mControlData.getCaption());
			
			Drawable errDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
			// Bounds are required for the icon to be drawn by setError.
			errDrawable.setBounds(0, 0, errDrawable.getIntrinsicWidth(), errDrawable.getIntrinsicHeight());
			mViewAq.getTextView().setError(
					getTranslatedString("ReportsInvalidInputMessage", controlNameMap),
					errDrawable);
		} 
		
		return isValid;
	}
	
	@Override
	public void clear() {
		mHour = NO_VALUE;
		mMinute = NO_VALUE;
		// Restoring the caption replaces the time text so the control looks unanswered again.
		mViewAq.text(mControlData.getCaption());
	}
}
