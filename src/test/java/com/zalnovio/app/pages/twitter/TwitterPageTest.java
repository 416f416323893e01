package com.zalnovio.app.pages.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sample app's Twitter page (its first feed: the user feed twitter-feed-1), opened from the
 * app's navigation. Native graphics give the text real glyph widths, so a touch finds its link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterPageTest {

	private static final String TWITTER_TYPE = "4a951396-8e59-41d8-8425-fd9921a19096";

	private ConduitFragAct mActivity;

	@Test
	public void userFeedShowsItsHeaderAndTweets() {
		ListView list = openPage();
		View header = list.findViewById(R.id.twitter_list_header_root);
		assertEquals("Zalnovio Café", text(header, R.id.twitter_list_header_screen_name));
		assertEquals("Follow", text(header, R.id.twitter_list_header_user_follow_btn));
		assertEquals("27", text(header, R.id.twitter_list_header_tweets_number));
		assertEquals("Followers", text(header, R.id.twitter_list_header_followers_string));

		View first = row(list, 0);
		assertEquals("Zalnovio Café", text(first, R.id.twitter_list_item_screen_name));
		assertEquals("@zalnovio", text(first, R.id.twitter_list_item_user_name));
		assertEquals("User tweet 1: fresh beans today http://zalnovio.example with @harbourbakery #coffee",
				text(first, R.id.twitter_list_item_description));
		assertEquals(View.GONE, first.findViewById(R.id.retweeter_name_container).getVisibility());
		// Row 1 is a retweet, so its retweeter's name shows, unlike row 0's.
		assertEquals("Harbour Bakery", text(row(list, 1), R.id.retweeter_name));
		assertTrue(row(list, 1).findViewById(R.id.retweeter_name_container).isShown());

		// The header's chooser (selectionType 2) shows the page's second feed and names it
		View chooser = mActivity.findViewById(R.id.feed_selection_area);
		assertTrue(chooser.isClickable() && chooser.findViewById(R.id.description).isShown());
		chooser.performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		untilFeedShows("Search tweet 1: fresh beans today http://zalnovio.example #coffee");
		assertEquals("#zalnovio", text(chooser, R.id.description));
	}

	@Test
	public void tweetOpensItsDetailsWhoseLinkMentionAndHashtagOpen() throws Exception {
		ListView list = openPage();
		// A finger on the tweet's row (on its text)
		View text = row(list, 0).findViewById(R.id.twitter_list_item_description);
		int[] at = new int[2];
		text.getLocationInWindow(at);
		int[] listAt = new int[2];
		list.getLocationInWindow(listAt);
		// The middle of the text view, in the list's own coordinates, since the list receives the
		// touch.
		float x = at[0] - listAt[0] + text.getWidth() / 2f;
		float y = at[1] - listAt[1] + text.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down then up 50 ms later reads as a tap, not a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		View details = untilShown(TwitterDetailsFragment.class);
		assertEquals("@zalnovio", text(details, R.id.twitter_list_header_user_name));
		assertEquals(View.GONE, details.findViewById(R.id.twitter_details_retweeter_container).getVisibility());

		// A web link opens in the internal browser
		tap((TextView) details.findViewById(R.id.twitter_details_page_description), "http://zalnovio.example");
		Intent browser = shadowOf(mActivity).getNextStartedActivity();
		assertNotNull("the link opened nothing", browser);
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://zalnovio.example", browser.getStringExtra(InternalBrowserActivity.EXTRA_URL));

		// A mention opens that user's feed with its header (links take one tap in 300 ms of real time)
		Thread.sleep(400);
		tap((TextView) details.findViewById(R.id.twitter_details_page_description), "@harbourbakery");
		View user = untilFeedShows("Bakery tweet 1: sourdough out of the oven");
		assertEquals("Harbour Bakery", text(user, R.id.twitter_list_header_screen_name));
		assertEquals("@harbourbakery", text(user, R.id.twitter_list_header_user_name));

		// Back on the tweet, its hashtag opens the search feed with the query as its header
		mActivity.getSupportFragmentManager().popBackStackImmediate();
		details = untilShown(TwitterDetailsFragment.class);
		Thread.sleep(400);
		tap((TextView) details.findViewById(R.id.twitter_details_page_description), "#coffee");
		View query = untilFeedShows("Coffee tweet 1: a flat white by the harbour");
		assertEquals("#coffee", text(query, R.id.twitter_list_header_query));
	}

	/**
	 * Touches the text view where the layout puts the middle of the text, as a finger on the link
	 * would.
	 */
	private static void tap(TextView view, String text) {
		// Finds the first occurrence only.
		int start = view.getText().toString().indexOf(text);
		assertTrue(view.getText().toString(), start >= 0);
		Layout layout = view.getLayout();
		// Offset start + 1 lies inside the link, so the line found is the one holding it.
		int line = layout.getLineForOffset(start + 1);
		int x = 0;
		// Moves right one pixel at a time until the nearest offset passes start, which puts x
		// inside the link's first character.
		while (layout.getOffsetForHorizontal(line, x) <= start) {
			x++;
		}
		// Layout coordinates leave out padding, so the top padding is added here and the left
		// padding in the events.
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + view.getTotalPaddingLeft(), y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + view.getTotalPaddingLeft(), y, 0));
	}

	private View untilShown(final Class<? extends Fragment> type) {
		AppRun.until(type.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				// A height above 0 means the view is laid out, so its text has a layout to touch.
				return type.isInstance(shown) && shown.isVisible() && shown.getView().getHeight() > 0;
			}
		});
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
	}

	/**
	 * Waits for a Twitter list whose first tweet has the text; answers the list's view.
	 */
	private View untilFeedShows(final String firstTweet) {
		AppRun.until("the feed of " + firstTweet, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				// Every feed uses this fragment class, so the feed is told apart by its first
				// tweet.
				if (!(shown instanceof TwitterListFragment) || !shown.isVisible()) {
					return false;
				}
				ListView list = (ListView) shown.getView().findViewById(R.id.adapter_view);
				View first = row(list, 0);
				// The row is null until the list has laid out its rows.
				return first != null && firstTweet.equals(text(first, R.id.twitter_list_item_description));
			}
		});
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
	}

	/**
	 * Starts the app, taps the Twitter page in the navigation list and waits for its first tweets.
	 */
	private ListView openPage() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		AppRun.openPage(mActivity, TWITTER_TYPE, TwitterListFragment.class);
		return (ListView) untilFeedShows("User tweet 1: fresh beans today http://zalnovio.example with @harbourbakery #coffee")
				.findViewById(R.id.adapter_view);
	}

	/**
	 * @return the shown row of the tweet at the position
	 */
	private static View row(ListView list, int position) {
		// Header views come before the tweets, and getChildAt counts only rows on screen. With one
		// header and nothing scrolled, tweet 0 is child 1.
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
