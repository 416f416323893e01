/*
 * Runs a push message through the app under Robolectric. Each test launches ConduitFragAct with
 * AppRun, waits until it is shown, then pauses and stops it, so the push arrives while the app is
 * in the background. message() builds the Bundle that PushDelivery hands over by GCM or by ADM.
 * untilNotification then polls the shadow NotificationManager for notification id 0. In the GCM
 * test, the notification's saved content intent launches the activity again, and the test waits on
 * the page in focus and on the alert dialog.
 */
package com.zalnovio.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.zalnovio.app.Analytics.UsageAnalyticsCacheManager;
import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.adm.AmazonADMMessageHandler;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.IController;
import com.zalnovio.push.PushDelivery;
import com.zalnovio.backend.Backend;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push messages, from the app's start on the backend stand-in: the receiver fetches a rich push's
 * data (stubs/backend/data/pushdata/happy-hour-1.json: a jump to the Twitter page's second tab) and
 * posts the notification; opened, it starts the app on that page and tab; in the foreground the
 * dialog shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The test matches this id both against the focused controller's page data and as the fragment
	 * tag, so the page's fragment is looked up by its page id.
	 */
	private static final String TWITTER_PAGE = "72f9b4fd-7a5d-4e89-b083-14e6d2c221b8";

	private Application mApp;
	private NotificationManager mManager;

	/**
	 * Runs before each test, so both tests start with Backend.reset and with fresh references to
	 * the application and its NotificationManager.
	 */
	@Before
	public void setUp() {
		Backend.reset();
		mApp = RuntimeEnvironment.getApplication();
		mManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void backgroundPushPostsFetchedNotificationThatOpensItsPageAndTab() {
		ActivityController<ConduitFragAct> controller = AppRun.launch(new Intent());
		AppRun.untilShown(controller.get());
		// Pausing and stopping the activity leaves it shown but no longer resumed, which is the
		// state in which this test expects a notification rather than the in-app dialog.
		controller.pause().stop();

		// hasRich is "true", so the shown title and text come from the fetched push data and
		// differ from the Bundle's own "Fresh pastries".
		PushDelivery.sendGcm(mApp, message("happy-hour-1", "true"));
		android.app.Notification shown = untilNotification();
		assertEquals("Happy hour", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Two coffees for one until 6 pm. See what #zalnovio says.",
				shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
		// The fetched data also brings a big picture and a large icon, and both must be set.
		assertNotNull(shown.extras.getParcelable(android.app.Notification.EXTRA_PICTURE));
		assertNotNull(shown.getLargeIcon());
		// Destroying the first activity means the launch from the notification builds a new one.
		controller.destroy();

		// Opened: the app starts anew on the push's page and tab, and shows the in-app part kept for it.
		final ConduitFragAct activity = AppRun.launch(shadowOf(shown.contentIntent).getSavedIntent()).get();
		// All four parts must hold at once: a controller in focus for the page, a visible fragment
		// tagged with its id, and a tab index argument of 1, the zero-based second tab.
		AppRun.until("the Twitter page's second tab", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				IController focus = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs();
				Fragment page = activity.getSupportFragmentManager().findFragmentByTag(TWITTER_PAGE);
				return focus != null && TWITTER_PAGE.equals(focus.getIPageData().getId()) && page != null && page.isVisible()
						&& page.getArguments().getInt(IController.KEY_TAB_INDEX) == 1;
			}
		});
		// The dialog shows a shorter text than the notification body, taken from the same fetched
		// push.
		assertEquals("Two coffees for one until 6 pm.", untilDialogMessage());
		assertNull("the opened notification is removed", shadowOf(mManager).getNotification(0));
		// The usage record of the received push names it (queued, or sent in a batch)
		AppRun.until("the push's usage record", () -> (UsageAnalyticsCacheManager.getInstance().getAllUsages() + " "
				+ Backend.posted("UMS_USAGE_PUT")).contains("\"messageID\":\"happy-hour-1\""));
	}

	/**
	 * ADM on Kindle goes the same way; a push whose data can't be fetched shows its own text.
	 */
	@Test
	public void admPushWithoutFetchedDataShowsItsOwnText() {
		// Sets the device maker to Amazon, the case in which this test expects delivery through
		// ADM.
		ShadowBuild.setManufacturer("Amazon");
		ActivityController<ConduitFragAct> controller = AppRun.launch(new Intent());
		AppRun.untilShown(controller.get());
		controller.pause().stop();
		// A 500 answer for the push data fetch makes the notification fall back to the Bundle's
		// own message, which is asserted below.
		Backend.refuse("NOTIFICATIONDATA_PUSHDATA_GET", 500);

		PushDelivery.sendAdm(mApp, message("happy-hour-1", "true"));
		Intent delivered;
		// Skips services started before the ADM message, such as a registration. If none is left,
		// getNextStartedService gives null and getAction throws, which ends the test instead of
		// looping.
		do {
			delivered = shadowOf(mApp).getNextStartedService();
		} while (!ADM.ACTION_MESSAGE.equals(delivered.getAction()));
		// Starts the handler with the delivered intent, as the system would, so the notification
		// step runs within the test.
		Robolectric.buildService(AmazonADMMessageHandler.class, delivered).create().startCommand(0, 1);
		android.app.Notification shown = untilNotification();
		assertEquals("Fresh pastries", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
	}

	/**
	 * All three values are strings, hasRich included, because they are read as message extras
	 * under the receiver's keys.
	 */
	private static Bundle message(String messageId, String hasRich) {
		Bundle message = new Bundle();
		message.putString(GCMMessageReceiver.EXTRA_MESSAGE, "Fresh pastries");
		message.putString(GCMMessageReceiver.EXTRA_MESSAGE_ID, messageId);
		message.putString(GCMMessageReceiver.EXTRA_HAS_RICH, hasRich);
		return message;
	}

	/**
	 * Waits for notification id 0, then reads it again from the shadow manager. Until, in AppRun,
	 * decides how long to wait.
	 */
	private android.app.Notification untilNotification() {
		AppRun.until("the notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(mManager).getNotification(0) != null;
			}
		});
		return shadowOf(mManager).getNotification(0);
	}

	/**
	 * Accepts only a showing AlertDialog that has a message view, then returns that view's text.
	 */
	private static String untilDialogMessage() {
		AppRun.until("the push dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
						&& ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null;
			}
		});
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
