/*
 * Robolectric tests that drive the app and check analytics records in two places: queued hit lines
 * under the GoogleAnalytics log tag, read through ShadowLog, and the usage queue of
 * UsageAnalyticsCacheManager, whose batches go out through the UMS_USAGE_PUT service. Calls to
 * that service are caught with AppRun.hookService, which either records each posted body and its
 * answer, refuses the post, or holds its callback unanswered. dropUsageQueueInMemory clears the
 * manager's singleton before every test and inside tests, so the tests can compare what a new
 * instance holds with what was queued before.
 */
package com.zalnovio.app.Analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AbsListView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.data.IPageData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics records of the sample app, through AnalyticsImpl to Google Analytics (the stand-in,
 * read through its log) and to the usage service UMS_USAGE_PUT.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/**
	 * Runs before each test so no queue from an earlier test leaks in.
	 */
	@Before
	public void newProcess() throws Exception {
		dropUsageQueueInMemory();
	}

	@Test
	public void openingPagesSendsRecordsToBothProviders() throws Exception {
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		IPageData page = Injector.getInstance().inject(IAppData.class).getPageData(0);
		((AbsListView) activity.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		// Gives the page opening and its analytics work time on the main looper before the log is
		// read.
		idle(500);

		// Label, id in parentheses and a [Page] suffix: label News with id abc gives &el=News
		// (abc) [Page].
		String label = "&el=" + page.getLabel() + " (" + page.getId() + ") [Page]";
		// the default tracker and the app's own ("ga" in the app's settings)
		assertTrue(gaHit("&tid=UA-00000000-0", "&ea=PageChanged", label));
		// The same event has to reach both trackers.
		assertTrue(gaHit("&tid=UA-10000000-1", "&ea=PageChanged", label));

		// findUsage returns null when no record carries the page id, and the next line
		// dereferences it.
		JSONObject usage = findUsage(UsageAnalyticsCacheManager.getInstance().getAllUsages(), page.getId());
		assertEquals(1, usage.getInt("eventType"));
		assertEquals(page.getType(), usage.getString("pageType"));
		assertEquals(page.getLabel(), usage.getJSONObject("meta").getString("label"));

		// a link opened is a navigation record
		ShadowLog.clear();
		Utils.Navigation.openInternalBrowser(activity, "https://zalnovio.example/menu", true);
		idle(200);
		// Only the first tracker is checked for the Navigation category.
		assertTrue(gaHit("&tid=UA-00000000-0", "&ec=Navigation"));
	}

	@Test
	public void usageEventsReachTheServiceInABatchAndUnsentOnesSurviveARestart() throws Exception {
		// Posts go through and each one is recorded along with its answer.
		final List<JSONObject> sent = recordUsagePosts(false);
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		IPageData first = openPages(activity, 1);
		JSONArray queued = UsageAnalyticsCacheManager.getInstance().getAllUsages();
		// One opened page leaves the queue non-empty but below ten, and no post has happened yet.
		assertTrue(queued.length() > 0 && queued.length() < 10);
		assertTrue(sent.isEmpty());

		// the process ends: only what is in the preferences is left
		activity.finish();
		dropUsageQueueInMemory();
		// Same records in the same order from a new instance: the unsent queue outlived the
		// in-memory copy.
		assertEquals(queued.toString(), UsageAnalyticsCacheManager.getInstance().getAllUsages().toString());

		activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		// Ten more pages bring the queue to a batch.
		openPages(activity, 10);
		AppRun.until("a usage batch and its answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two entries: the batch body, then the answer recorded by the wrapping callback.
				return sent.size() >= 2;
			}
		});
		JSONObject batch = sent.get(0);
		// the stand-in kept it
		assertTrue(sent.get(1).toString(), sent.get(1).optJSONObject("data") != null && sent.get(1).getJSONObject("data").has("id"));
		assertTrue(batch.getJSONArray("usageItems").length() >= 10);
		// The record queued before the restart is part of the batch.
		assertNotNull(findUsage(batch.getJSONArray("usageItems"), first.getId()));
		JSONObject header = batch.getJSONObject("usageHeader");
		assertEquals(Injector.getInstance().inject(IAppData.class).getAppId(), header.getString("appId"));
		assertEquals(2, header.getInt("deviceType"));
		assertEquals(1, header.getInt("platform"));
		assertTrue(header.has("osVersion") && header.has("timeStamp"));
	}

	@Test
	public void aBatchCarriesTheLocationAndStaysQueuedWhenItFailsToPost() throws Exception {
		// Each post fails at once and never reaches the real service.
		List<JSONObject> sent = recordUsagePosts(true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The latitude checked in the batch header below comes from this fix.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
		// The asserts follow the loop with no idling, so the post and its refusal have already
		// happened when it ends.
		for (int i = 0; i < 10; i++) {
			analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(1)
					.pageId("p" + i).pageType("t").pageLabel("Page " + i).build());
		}
		// Index 0 is the posted body and index 1 the refusal.
		assertEquals("refused", sent.get(1).getString("answer"));
		assertEquals(48.85, sent.get(0).getJSONObject("usageHeader").getDouble("latitude"), 0.001);
		// A refused batch keeps all ten records, both in memory and in a new instance.
		assertEquals(10, UsageAnalyticsCacheManager.getInstance().getAllUsages().length());
		dropUsageQueueInMemory();
		assertEquals(10, UsageAnalyticsCacheManager.getInstance().getAllUsages().length());
	}

	@Test
	public void usagesRecordedWhileABatchIsPostedStayQueued() throws Exception {
		final List<CallBack<JSONObject>> posts = new ArrayList<CallBack<JSONObject>>();
		// Keeps the callback unanswered and returns false, so the real call is never made and the
		// post stays outstanding.
		AppRun.hookService("UMS_USAGE_PUT", args -> {
			@SuppressWarnings("unchecked")
			CallBack<JSONObject> callBack = (CallBack<JSONObject>) args[2];
			posts.add(callBack);
			return false;
		});
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
		// Eleven records give exactly one post; p10, the last, must not be lost when that post
		// succeeds.
		for (int i = 0; i < 11; i++) {
			analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(1)
					.pageId("p" + i).pageType("t").pageLabel("Page " + i).build());
		}
		assertEquals(1, posts.size());
		// A success answer for the outstanding post must leave p10 queued.
		posts.get(0).success(new JSONObject());
		assertNotNull(findUsage(UsageAnalyticsCacheManager.getInstance().getAllUsages(), "p10"));
	}

	/**
	 * Opens pages of the sample app from the second on, through the navigation's listener, until
	 * count pages have been opened.
	 *
	 * @return the first page opened
	 */
	private static IPageData openPages(ConduitFragAct activity, int count) {
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		IPageData first = null;
		// Starts at index 1, skipping page 0, and ends when count pages opened or the pages run
		// out, so fewer may open and the result may be null.
		for (int i = 1; i < appData.getPages().size() && count > 0; i++) {
			// onPageClicked is only called for a page with a controller, and only a true result
			// counts as opened.
			if (activity.getController(i) != null && activity.onPageClicked(i)) {
				idle(200);
				first = (first == null) ? appData.getPageData(i) : first;
				count--;
			}
		}
		return first;
	}

	/**
	 * @param refuse true: each post fails at once, as the service refused it
	 * @return the bodies the app posts to UMS_USAGE_PUT from now on, each followed by the answer
	 *         (a failure as {"answer": message})
	 */
	private static List<JSONObject> recordUsagePosts(final boolean refuse) {
		// Synchronized because service calls can come from the app's background threads while the
		// test reads the list.
		final List<JSONObject> sent = Collections.synchronizedList(new ArrayList<JSONObject>());
		AppRun.hookService("UMS_USAGE_PUT", args -> {
			@SuppressWarnings("unchecked")
			HttpEntity body = (HttpEntity) ((Map<String, Object>) args[3]).get("%entity");
			// The posted body is the JSON text of the entity under "%entity" in the call's fourth
			// argument.
			sent.add(new JSONObject(EntityUtils.toString(body)));
			@SuppressWarnings("unchecked")
			final CallBack<JSONObject> callBack = (CallBack<JSONObject>) args[2];
			if (refuse) {
				// Fails the app's callback at once and returns false, so the real service is
				// skipped.
				callBack.fail("refused");
				sent.add(answer("refused"));
				return false;
			}
			// Wraps the callback so the real answer is recorded right after the app has handled
			// it.
			args[2] = new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
					callBack.success(result);
					sent.add(result);
				}

				@Override
				public void fail(String errorMsg) {
					callBack.fail(errorMsg);
					sent.add(answer(errorMsg));
				}
			};
			return true;
		});
		return sent;
	}

	private static JSONObject answer(String answer) {
		try {
			return new JSONObject().put("answer", answer);
		} catch (Exception e) {
			// put declares a checked JSONException.
			throw new AssertionError(e);
		}
	}

	private static JSONObject findUsage(JSONArray usages, String pageId) throws Exception {
		for (int i = 0; i < usages.length(); i++) {
			// optString gives an empty string when pageId is absent, so such records never match.
			if (pageId.equals(usages.getJSONObject(i).optString("pageId"))) {
				return usages.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean gaHit(String... parts) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
			// A log line counts only if it starts with "hit queued" and contains every part; with
			// no parts any queued hit matches.
			boolean all = item.msg.startsWith("hit queued");
			for (String part : parts) {
				all &= item.msg.contains(part);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	static void idle(long ms) {
		// Wall-clock deadline; each waiting step of until also moves the looper clock on by 100
		// ms.
		final long end = System.currentTimeMillis() + ms;
		AppRun.until("a moment", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/**
	 * What a new process loses: the usage queue held in memory.
	 */
	private static void dropUsageQueueInMemory() throws Exception {
		// Reflection nulls the private static field, so the manager has no in-memory instance
		// left.
		Field instance = UsageAnalyticsCacheManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
