package com.zalnovio.app;

import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.backend.Backend;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The application of the tests: Robolectric takes "Test" + the manifest's application class, from
 * the same package, in its place. Each test gets a new application, but the app's singletons and
 * threads live on in the one sandbox of the test JVM; what a new process would not have is dropped
 * here, so that one test's app does not act in the next.
 */
public class TestConduitApplication extends ConduitApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		// The engine still holds the app id that an earlier test's launch set: the service map load
		// that onCreate starts would go on to load that app behind this test (observers told, push
		// registered, the user posted). A new process has no app id yet.
		AppEngine.getInstance().resetAppId();
		// Nor the default params (appId...) that the engine gave the service URLs.
		try {
			// UrlGenerator keeps its singleton in the static field mInstance. Renaming that field
			// makes every application start fail with IllegalStateException.
			Field generator = UrlGenerator.class.getDeclaredField("mInstance");
			generator.setAccessible(true);
			generator.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The stand-in serves every test, started before the app's first load; a refusal or posts an
		// earlier test left are dropped.
		Backend.start();
		Backend.reset();
		// Runs last because the app's onCreate starts the service map load. That load must find no
		// app id, no old URL generator, and a started, reset backend.
		super.onCreate();
	}

	/**
	 * Empty on purpose: all per-test cleanup happens in onCreate and afterTest.
	 */
	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	/**
	 * The test's activities are never destroyed: the banner rotation of this app's ad manager would
	 * run on, asking for ads in later tests. The app stops it in its activity's onDestroy.
	 */
	@Override
	public void afterTest(Method method) {
		IAdManager ads = Injector.getInstance().inject(IAdManager.class);
		// Null when no ad manager was registered, so stop is skipped.
		if (ads != null) {
			ads.stop();
		}
	}
}
