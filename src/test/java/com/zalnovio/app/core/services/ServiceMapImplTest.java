/*
 * Tests how IServiceMap loads, caches and answers service entries from the test backend. setUp
 * clears the cache directory, re-creates the Injector and resets Backend. One test checks a
 * fetched entry and then a new instance answering from the cache. The other checks that server
 * failures and an unreadable cached copy each lead to a single failed callback.
 */
package com.zalnovio.app.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceMapImplTest {

	@Before
	public void setUp() {
		ServiceTestSupport.setUp();
	}

	@Test
	public void fetchesCachesAndAnswersEntries() throws Exception {
		IServiceMap map = ServiceTestSupport.loadServiceMap();
		IServiceMap.IServiceMapEntry entry = map.getServiceEntry("AMS_APP_GET");
		// Entry URLs keep their braces as placeholders; filling them in is left to UrlGenerator.
		assertEquals(Backend.baseUrl() + "/svc/AMS_APP_GET?appId={appId}&deviceType={deviceType}&appVersion={appVersion}", entry.getUrl());
		assertEquals("GET", entry.getMethod());
		assertEquals(3600, entry.getReloadInterval());
		// An unknown service name gives null rather than an exception.
		assertNull(map.getServiceEntry("NO_SUCH_SERVICE"));

		// A new instance answers at once from the cached map, without asking the server.
		Injector.getInstance().init(RuntimeEnvironment.getApplication());
		map = Injector.getInstance().inject(IServiceMap.class);
		ServiceTestSupport.Answers answers = new ServiceTestSupport.Answers();
		map.getServiceMap(Backend.serviceMapUrl(), answers);
		// Checked without awaiting: the cached map answers synchronously within getServiceMap.
		assertEquals(1, answers.mAnswers.size());
		assertTrue(answers.mSuccess.get(0));
		assertEquals(entry.getUrl(), map.getServiceEntry("AMS_APP_GET").getUrl());
	}

	@Test
	public void failedOrUnreadableMapFailsTheCallback() throws Exception {
		// A URL of its own, which the app's own start (ConduitApplication) does not cache meanwhile.
		String url = Backend.serviceMapUrl() + "?test=failures";
		// Two kinds of failure: an HTTP 500, and a response the map cannot read.
		for (int status : new int[] {500, Backend.UNREADABLE}) {
			Backend.refuse("SERVICE_MAP", status);
			ServiceTestSupport.Answers answers = new ServiceTestSupport.Answers();
			Injector.getInstance().inject(IServiceMap.class).getServiceMap(url, answers);
			ServiceTestSupport.await(answers, 1);
			assertFalse(answers.mSuccess.get(0));
		}

		// An unreadable cached copy fails too, without a fetch.
		Backend.refuse("SERVICE_MAP", 0);
		// The copy is fresh for another 60 s, so the map reads it instead of fetching, and parsing
		// "not json" fails.
		Injector.getInstance().inject(ICacheManager.class).setItem(new ICacheManager.CacheItem(url, "not json", System.currentTimeMillis() + 60000));
		ServiceTestSupport.Answers answers = new ServiceTestSupport.Answers();
		Injector.getInstance().inject(IServiceMap.class).getServiceMap(url, answers);
		// One synchronous answer, which is a failure.
		assertEquals(1, answers.mAnswers.size());
		assertFalse(answers.mSuccess.get(0));
	}
}
