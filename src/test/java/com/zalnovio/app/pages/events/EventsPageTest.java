/*
 * Opens the events page in the launched app and checks the list rows' texts and icons, then the
 * details of the first event. It then checks the intents that the details' four buttons start:
 * map, share, calendar and the internal browser for tickets. A second test edits the app's AMS so
 * the page's feed id points at an empty feed, and expects the no-results text with an empty list.
 * openPage sets mActivity, which the tests and their polled callbacks read.
 */
package com.zalnovio.app.pages.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample app's events page (feed events-feed-1), opened from the app's navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {

	/**
	 * Page type passed to AppRun.openPage and AppRun.pageMeta to find the events page.
	 */
	private static final String EVENTS_TYPE = "52f8733a-b905-4fa2-b2fd-dc81391b894c";

	private ConduitFragAct mActivity;

	@Test
	public void eventsShowWithDatesAndOpenDetailsWhoseButtonsAct() {
		final View list = openPage();
		// Waits for at least two event rows before children 0 and 1 are read.
		AppRun.until("the event rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((AbsListView) list).getChildCount() > 1;
			}
		});
		AbsListView rows = (AbsListView) list;
		// AppRun.texts lists a row's texts in layout order: day, month, year, title, owner and
		// time span.
		assertEquals(Arrays.asList("24", "Dec", "2026", "Tasting evening 1", "Zalnovio Café", "14:40 - 16:40 (GMT)"),
				AppRun.texts(rows.getChildAt(0)));
		assertEquals(Arrays.asList("27", "Dec", "2026", "Tasting evening 2", "Zalnovio Café", "14:40 - 16:40 (GMT)"),
				AppRun.texts(rows.getChildAt(1)));
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.item_location_image).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.item_ticket_image).getVisibility());

		// The item click at position 0 opens the details; the wait ends once the buttons layout
		// exists.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AppRun.until("the event's details", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.findViewById(R.id.buttons_layout) != null;
			}
		});
		// The button order listed here, share, map, calendar, tickets, is the child order that the
		// clicks below rely on.
		assertEquals(Arrays.asList("Tasting evening 1", "Share", "Show on map", "Add to calendar", "Tickets",
				"24/12/2026", "14:40 - 16:40 (GMT)", "Zalnovio Café", "12 Harbour Street, Portsmouth, UK",
				"Coffee tasting number 1."), AppRun.texts(mActivity.findViewById(R.id.app_content)));

		ViewGroup buttons = (ViewGroup) mActivity.findViewById(R.id.buttons_layout);
		// Child 1 is the map button; its geo URI carries the coordinates and, once decoded, ends
		// with the event title in parentheses.
		buttons.getChildAt(1).performClick();
		Intent map = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:50.798900,-1.091200?q="));
		assertTrue(map.getDataString(), android.net.Uri.decode(map.getDataString()).endsWith("(Tasting evening 1)"));

		// A share target is registered first; the started intent wraps the share intent in
		// EXTRA_INTENT, as a chooser does, with the title and a text holding the ticket link.
		AppRun.addShareApp(mActivity);
		buttons.getChildAt(0).performClick();
		Intent shared = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Tasting evening 1", shared.getStringExtra(Intent.EXTRA_TITLE));
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://tickets.zalnovio.example/1"));

		// Child 2 adds a calendar entry; the begin and end extras are epoch milliseconds 7,200,000
		// apart, the two hours of 14:40 - 16:40.
		buttons.getChildAt(2).performClick();
		Intent calendar = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Tasting evening 1", calendar.getStringExtra("title"));
		assertEquals(1798123200000L, calendar.getLongExtra("beginTime", 0));
		assertEquals(1798130400000L, calendar.getLongExtra("endTime", 0));
		// Child 3 opens the ticket URL in InternalBrowserActivity, passed as its EXTRA_URL.
		buttons.getChildAt(3).performClick();
		assertEquals("https://tickets.zalnovio.example/1",
				shadowOf(mActivity).getNextStartedActivity().getStringExtra(InternalBrowserActivity.EXTRA_URL));
	}

	@Test
	public void emptyFeedShowsTheNoResultsView() {
		// Before the launch, the first item in the page's meta gets the feed id events-empty, so
		// the page loads that feed.
		AppRun.editAms(app -> AppRun.pageMeta(app, EVENTS_TYPE).getJSONArray("items").getJSONObject(0).getJSONObject("params").put("id", "events-empty"));
		View list = openPage();
		AppRun.until("the no-results view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppRun.texts(mActivity.findViewById(R.id.app_content)).contains("No upcoming events");
			}
		});
		// A count of 0 shows the adapter itself is empty, not just that no rows are on screen.
		assertEquals(0, ((AbsListView) list).getCount());
	}

	/**
	 * Starts the app and taps the events page in its navigation list.
	 *
	 * @return the list of the events
	 */
	private View openPage() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		// The list is looked up by adapter_view under what AppRun.openPage returns once the
		// EventsListFragment is shown.
		return AppRun.openPage(mActivity, EVENTS_TYPE, EventsListFragment.class).findViewById(R.id.adapter_view);
	}
}
