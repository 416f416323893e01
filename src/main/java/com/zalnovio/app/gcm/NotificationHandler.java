package com.zalnovio.app.gcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;

import java.util.Map;

/**
 * Routes a received push: while the main activity is shown its in-app part goes to the activity's
 * dialog at once; otherwise the in-app part is kept for the next time the activity resumes and the
 * notification center shows the notification, which opens the app with the push's actions.
 */
public class NotificationHandler {

	private static final String TAG = "NotificationHandler";
	private static final String KEY_IN_APP = "notification_inapp";
	/**
	 * There is one fixed id, so each new notification replaces the one still shown.
	 */
	private static final int NOTIFICATION_ID = 0;
	private static final String CHANNEL_ID = "push";

	private static NotificationHandler mInstance;

	private Activity mMainActivity;
	private boolean mHasPushIndication = false;
	private String mPushMessageId;

	public static NotificationHandler getInstance() {
		if (mInstance == null) {
			mInstance = new NotificationHandler();
		}
		return mInstance;
	}

	/**
	 * @param activity the main activity while it is resumed, null while it is not
	 */
	public void setMainActivity(Activity activity) {
		mMainActivity = activity;
	}

	public void handleNotification(Context context, Notification.NotificationCenter center, Notification.InApp inApp, String messageId) {
		// The push is marked for analytics in both branches, even when the activity shows the
		// dialog at once.
		mHasPushIndication = true;
		mPushMessageId = messageId;
		// When the activity is shown but the push has no in-app part, the push goes to the
		// notification center instead.
		if (mMainActivity != null && inApp != null) {
			Intent intent = new Intent("gotNotification");
			intent.putExtra("inAppData", inApp);
			context.sendBroadcast(intent);
		} else {
			if (inApp != null) {
				// There is one key, so a later push overwrites an in-app part that is still
				// waiting.
				PreferencesWrapper.saveString(KEY_IN_APP, inApp.toString(), true);
			}
			if (center != null) {
				new DownloadNotificationImages(context).execute(center);
			}
		}
	}

	/**
	 * Shows the notification in the notification center; the images are those that
	 * DownloadNotificationImages could load (keyed by URL, thumbnail and app icon).
	 */
	public void displayCenterNotification(Context context, Notification.NotificationCenter data, Map<String, Bitmap> images) {
		if (context == null || data == null) {
			return;
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null) {
			Utils.Log.w(TAG, "displayCenterNotification: no launcher activity");
			return;
		}
		launch.putParcelableArrayListExtra("notificationActions", data.getActions());
		// SINGLE_TOP hands the actions to a main activity already on top instead of starting
		// another one.
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT the pending intent is shared, and each new
		// push replaces its actions extra.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists keeps its user settings, so this call runs on
			// every push.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.push_channel_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new android.app.Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new android.app.Notification.Builder(context);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(data.getTitle())
				.setContentText(data.getMessage())
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (images != null) {
			// The downloaded thumbnail is preferred; the app icon is the fallback large icon.
			Bitmap thumbnail = images.get(DownloadNotificationImages.KEY_NOTIFICATION_IMAGE_THUMBNAIL);
			if (thumbnail == null) {
				thumbnail = images.get(DownloadNotificationImages.ICON_NOTIFICATION);
			}
			if (thumbnail != null) {
				builder.setLargeIcon(thumbnail);
			}
			Bitmap bigImage = data.getImageUrl() != null ? images.get(data.getImageUrl()) : null;
			if (bigImage != null) {
				builder.setStyle(new android.app.Notification.BigPictureStyle().bigPicture(bigImage));
			}
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Reports once that a push was received.
	 */
	public void sendPushIndicationToAnalyticsIfHaveAny() {
		if (mHasPushIndication) {
			// Cleared before reporting. Several pushes before this call give one record, carrying
			// the last message id.
			mHasPushIndication = false;
			Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
					new AnalyticsBuilderObject.Builder()
							.category(IAnalytics.AnalyticsCategory.Category_Nav)
							.action(IAnalytics.AnalyticsAction.Action_Push_Received)
							.pushMessageId(mPushMessageId)
							.build());
		}
	}

	/**
	 * Removes the shown notification (id 0 when tag is null) and the in-app part kept for it.
	 */
	public void removeNotificationFromNotificationCenter(Context context, String tag, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(tag, id);
		PreferencesWrapper.removeValue(KEY_IN_APP, true);
	}
}
