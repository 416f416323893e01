package com.zalnovio.app.core.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnovio.app.core.Injector;
import com.zalnovio.backend.Backend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the service tests share: a fresh Injector on the test's application, the backend
 * stand-in, a callback that records its answers, and waiting on the main looper.
 */
class ServiceTestSupport {

	/** Records every answer of a callback: a JSONObject for success, the message for fail. */
	static class Answers implements CallBack<JSONObject> {
		/**
		 * Both lists grow together, so index i of one matches index i of the other.
		 */
		List<Object> mAnswers = new ArrayList<Object>();
		List<Boolean> mSuccess = new ArrayList<Boolean>();

		@Override
		public void success(JSONObject result) {
			mAnswers.add(result);
			mSuccess.add(true);
		}

		@Override
		public void fail(String errorMsg) {
			mAnswers.add(errorMsg);
			mSuccess.add(false);
		}

		/**
		 * Only valid for a success answer. A failure answer is a String and the cast throws.
		 */
		JSONObject json(int i) {
			return (JSONObject) mAnswers.get(i);
		}
	}

	static void setUp() {
		// The cache is cleared before the Injector is re-initialized, so the new services find no
		// maps or responses from earlier tests.
		deleteAll(RuntimeEnvironment.getApplication().getCacheDir());
		Injector.getInstance().init(RuntimeEnvironment.getApplication());
		Backend.reset();
	}

	private static void deleteAll(File file) {
		// listFiles returns null for a missing path or a non-directory. Children are deleted depth
		// first so each directory is empty when its delete runs. The top directory itself stays.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
				child.delete();
			}
		}
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Checked before idling, so the call fails once 10 s pass without the condition.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to post their results to the main looper.
			Thread.sleep(10);
		}
	}

	static void await(final Answers answers, final int count) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answers.mAnswers.size() >= count;
			}
		});
	}

	/** Loads the stand-in's service map through the shared IServiceMap. */
	static IServiceMap loadServiceMap() throws Exception {
		IServiceMap map = Injector.getInstance().inject(IServiceMap.class);
		Answers answers = new Answers();
		map.getServiceMap(Backend.serviceMapUrl(), answers);
		await(answers, 1);
		// For a failure the message is the answer itself, which is the error text.
		assertTrue(String.valueOf(answers.mAnswers.get(0)), answers.mSuccess.get(0));
		return map;
	}
}
