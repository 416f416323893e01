/*
 * Free-text report control backed by an EditText whose hint is the caption. Typing clears any
 * error shown. Validation flags a mandatory field that is blank with a translated message and an
 * error icon. The result is the entered text, and clear empties the field.
 */
package com.zalnovio.app.pages.reports.controls;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

import java.util.HashMap;

public class TextAreaControl extends ReportsControl{

	public TextAreaControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View textAreaView = inflater.inflate(R.layout.report_page_control_textarea, parent, false);
		// The AQuery wrapper is kept because result, validation and clear all reach the field
		// through it.
		mViewAq = new AQuery(textAreaView);
		mViewAq.getEditText().setHint(mControlData.getCaption());
		// Clearing the error on every edit removes the icon set by isValid as soon as the user
		// starts correcting the field.
		mViewAq.getEditText().addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mViewAq.getEditText().setError(null);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		return mViewAq.getView();
	}

	@Override
	public Object getControlResult() {
		return mViewAq.getText();
	}

	@Override
	public boolean isValid() {
		boolean isValid = true;
		EditText editTextView = mViewAq.getEditText();
		String text = editTextView.getText().toString();
		// Blank text, as decided by Utils.Strings.isBlankString, fails only when the control is
		// mandatory; optional fields always pass.
		if (mControlData.isMandatory() && Utils.Strings.isBlankString(text)) {
			isValid = false;
			HashMap<String, String> controlNameMap = new HashMap<String, String>();
			// The caption fills the name placeholder of the translated invalid-input message.
			controlNameMap.put("name", mControlData.getCaption());
			
			Drawable errDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
			// A drawable passed to setError needs bounds; without them it has zero size and the
			// icon is not drawn.
			errDrawable.setBounds(0, 0, errDrawable.getIntrinsicWidth(), errDrawable.getIntrinsicHeight());
			editTextView.setError(
					getTranslatedString("ReportsInvalidInputMessage", controlNameMap),
					errDrawable);
		} 
		
		return isValid;
	}
	
	@Override
	public void clear() {
		mViewAq.text("");
	}
}
