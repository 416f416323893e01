package com.zalnovio.app.views;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * A time picker dialog that starts at the given time, or at the current time when none was picked
 * yet (a negative hour), and hands the picked time to the listener.
 */
public class TimePickerFragment extends DialogFragment {

	private final TimePickerDialog.OnTimeSetListener mListener;
	private final int mHour;
	private final int mMinute;

	/**
	 * A negative hour or minute means no time was picked yet.
	 */
	public TimePickerFragment(TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
		mListener = listener;
		mHour = hour;
		mMinute = minute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int hour = mHour;
		int minute = mMinute;
		// Either one negative replaces both with the current time, so a given minute is never
		// paired with the current hour.
		if (hour < 0 || minute < 0) {
			Calendar now = Calendar.getInstance();
			hour = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
		}
		// The 12- or 24-hour display follows the device setting.
		return new TimePickerDialog(getActivity(), mListener, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
	}
}
