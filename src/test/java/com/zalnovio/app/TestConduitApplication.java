package com.zalnovio.app;

import com.zalnovio.app.data.initialization.AppEngine;

/**
 * The application of the tests: Robolectric takes "Test" + the manifest's application class, from
 * the same package, in its place. Each test gets a new application, but the app's singletons live on
 * in the one sandbox of the test JVM: the engine still holds the app id an earlier test's launch
 * set, and the service map load that onCreate starts would go on to load that app in the background
 * of this test (observers told, push registered, the user posted). A new process has no app id yet.
 */
public class TestConduitApplication extends ConduitApplication {

	@Override
	public void onCreate() {
		AppEngine.getInstance().resetAppId();
		super.onCreate();
	}
}
