/*
 * Opens the sample app's about-us page and checks it. openPage launches ConduitFragAct, waits
 * until it is shown, and opens the page of ABOUT_US_TYPE, expecting an AboutUsFragment. Assertions
 * compare AppRun.texts of the page with an expected list, in order, and follow button clicks
 * through the shadow activity's next started activities. Two tests first change the AMS with
 * editAboutUs, before openPage. The change sets meta.isRtl and replaces the list of the page's
 * first item with items that hours() builds.
 */
package com.zalnovio.app.pages.aboutus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample app's about-us page, opened from the app's navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUsPageTest {

	/**
	 * Used both to open the page and, in editAboutUs, to find the page's meta in the AMS.
	 */
	private static final String ABOUT_US_TYPE = "a0553c48-1bd2-4ea9-96f4-771644b069f5";

	/**
	 * Set by openPage; the click assertions read the intents started from this activity.
	 */
	private ConduitFragAct mActivity;

	@Test
	public void itemsHoursAndLinksShowAsTheDataGives() {
		// The app name appears twice, and the specialities come as one text with line breaks
		// between entries.
		View page = openPage();
		assertEquals(Arrays.asList("Zalnovio Café", "Zalnovio Café", "A neighbourhood café and roastery.", "About",
				"We roast our own beans every morning and bake bread on site. Come in for breakfast, stay for lunch.",
				"Twitter", "Facebook", "Website", "Email", "Info",
				"Address", "12 Harbour Street, Portsmouth",
				"Specialities", "Espresso\nSourdough\nCinnamon buns",
				"Story",
				"Opening hours", "Mon-Fri", "07:00 - 18:00", "Sat, Sun", "08:00 - 16:00"), AppRun.texts(page));
		// The html item is a web view of its own
		assertTrue(findAll(page, android.webkit.WebView.class) == 1);

		// The Twitter button opens the link in InternalBrowserActivity through an extra, while the
		// email button starts an activity whose data is a mailto URI.
		page.findViewById(R.id.twitter_button).performClick();
		Intent open = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("https://twitter.example/zalnovio", open.getStringExtra(InternalBrowserActivity.EXTRA_URL));
		page.findViewById(R.id.email_button).performClick();
		assertEquals("mailto:hello@zalnovio.example", shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

	@Test
	public void infoShowsNameAndVersionAndItsShareStartsAShareIntent() {
		// The info page is built after the click, so the test waits for its container before
		// reading the name and the version.
		openPage().findViewById(R.id.info_button).performClick();
		AppRun.until("the info page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.findViewById(R.id.about_us_info_container) != null;
			}
		});
		assertEquals("Zalnovio Café", ((TextView) mActivity.findViewById(R.id.app_name)).getText().toString());
		assertEquals("v1.0", ((TextView) mActivity.findViewById(R.id.app_version)).getText().toString());
		// With the ads container gone, no ad area shows on the info page.
		assertEquals(View.GONE, mActivity.findViewById(R.id.ads_container).getVisibility());

		AppRun.addShareApp(mActivity);
		TextView share = (TextView) mActivity.findViewById(R.id.share_button_text);
		assertEquals("Share app", share.getText().toString());
		share.performClick();

		// The share button starts a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent with
		// the title and text.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("An app worth trying", shared.getStringExtra(Intent.EXTRA_TITLE));
		// The actual text is passed as the assertion message, so a failure shows what was shared.
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("I use Zalnovio Café and think you will like it."));
	}

	@Test
	public void rtlAppPicksRtlRowsAndHoursRulesGiveTheirLines() throws Exception {
		// Three hours items. The first is always open and gives "Open 24/7". The second lists days
		// 7,1,2,4,5,6 from 09:00 to 17:00 and shows as "Mon, Tue, Thu-Sun": day 3 is missing, so 4
		// to 7 join into one range, and 7 sorts to the end. The third has no hours and gives "No
		// opening hours given".
		editAboutUs(true, new JSONArray()
				.put(hours(true, new JSONArray()))
				.put(hours(false, new JSONArray().put(new JSONObject().put("days", new JSONArray("[7,1,2,4,5,6]"))
						.put("startHour", "09:00").put("endHour", "17:00"))))
				.put(hours(false, new JSONArray())));
		View page = openPage();
		assertEquals(Arrays.asList("Zalnovio Café", "Zalnovio Café", "A neighbourhood café and roastery.", "About",
				"We roast our own beans every morning and bake bread on site. Come in for breakfast, stay for lunch.",
				"Twitter", "Facebook", "Website", "Email", "Info",
				"Hours", "Open 24/7", "Hours", "09:00 - 17:00", "Mon, Tue, Thu-Sun", "Hours", "No opening hours given"),
				AppRun.texts(page));
		// Masking with HORIZONTAL_GRAVITY_MASK drops the vertical bits, so only the right
		// alignment of the rtl layout is compared.
		assertEquals(Gravity.RIGHT, ((TextView) page.findViewById(R.id.name)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// rtl rows: the icon after the texts
		ViewGroup item = (ViewGroup) ((ViewGroup) page.findViewById(R.id.about_us_actions)).getChildAt(1);
		// In an rtl row the icon is the last child, after the texts.
		assertTrue(item.getChildAt(item.getChildCount() - 1) instanceof ImageView);
	}

	@Test
	public void withoutItemsTheLinksMoveUnderTheDescription() throws Exception {
		// With no items and no rtl, the page has no info rows, so the link buttons show inside the
		// description.
		editAboutUs(false, new JSONArray());
		View page = openPage();
		ViewGroup description = (ViewGroup) page.findViewById(R.id.about_us_description);
		assertTrue(AppRun.texts(description).containsAll(Arrays.asList("Twitter", "Facebook", "Website", "Email", "Info")));
		assertEquals(0, ((ViewGroup) page.findViewById(R.id.about_us_actions)).getChildCount());
	}

	private View openPage() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		return AppRun.openPage(mActivity, ABOUT_US_TYPE, AboutUsFragment.class);
	}

	/**
	 * Makes the AMS answer, as it reaches the app, carry the rtl flag and these about-us items.
	 */
	private static void editAboutUs(boolean rtl, JSONArray items) {
		// The edit runs on the AMS JSON, setting the rtl flag in meta and swapping the list of the
		// page's first item.
		AppRun.editAms(app -> {
			app.getJSONObject("meta").put("isRtl", rtl);
			AppRun.pageMeta(app, ABOUT_US_TYPE).getJSONArray("items").getJSONObject(0).put("list", items);
		});
	}

	/**
	 * Builds an item of dataType "hours" with an empty icon, whose data carries the alwaysOpen
	 * flag and the hours rules.
	 */
	private static JSONObject hours(boolean alwaysOpen, JSONArray hours) throws Exception {
		return new JSONObject().put("dataType", "hours").put("title", "Hours").put("icon", "")
				.put("data", new JSONObject().put("alwaysOpen", alwaysOpen).put("hours", hours));
	}

	/**
	 * Counts the view itself and, through recursion into each ViewGroup, every descendant of the
	 * type; the first test uses it to require exactly one WebView.
	 */
	private static int findAll(View view, Class<?> type) {
		int count = type.isInstance(view) ? 1 : 0;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				count += findAll(((android.view.ViewGroup) view).getChildAt(i), type);
			}
		}
		return count;
	}
}
