package com.zalnovio.app.gcm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;

import com.zalnovio.app.LocalizationManager;

import java.util.ArrayList;

/**
 * The in-app dialog of a push notification: its title and message, and, when the push has actions,
 * a button that hands them to the main activity.
 */
public class NotificationDialogFragment extends DialogFragment {

	private static final String KEY_IN_APP = "inApp";

	/**
	 * @return the dialog of the in-app data, or null without data
	 */
	public static NotificationDialogFragment newInstance(Parcelable notification) {
		// Null also fails this check, so missing data gives no dialog.
		if (!(notification instanceof Notification.InApp)) {
			return null;
		}
		NotificationDialogFragment fragment = new NotificationDialogFragment();
		Bundle args = new Bundle();
		// The data is kept in the arguments so the dialog's data survives the fragment being
		// recreated.
		args.putParcelable(KEY_IN_APP, notification);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * @param notification the in-app data's JSON text, as kept while the app was in the background
	 */
	public static NotificationDialogFragment newInstance(String notification) {
		if (notification == null) {
			return null;
		}
		return newInstance(new Notification.InApp(notification));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Notification.InApp inApp = getArguments().getParcelable(KEY_IN_APP);
		LocalizationManager loc = LocalizationManager.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(inApp.getTitle())
				.setMessage(inApp.getMessage())
				.setNegativeButton(loc.getTranslatedString("{$ButtonClose}", null, null), null);
		final ArrayList<Notification.Action> actions = inApp.getActions();
		// The Close button is always there; the OK button is added only when the push has actions.
		if (!actions.isEmpty()) {
			builder.setPositiveButton(loc.getTranslatedString("{$ButtonOk}", null, null), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The broadcast action and its extra share the name "notificationActions", the
					// same extra that displayCenterNotification puts on the launch intent.
					Intent intent = new Intent("notificationActions");
					intent.putParcelableArrayListExtra("notificationActions", actions);
					getActivity().sendBroadcast(intent);
				}
			});
		}
		return builder.create();
	}
}
