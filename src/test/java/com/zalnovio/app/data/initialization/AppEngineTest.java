package com.zalnovio.app.data.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.backend.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's load from the backend stand-in, as the launcher activity starts it: the application
 * has begun with the service map, the activity sets the app id and waits as an observer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEngineTest {

	private static final String APP_ID = "8d1dc5e3-90ae-4109-910f-846f8515f5c7";
	/** The second sample app: inline style template, fr-FR, the older navigation form */
	private static final String APP_ID_INLINE = "5bc37fd5-ee0d-4431-8ba2-2e591c269b10";

	/**
	 * Events are kept in arrival order, so "[loaded]" shows exactly one callback came and no
	 * "failed" came before it.
	 */
	private final List<String> mEvents = new ArrayList<String>();
	private final AppEngine.AppEngineObserver mObserver = new AppEngine.AppEngineObserver() {
		public void updateFinishUploadData() {
			mEvents.add("loaded");
		}

		public void appLoadingFailed() {
			mEvents.add("failed");
		}
	};

	@Before
	public void setUp() throws Exception {
		// The reset runs before the wait, so the service map load below runs against the backend's
		// starting state.
		Backend.reset();
		// The application's own service map load has ended once the map is cached.
		final ICacheManager cache = Injector.getInstance().inject(ICacheManager.class);
		waitFor(new Condition() {
			public boolean done() {
				return cache.getItem(Backend.serviceMapUrl()) != null;
			}
		});
		// The engine is a singleton. Without this, an app id left by a test in another class would
		// still be set.
		AppEngine.getInstance().resetAppId();
	}

	/**
	 * The engine outlives the test's application: without an app id, the next application's
	 * service map load starts no AMS load of its own.
	 */
	@After
	public void tearDown() {
		AppEngine.getInstance().resetAppId();
	}

	@Test
	public void loadsAppStyleAndTranslation() throws Exception {
		AppEngine engine = AppEngine.getInstance();
		// The observer is registered before the app id is set, so a load that ends at once still
		// reaches it.
		engine.registerObserver(mObserver);
		engine.setAppId(APP_ID);
		waitForEvent();

		assertEquals("[loaded]", mEvents.toString());
		assertEquals("Zalnovio Café", engine.getAms().getString("label"));
		// The template named by styleTemplateId, from the style service
		assertTrue(engine.getTemplate().has("punch"));
		LocalizationManager texts = LocalizationManager.getInstance();
		assertEquals("Retry", texts.getTranslatedString("{$ButtonRetry}", null, null));
		assertEquals("Nothing here yet", texts.getTranslatedString("HtmlTextNoItemsTitle", null, null));
		// The template's colours from the AMS colour theme: main #1E88E5 with 10% less lightness,
		// and the AMS custom colour replacing the template's link colour (accent #FF7043, -10%).
		LayoutApplier colors = LayoutApplier.getInstance();
		assertEquals(0xFF166DBA, colors.getDefaultBgColorForTag("clr_appHeaderAndroid_refresh"));
		assertEquals(0xFFFF4910, colors.getDefaultBgColorForTag("clr_contTypeB_lnkTxt"));
		// Text over the header is made light, main being darker than the threshold.
		assertEquals(0xFFEDF5FD, colors.getColorForTag("clr_appHeaderAndroid_txt", "default"));
	}

	@Test
	public void loadsInlineTemplateWithoutStyleCall() throws Exception {
		AppEngine engine = AppEngine.getInstance();
		engine.registerObserver(mObserver);
		engine.setAppId(APP_ID_INLINE);
		waitForEvent();

		assertEquals("[loaded]", mEvents.toString());
		// The AMS's own template
		assertEquals("", AppEngine.getInstance().getTemplate().getString("styleTemplateId"));
		assertEquals("Réessayer", LocalizationManager.getInstance().getTranslatedString("{$ButtonRetry}", null, null));
		assertEquals(0xFF4D362E, LayoutApplier.getInstance().getDefaultBgColorForTag("clr_appHeaderAndroid_refresh"));
	}

	@Test
	public void failedServiceMapReachesObserversAndRetryLoads() throws Exception {
		AppEngine engine = AppEngine.getInstance();
		// A service map address not cached yet, so it is fetched
		Backend.refuse("SERVICE_MAP", 500);
		engine.initialAppEngine(RuntimeEnvironment.getApplication(), "1.0", Backend.serviceMapUrl() + "?retry=1");
		engine.registerObserver(mObserver);
		waitForEvent();
		assertEquals("[failed]", mEvents.toString());

		// The app id is set only after the failure, so the retry has an id to load the AMS with.
		engine.setAppId(APP_ID);
		// A refusal code of 0 lets the retried service map fetch through. The "[loaded]" check
		// below depends on it.
		Backend.refuse("SERVICE_MAP", 0);
		// The list is cleared so the wait ends on the retry's own event, not on the earlier
		// "failed".
		mEvents.clear();
		engine.startRetryProcess();
		waitForEvent();
		assertEquals("[loaded]", mEvents.toString());
	}

	private void waitForEvent() throws InterruptedException {
		waitFor(new Condition() {
			public boolean done() {
				return !mEvents.isEmpty();
			}
		});
	}

	private interface Condition {
		boolean done();
	}

	/**
	 * Polls for up to 15 s. Each round idles the main looper so posted callbacks run. A condition
	 * that never holds fails with "timed out" instead of hanging.
	 */
	private static void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives work off the main looper time to move on between idles.
			Thread.sleep(10);
		}
		// Work the answer started (e.g. the push registration) settles on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
