/*
 * Checks the sample app's banner and full-screen ads against different "ads" settings in the app
 * data. Each test first calls setAds, which edits the AMS app data the app receives and hooks the
 * ADS_POST service so that each ad request's slot lands in mAdRequests. The app is then launched
 * through AppRun, and its main looper is driven until the expected ad state appears or is ruled
 * out.
 */
package com.zalnovio.app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The sample app's ads (stubs/backend/data/ads), shown by the IAdManager the application registers,
 * each by its part of the app's "ads" settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * The slots of the ADS_POST requests the app made.
	 */
	private final List<Integer> mAdRequests = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * The bar switches banners every 400 ms, so the text banner and then the image banner must
	 * each appear in turn.
	 */
	@Test
	public void bannerShowsInTheAdsContainerAndSwitchesOnItsInterval() throws Exception {
		setAds("{\"bar\":{\"enabled\":true,\"minInterval\":60000,\"cycles\":2,\"switchInterval\":400}}");
		ActivityController<ConduitFragAct> controller = AppRun.launch(new Intent());
		ConduitFragAct activity = controller.get();
		AppRun.untilShown(activity);
		final ViewGroup ads = (ViewGroup) activity.findViewById(R.id.ads_container);
		AppRun.until("the text banner", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The text view may not exist until the banner is inflated, so null is a reason to
				// keep waiting rather than a failure.
				TextView text = (TextView) ads.findViewById(R.id.textAdText);
				return ads.isShown() && text != null && text.isShown()
						&& text.getText().toString().startsWith("Zalnovio Café: two coffees");
			}
		});
		AppRun.until("the image banner next", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both banners live inside the single child of the container; only their
				// visibility switches.
				return ads.findViewById(R.id.imageAd).isShown() && !ads.findViewById(R.id.textAdLayout).isShown();
			}
		});
		assertEquals(1, ads.getChildCount());
		// The first ad request is for slot 1, the bar.
		assertEquals(1, (int) mAdRequests.get(0));

		// the activity hides the bar on a configuration change; the manager puts the banner back
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		AppRun.until("the banner back", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ads.isShown() && ads.getChildCount() == 1;
			}
		});

		// paused, the banners stop switching
		controller.pause();
		// Whichever banner is visible at the pause is the one that must stay visible.
		View shown = ads.findViewById(R.id.imageAd).getVisibility() == View.VISIBLE ? ads.findViewById(R.id.imageAd)
				: ads.findViewById(R.id.textAdLayout);
		// 1200 ms is three 400 ms switch intervals; after idling the looper, a rotation still
		// running would have changed the shown banner.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, shown.getVisibility());
	}

	@Test
	public void fullScreenAdShowsAndClosesAfterItsDisplayTime() throws Exception {
		// displayDuration of 3000 ms drives the timing checks further down.
		setAds("{\"fullScreen\":{\"enabled\":true,\"showTimespan\":10000,\"displayDuration\":3000}}");
		AppRun.launch(new Intent()).get();
		// The image loader holds what it loads into weakly: a collection while the ad's image
		// waits to load must not lose the ad
		ImageLoader.getInstance().pause();
		AppRun.until("the ad's image to wait", () -> ShadowLog.getLogsForTag("ImageLoader").stream()
				.anyMatch(log -> log.msg.startsWith("ImageLoader is paused") && log.msg.contains("fullscreen.png")));
		System.gc();
		ImageLoader.getInstance().resume();
		AppRun.until("the full-screen ad", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog latest = ShadowDialog.getLatestDialog();
				// The splash dialog is excluded, so only a new dialog counts as the ad.
				return latest != AppRun.sSplash && latest != null && latest.isShowing();
			}
		});
		final Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(((ViewGroup) ad.findViewById(android.R.id.content)).getChildCount() > 0);
		// 2500 ms of looper time is under the 3000 ms displayDuration, so the ad must still be
		// showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(ad.isShowing());
		AppRun.until("the ad to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ad.isShowing();
			}
		});
		// a handset's full-screen slot
		assertEquals(2, (int) mAdRequests.get(0));
	}

	@Test
	public void adsOffInTheAppDataShowNone() throws Exception {
		// Both ad kinds disabled; any request or visible ad is a failure.
		setAds("{\"fullScreen\":{\"enabled\":false},\"bar\":{\"enabled\":false}}");
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		// Also goes to the first page, so that a page change happens during the wait with ads off.
		activity.onPageClicked(0);
		// A wall-clock wait of 1.5 s while AppRun.until keeps running the app, giving ads time to
		// appear if any would.
		final long end = System.currentTimeMillis() + 1500;
		AppRun.until("a moment", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
		assertFalse(activity.findViewById(R.id.ads_container).isShown());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The splash dialog is skipped; every other dialog must be closed.
			assertFalse(dialog != AppRun.sSplash && dialog.isShowing());
		}
		assertTrue(mAdRequests.isEmpty());
	}

	/**
	 * Puts the ads settings in the AMS as it reaches the app, and records the app's ad requests.
	 */
	private void setAds(String ads) {
		// The ads JSON replaces the "ads" key of the app data, leaving the rest as served.
		AppRun.editAms(app -> app.put("ads", new JSONObject(ads)));
		AppRun.hookService("ADS_POST", args -> {
			@SuppressWarnings("unchecked")
			HttpEntity body = (HttpEntity) ((java.util.Map<String, Object>) args[3]).get("%entity");
			mAdRequests.add(new JSONObject(EntityUtils.toString(body)).getInt("slot"));
			return true;
		});
	}
}
