/*
 * Base for report form controls. Each instance wraps one control description from the feed data
 * plus the owning fragment. Subclasses build their view in createControl and then answer
 * getControlResult, isValid and clear against that view, so createControl has to run before those.
 */
package com.zalnovio.app.pages.reports.controls;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

import java.util.HashMap;

public abstract class ReportsControl {

	ReportsFragment mReportsFragment;
	
	protected IReportsPageData.IReportFeedData.IReportControl mControlData;
	protected AQuery mViewAq;
	
	public ReportsControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		mControlData = controlData;
		mReportsFragment = reportsFragment;
	}
	
	public String getControlId(){
		return mControlData.getId();
	}
	
	public abstract View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl);
	public abstract Object getControlResult();
	public abstract boolean isValid();
	
	/**
	 * Empty by default; controls that start other screens can override it to receive their
	 * results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){}
	
	/**
	 * Looks up a localized string with named placeholders through the owning fragment.
	 */
	protected final String getTranslatedString(String id, HashMap<String, String> params){
		return mReportsFragment.getFeedTranslationOverride(id, params);
	}

	public abstract void clear();
}
