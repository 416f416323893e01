/*
 * Wraps a CustomRatingBar as a report form control. createControl inflates the layout and keeps
 * the bar, and the result, validity check and clear all later read or reset its rating. A rating
 * of 0 counts as no answer, so the result is null and a mandatory control fails validation.
 */
package com.zalnovio.app.pages.reports.controls;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.views.CustomRatingBar;

public class RatingBarControl extends ReportsControl{

	CustomRatingBar mRatingBar;
	LayoutInflater mInflater;
	
	public RatingBarControl(IReportsPageData.IReportFeedData.IReportControl controlData,
			ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		int resId = isRtl ? R.layout.report_page_control_rating_bar : R.layout.report_page_control_rating_bar;
		View ratingBarView = inflater.inflate(resId, parent, false);
		// The bar is kept in a field because every later call reads it, so createControl must run
		// first.
		mRatingBar = (CustomRatingBar) ratingBarView.findViewById(R.id.customRatingBar);
		mInflater = inflater;
		mRatingBar.setIsRtl(isRtl);
		mRatingBar.setTextView(mControlData.getCaption());
		return ratingBarView;
	}

	@Override
	public Object getControlResult() {
		// A zero rating becomes null so the result marks an unanswered control; any other value is
		// returned as the bar reports it.
		return mRatingBar.getRating() == 0 ? null : mRatingBar.getRating() ;
	}

	@Override
	public boolean isValid() {
		boolean isValid = true;
		// An optional control with no rating still passes; only a mandatory one asks the bar to
		// show its invalid state.
		if (mControlData.isMandatory() && mRatingBar.getRating() == 0) {
			isValid = false;
			mRatingBar.setNotValidState();
		} 
		return isValid;
	}
	
	@Override
	public void clear() {
		mRatingBar.setRating(0);
	}

}
