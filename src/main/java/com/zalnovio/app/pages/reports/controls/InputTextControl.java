/*
 * Builds an EditText with the caption as its hint, and uses the email layout when the control's
 * sub type is "email" in any letter case. The result is the text as typed, untrimmed. Typing
 * clears any error that isValid set.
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

/**
 * One-line text field whose hint is the caption. The "email" sub type takes an email field and
 * accepts only a valid address when one is typed.
 */
public class InputTextControl extends ReportsControl {

	private static final String SUB_TYPE_EMAIL = "email";

	public InputTextControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		int resId = isEmail() ? R.layout.report_page_control_inputtext_email : R.layout.report_page_control_inputtext;
		mViewAq = new AQuery(inflater.inflate(resId, parent, false));
		EditText editText = mViewAq.getEditText();
		editText.setHint(mControlData.getCaption());
		// Only the text alignment follows the direction; the same layout serves both directions.
		editText.setGravity(isRtl ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit clears the error, so it stays only until the user types.
				mViewAq.getEditText().setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		return mViewAq.getView();
	}

	private boolean isEmail() {
		// A null sub type makes equalsIgnoreCase on the constant give false, so the plain layout
		// is used.
		return SUB_TYPE_EMAIL.equalsIgnoreCase(mControlData.getSubType());
	}

	@Override
	public Object getControlResult() {
		return mViewAq.getEditText().getText().toString();
	}

	@Override
	public boolean isValid() {
		String text = mViewAq.getEditText().getText().toString();
		boolean isBlank = Utils.Strings.isBlankString(text);
		// A mandatory field must be filled; a typed email must be an address.
		boolean isValid = !(mControlData.isMandatory() && isBlank) && (isBlank || !isEmail() || Utils.Strings.isValidEmail(text.trim()));
		if (!isValid) {
			HashMap<String, String> controlNameMap = new HashMap<String, String>();
			controlNameMap.put("name", mControlData.getCaption());

			Drawable errDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
			errDrawable.setBounds(0, 0, errDrawable.getIntrinsicWidth(), errDrawable.getIntrinsicHeight());
			mViewAq.getEditText().setError(getTranslatedString("ReportsInvalidInputMessage", controlNameMap), errDrawable);
		}
		return isValid;
	}

	@Override
	public void clear() {
		// Clearing also removes any error shown, so a cleared form shows none.
		mViewAq.getEditText().setText("");
		mViewAq.getEditText().setError(null);
	}
}
