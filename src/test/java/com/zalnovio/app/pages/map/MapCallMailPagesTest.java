/*
 * Checks that the map, call-us and mail-us pages each end by starting an outside activity, read
 * back through Robolectric's shadow of the activity. The map test wraps the injected IAppData in a
 * dynamic proxy whose getMapDisplayer returns a recording IMapDisplay. That display forwards to
 * the real displayer, so the test sees the title and markers the page hands over before the places
 * dialog and the maps intent follow. open() taps a page, polls until an intent has been started
 * and then takes it.
 */
package com.zalnovio.app.pages.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sample app's map ("Find Us"), call us and mail us pages, opened from the app's navigation:
 * each hands its feed to an outside app.
 */
@RunWith(RobolectricTestRunner.class)
public class MapCallMailPagesTest {

	/**
	 * Page types passed to AppRun.tapPage.
	 */
	private static final String MAP_TYPE = "944bf34c-0474-402a-8180-70c3fa2cbce8";
	private static final String CALL_US_TYPE = "308af5fa-e91b-d7e7-1926-acfea8f266dc";
	private static final String MAIL_US_TYPE = "ec79d314-f6aa-f396-a651-3f9b3344dd99";

	private ConduitFragAct mActivity;

	@Test
	public void mapPageHandsItsMarkersToTheDisplayWhichOpensTheMapsApp() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		// The app's own display, seen on its way: what the page hands it
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		List<IMapDisplay.MapMarker> shown = new ArrayList<IMapDisplay.MapMarker>();
		List<String> titles = new ArrayList<String>();
		IMapDisplay display = (activity, title, markers) -> {
			titles.add(title);
			shown.addAll(markers);
			return appData.getMapDisplayer().showMap(activity, title, markers);
		};
		// Only getMapDisplayer is intercepted; every other method runs on appData, and an
		// InvocationTargetException is unwrapped so callers see the original exception.
		Injector.getInstance().registerInjection(IAppData.class, (IAppData) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAppData.class }, (proxy, method, args) -> {
					if (method.getName().equals("getMapDisplayer")) {
						return display;
					}
					try {
						return method.invoke(appData, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));

		// Two places: the maps app opens the one chosen from their list
		AppRun.tapPage(mActivity, MAP_TYPE);
		AppRun.until("the list of places", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog places = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[Zalnovio Café, 3 Quay Lane, Gosport]", Arrays.toString(places.getItems()));
		// Item 1 is the second place, so the maps intent below carries its coordinates, to six
		// decimals, and its URL-encoded address, while marker 0 is checked separately.
		places.clickOnItem(1);
		Intent maps = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("[Find Us]", titles.toString());
		// Both places reach the display in one call.
		assertEquals(2, shown.size());
		IMapDisplay.MapMarker marker = shown.get(0);
		// Doubles are compared within 1e-9.
		assertEquals(50.7989, marker.getLatitude(), 1e-9);
		assertEquals(-1.0912, marker.getLongitude(), 1e-9);
		assertEquals("Zalnovio Café", marker.getTitle());
		assertEquals("12 Harbour Street, Portsmouth", marker.getAddress());
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("geo:50.795200,-1.118700?q=50.795200%2C-1.118700(3%20Quay%20Lane%2C%20Gosport)", maps.getDataString());
	}

	@Test
	public void callUsDialsAndMailUsWritesToThePagesAddress() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);

		Intent dial = open(CALL_US_TYPE);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+44 23 9200 0000", dial.getDataString());

		Intent mail = open(MAIL_US_TYPE);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "hello@zalnovio.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/**
	 * Taps the page of the type in the navigation list.
	 *
	 * @return the intent it started
	 */
	private Intent open(String type) {
		AppRun.tapPage(mActivity, type);
		// peekNextStartedActivity does not consume the intent; getNextStartedActivity below does,
		// so the next open() waits for a new intent.
		AppRun.until("an intent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(mActivity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(mActivity).getNextStartedActivity();
	}
}
