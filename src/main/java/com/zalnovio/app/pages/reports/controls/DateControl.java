package com.zalnovio.app.pages.reports.controls;

import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Date input, the twin of TimeControl: the picked day lives in a field (null until one is
 * picked) and is shown in place of the caption.
 */
public class DateControl extends ReportsControl implements DatePickerDialog.OnDateSetListener {

	/** The picked day at midnight UTC, or null. */
	private Calendar mDate = null;

	private class SelectDateButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mViewAq.getTextView().setError(null);
			LayoutApplier.getInstance().applyColors(mViewAq.getView());

			// The picker opens on the current selection, or on today
			Calendar shown = mDate != null ? mDate : Calendar.getInstance();
			new DatePickerDialog(v.getContext(), DateControl.this, shown.get(Calendar.YEAR),
					shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	public DateControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		int resId = isRtl ? R.layout.report_page_control_date_rtl : R.layout.report_page_control_date;
		mViewAq = new AQuery(inflater.inflate(resId, parent, false));
		mViewAq.clicked(new SelectDateButtonClickListener());
		mViewAq.text(mControlData.getCaption());
		return mViewAq.getView();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Keeping the day in UTC makes the stored value the same in every device zone.
		mDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the time of day, so the value is exactly midnight. The day after
		// 1970-01-01 gives 86400 seconds.
		mDate.clear();
		// monthOfYear is zero-based, as Calendar expects.
		mDate.set(year, monthOfYear, dayOfMonth);
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Formatting in UTC shows the picked day. In zones west of UTC the device zone would show
		// the day before.
		format.setTimeZone(mDate.getTimeZone());
		mViewAq.text(format.format(mDate.getTime()));
	}

	@Override
	public Object getControlResult() {
		// Seconds since 1970 of the day's midnight UTC, like the time control's seconds; with no
		// pick it is an empty string.
		return mDate == null ? "" : mDate.getTimeInMillis() / 1000;
	}

	@Override
	public boolean isValid() {
		boolean isValid = true;
		if (mControlData.isMandatory() && mDate == null) {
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
		// With no day the mandatory check fails again.
		mDate = null;
		mViewAq.text(mControlData.getCaption());
	}
}
