package com.zalnovio.app.data.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.zalnovio.app.adm.AmazonADMMessageHandler;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.backend.Backend;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The user report: the device registers for push, and once it has an id, one post to UMS_USER_POST
 * carries it with the push provider of the branch taken (1 GCM, 2 ADM on Kindle).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportUserLoginTest {

	private Application mApp;

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// A new report per application: the singleton keeps the context it was made with.
		Field instance = ReportUserLogin.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		final boolean[] mapLoaded = new boolean[1];
		Injector.getInstance().inject(IServiceMap.class).getServiceMap(Backend.serviceMapUrl(), new CallBack<JSONObject>() {
			public void success(JSONObject result) {
				mapLoaded[0] = true;
			}

			public void fail(String errorMsg) {
			}
		});
		waitFor(mapLoaded);
		Backend.reset();
	}

	@Test
	public void gcmRegistrationThenPost() throws Exception {
		ReportUserLogin.getInstance(mApp).notifyLogin();
		JSONObject body = waitForPost();

		String pushId = PreferencesWrapper.getStringValue("registration_id");
		assertFalse(pushId == null || pushId.isEmpty());
		assertEquals(pushId, body.getString("pushId"));
		assertEquals(1, body.getInt("pushProviderId"));
	}

	@Test
	public void kindleRegistersWithAdmThenPosts() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		ReportUserLogin.getInstance(mApp).notifyLogin();

		// ADM answers through the app's handler service, which the system would start.
		Intent registration = null;
		long end = System.currentTimeMillis() + 10000;
		while (registration == null && System.currentTimeMillis() < end) {
			registration = shadowOf(mApp).getNextStartedService();
			Thread.sleep(10);
		}
		assertNotNull(registration);
		assertTrue(Backend.posted("UMS_USER_POST").isEmpty());
		Robolectric.buildService(AmazonADMMessageHandler.class, registration).create().startCommand(0, 1);
		JSONObject body = waitForPost();

		assertEquals(new ADM(mApp).getRegistrationId(), body.getString("pushId"));
		assertEquals(2, body.getInt("pushProviderId"));
	}

	private JSONObject waitForPost() throws Exception {
		List<JSONObject> posts = Backend.posted("UMS_USER_POST");
		long end = System.currentTimeMillis() + 10000;
		while (posts.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			posts = Backend.posted("UMS_USER_POST");
		}
		assertEquals(1, posts.size());
		return posts.get(0).getJSONObject("body");
	}

	private static void waitFor(boolean[] flag) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!flag[0] && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(flag[0]);
	}
}
