/*
 * Tests IServices.executeService against the test backend for AMS_APP_GET, one executeType per
 * case. setUp loads the service map and builds mUrl, the service's URL with this test's params
 * filled in. That URL is the cache key the service uses, so tests can seed or inspect the cache
 * under it. The answers' dataSource shows where they came from: 2 for the network, 0 for a fresh
 * cache entry, 1 for a stale one.
 */
package com.zalnovio.app.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.ICacheManager.CacheItem;
import com.zalnovio.backend.Backend;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesImplTest {

	// Not the app that ConduitApplication loads meanwhile, so its start does not write these cache entries.
	private static final String APP_ID = "5bc37fd5-ee0d-4431-8ba2-2e591c269b10";
	private static final String SERVICE = "AMS_APP_GET";

	private IServices mServices;
	private ICacheManager mCache;
	private String mUrl;

	@Before
	public void setUp() throws Exception {
		ServiceTestSupport.setUp();
		IServiceMap map = ServiceTestSupport.loadServiceMap();
		mServices = Injector.getInstance().inject(IServices.class);
		mCache = Injector.getInstance().inject(ICacheManager.class);
		// Built from the same template and params that run passes, so it matches the key
		// executeService caches under.
		mUrl = UrlGenerator.getInstance().generateUrl(map.getServiceEntry(SERVICE).getUrl(), params());
	}

	private static JSONObject params() throws Exception {
		return new JSONObject().put("appId", APP_ID).put("appVersion", "1.0");
	}

	/**
	 * The null arguments are left unset in every case; only executeType varies.
	 */
	private ServiceTestSupport.Answers run(int executeType) throws Exception {
		ServiceTestSupport.Answers answers = new ServiceTestSupport.Answers();
		mServices.executeService(SERVICE, params(), answers, null, executeType, null);
		return answers;
	}

	@Test
	public void runsServiceOnGeneratedUrlAndCachesTheAnswer() throws Exception {
		// Type 2 goes to the network, so the answer only comes after awaiting.
		ServiceTestSupport.Answers answers = run(2);
		ServiceTestSupport.await(answers, 1);
		assertTrue(answers.mSuccess.get(0));
		assertEquals(2, answers.json(0).getInt("dataSource"));
		assertEquals(APP_ID, answers.json(0).getJSONObject("data").getString("id"));
		// Kept under the generated URL, fresh for the service's maxAge (seconds).
		CacheItem item = mCache.getItem(mUrl);
		assertEquals(APP_ID, new JSONObject(item.getResponse()).getString("id"));
		// 3000 * 1000L is 3,000,000 ms, so the entry must stay fresh for at least 3000 s from now.
		assertTrue(item.getExpirationTime() > System.currentTimeMillis() + 3000 * 1000L);

		// executeType 0 with a fresh copy: answered at once from the cache, no request.
		answers = run(0);
		assertEquals(1, answers.mAnswers.size());
		assertEquals(0, answers.json(0).getInt("dataSource"));
		assertEquals(APP_ID, answers.json(0).getJSONObject("data").getString("id"));
	}

	@Test
	public void staleCacheAnswersFirstThenRefreshes() throws Exception {
		// Expired 1 s ago, so the entry is stale but still present.
		mCache.setItem(new CacheItem(mUrl, "{\"id\":\"old\"}", System.currentTimeMillis() - 1000));
		ServiceTestSupport.Answers answers = run(1);
		// The stale copy answers synchronously, before any request completes.
		assertEquals(1, answers.mAnswers.size());
		assertEquals(1, answers.json(0).getInt("dataSource"));
		assertEquals("old", answers.json(0).getJSONObject("data").getString("id"));
		ServiceTestSupport.await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Waits until the background refresh overwrites the entry with the server's app
				// data.
				return new JSONObject(mCache.getItem(mUrl).getResponse()).getString("id").equals(APP_ID);
			}
		});
		// The refresh only updates the cache.
		assertEquals(1, answers.mAnswers.size());
		assertTrue(mCache.getItem(mUrl).getExpirationTime() > System.currentTimeMillis());
	}

	@Test
	public void networkFailureFallsBackToCacheOnlyForType3() throws Exception {
		// With no cache entry yet, the refused request has nothing to fall back to.
		Backend.refuse(SERVICE, 500);
		ServiceTestSupport.Answers answers = run(3);
		ServiceTestSupport.await(answers, 1);
		assertFalse(answers.mSuccess.get(0));

		// A stale entry is enough for type 3 to fall back to.
		mCache.setItem(new CacheItem(mUrl, "{\"id\":\"cached\"}", System.currentTimeMillis() - 1000));
		answers = run(3);
		ServiceTestSupport.await(answers, 1);
		assertTrue(answers.mSuccess.get(0));
		// The fallback marks itself with dataFrom instead of the dataSource used by the other
		// answers.
		assertEquals("responseFromCache", answers.json(0).getString("dataFrom"));
		assertEquals("cached", answers.json(0).getJSONObject("data").getString("id"));

		// Type 2 with the same stale entry and the same refusal still fails: it does not fall back
		// to the cache.
		answers = run(2);
		ServiceTestSupport.await(answers, 1);
		assertFalse(answers.mSuccess.get(0));
	}
}
