/*
 * Drives the app from launch through three features: the settings screen's EULA entry, the
 * internal browser reached from a page's link button, and the activity's input box. The tests
 * share mActivity; openSettings and openPage start it through AppRun and wait until it shows, and
 * openPage reuses an activity that is already running. Activities that the app starts are taken as
 * intents from the Robolectric shadow and built by hand, because Robolectric only records them.
 * The web view is driven by calling its WebViewClient directly, as the page's navigation would.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.backend.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * From the app's start: the menu's settings with the brand's EULA, a link in the internal
 * browser, and the input box that the web layer shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBrowserInputTest {

	/** The second sample app: its brand has no EULA */
	private static final String APP_WITHOUT_EULA = "5bc37fd5-ee0d-4431-8ba2-2e591c269b10";
	/**
	 * Page types that openPage taps in the navigation: the first opens a page with the link
	 * button, the second is only a page to go to while the input box is open.
	 */
	private static final String ABOUT_US_TYPE = "a0553c48-1bd2-4ea9-96f4-771644b069f5";
	private static final String REPORTS_TYPE = "472a77d1-f9c3-4647-a3aa-d77a01852ee1";

	/**
	 * Null when each test starts, so openPage launches the app only if an earlier step has not
	 * done so.
	 */
	private ConduitFragAct mActivity;

	/** The engine outlives the test's application: the next one starts without this app id. */
	@After
	public void tearDown() {
		AppEngine.getInstance().resetAppId();
	}

	@Test
	public void settingsShowTheEulaEntryWithTheAppsLink() {
		// An intent without KEY_APP_ID starts the default app, whose brand carries a EULA link.
		Preference eula = openSettings(new Intent()).findPreference(SettingsScreen.KEY_EULA_URL);
		assertNotNull(eula);
		assertEquals(Intent.ACTION_VIEW, eula.getIntent().getAction());
		// The URL comes from the default app's data, passed unchanged into the VIEW intent.
		assertEquals("https://zalnovio.example/terms", eula.getIntent().getDataString());
	}

	@Test
	public void settingsOfAnAppWithoutEulaHaveNoEntry() {
		// KEY_APP_ID switches the launch to the second sample app, so the entry must be missing,
		// not just empty.
		SettingsScreen settings = openSettings(new Intent().putExtra(ConduitFragAct.KEY_APP_ID, APP_WITHOUT_EULA));
		assertNull(settings.findPreference(SettingsScreen.KEY_EULA_URL));
	}

	@Test
	public void linkOpensInTheInternalBrowserWhichGoesBackForwardAndOutside() {
		View page = openPage(ABOUT_US_TYPE);
		page.findViewById(R.id.link_button).performClick();
		// The click only records the intent; the browser is then built from that intent so that it
		// receives the same extras.
		Intent open = shadowOf(mActivity).getNextStartedActivity();
		InternalBrowserActivity browser = Robolectric.buildActivity(InternalBrowserActivity.class, open).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.internal_browser_webView);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://zalnovio.example", shadow.getLastLoadedUrl());

		// A link in the page stays in the browser; back and forward follow the history
		shadow.pushEntryToHistory("https://zalnovio.example");
		// Called as the web view would call it for a tapped link; the browser loads it in place,
		// so the last loaded URL changes.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://zalnovio.example/menu");
		assertEquals("https://zalnovio.example/menu", shadow.getLastLoadedUrl());
		// The shadow reports canGoBack and canGoForward from the entries pushed here, so the two
		// pushes give a history of two with /menu current.
		shadow.pushEntryToHistory("https://zalnovio.example/menu");
		// The buttons are checked only after onPageFinished, where the browser refreshes their
		// enabled state from that history.
		shadow.getWebViewClient().onPageFinished(web, "https://zalnovio.example/menu");
		View back = browser.findViewById(R.id.internal_browser_back_button);
		View forward = browser.findViewById(R.id.internal_browser_forward_button);
		assertTrue(back.isEnabled() && !forward.isEnabled());
		back.performClick();
		// After back the current entry is the first one, so back turns off and forward turns on
		// once the page finishes again.
		shadow.getWebViewClient().onPageFinished(web, "https://zalnovio.example");
		assertTrue(!back.isEnabled() && forward.isEnabled());
		forward.performClick();
		// Exactly one call each: a second refresh or double click would show up here.
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());

		// After going forward the current page is /menu again, and that URL is handed to a VIEW
		// intent outside the app.
		browser.findViewById(R.id.internal_browser_open_in_native_browser).performClick();
		Intent outside = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://zalnovio.example/menu", outside.getDataString());

		// A cimp:// link closes the browser, unless it asks to keep it open
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "cimp://keepOpen/cart");
		// The keepOpen host leaves the activity running, while the done host makes it finish.
		assertFalse(browser.isFinishing());
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "cimp://done/cart");
		assertTrue(browser.isFinishing());

		// A document goes through the viewer
		String pdf = Backend.baseUrl() + "/files/docs/menu.pdf";
		// A new browser gets the document URL directly through EXTRA_URL rather than a page link.
		InternalBrowserActivity doc = Robolectric.buildActivity(InternalBrowserActivity.class,
				new Intent().putExtra(InternalBrowserActivity.EXTRA_URL, pdf)).setup().get();
		// The document URL is appended unencoded to the viewer prefix, for example the viewer
		// prefix followed by the backend base URL and /files/docs/menu.pdf.
		assertEquals(Utils.Navigation.GOOGLE_PDF_VIEWER_URL + pdf,
				shadowOf((WebView) doc.findViewById(R.id.internal_browser_webView)).getLastLoadedUrl());
	}

	@Test
	public void inputBoxReturnsTheTypedTextAndCancelReturnsNothing() {
		// Launched here rather than through openPage, so the later openPage call reuses this
		// activity.
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		List<String> answers = new ArrayList<String>();
		// The callback collects each answer; an empty list afterwards means it was never called,
		// not even with null.
		mActivity.showInputBox("Your comment", "", null, answers::add);
		// The box appears asynchronously, so the test waits for its EditText before typing.
		AppRun.until("the input box", () -> mActivity.findViewById(R.id.input_box_et) != null);
		((EditText) mActivity.findViewById(R.id.input_box_et)).setText("Great coffee");
		mActivity.findViewById(R.id.input_box_send_btn).performClick();
		// The list's text shows exactly one answer, holding the typed text unchanged.
		assertEquals("[Great coffee]", answers.toString());

		// Hidden and awaited so that the second showInputBox starts from no box on screen.
		mActivity.hideInputBox();
		AppRun.until("the input box to go", () -> mActivity.findViewById(R.id.input_box_et) == null);

		// Going to a page cancels it: the box goes, nothing is returned
		answers.clear();
		mActivity.showInputBox("Your comment", "", null, answers::add);
		AppRun.until("the input box", () -> mActivity.findViewById(R.id.input_box_et) != null);
		((EditText) mActivity.findViewById(R.id.input_box_et)).setText("Never sent");
		// mActivity is already set, so this only taps the page; the navigation must remove the box
		// without sending "Never sent".
		openPage(REPORTS_TYPE);
		AppRun.until("the input box to go", () -> mActivity.findViewById(R.id.input_box_et) == null);
		assertTrue(answers.isEmpty());
	}

	/**
	 * Launches with the given intent and opens settings from the options menu. The SettingsScreen
	 * is built with setup, so it is created, started and resumed before its preferences are read.
	 */
	private SettingsScreen openSettings(Intent start) {
		mActivity = AppRun.launch(start).get();
		AppRun.untilShown(mActivity);
		shadowOf(mActivity).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(mActivity).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsScreen.class, settings).setup().get();
	}

	/** Starts the app (unless started) and taps the page of the type in its navigation. */
	private View openPage(String type) {
		if (mActivity == null) {
			mActivity = AppRun.launch(new Intent()).get();
			AppRun.untilShown(mActivity);
		}
		return AppRun.openPage(mActivity, type, Fragment.class);
	}
}
