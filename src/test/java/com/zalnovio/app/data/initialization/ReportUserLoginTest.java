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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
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

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// A new report per application: the singleton keeps the context it was made with.
		Field instance = ReportUserLogin.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The field is static, so the target object is null.
		instance.set(null, null);
		final boolean[] mapLoaded = new boolean[1];
		// The map has loaded before the reset below, so the backend's record of calls starts after
		// it.
		Injector.getInstance().inject(IServiceMap.class).getServiceMap(Backend.serviceMapUrl(), new CallBack<JSONObject>() {
			public void success(JSONObject result) {
				mapLoaded[0] = true;
			}

			public void fail(String errorMsg) {
			}
		});
		waitFor(mapLoaded);
		Backend.reset();
		// No push id yet: a registration that an earlier test's load started may have answered here.
		PreferencesWrapper.removeValue("registration_id", true);
	}

	@Test
	public void gcmRegistrationThenPost() throws Exception {
		ReportUserLogin.getInstance(mApp).notifyLogin();
		String[] pushId = new String[1];
		long end = System.currentTimeMillis() + 10000;
		// The assignment inside the condition keeps the last value read. After 10 s without an id,
		// the loop ends and the assertion below fails.
		while ((pushId[0] = PreferencesWrapper.getStringValue("registration_id")) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A null or an empty id both mean no registration.
		assertFalse(pushId[0] == null || pushId[0].isEmpty());
		JSONObject post = waitForPost(pushId[0]);
		assertEquals(1, post.getInt("pushProviderId"));
		// this device's id, which the app makes once at its first start
		assertEquals(PreferencesWrapper.getStringValue("device_udid"), post.getString("deviceId"));
	}

	@Test
	public void kindleRegistersWithAdmThenPosts() throws Exception {
		// With the manufacturer "Amazon", the report takes the ADM branch, pushProviderId 2.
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
		// Robolectric only records a started service, so the handler is built and started here by
		// hand.
		Robolectric.buildService(AmazonADMMessageHandler.class, registration).create().startCommand(0, 1);

		// The post must carry the id that ADM holds after the handler ran.
		assertEquals(2, waitForPost(new ADM(mApp).getRegistrationId()).getInt("pushProviderId"));
	}

	/**
	 * @return the one post that carries the push id
	 */
	private JSONObject waitForPost(String pushId) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		long end = System.currentTimeMillis() + 10000;
		while (found.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			// The whole list is scanned again each round. Matching on the push id skips posts made
			// for other registrations.
			for (JSONObject post : Backend.posted("UMS_USER_POST")) {
				if (pushId.equals(post.getJSONObject("body").optString("pushId"))) {
					found.add(post.getJSONObject("body"));
				}
			}
		}
		// Exactly one post is expected. Two posts with the same id found in one scan fail here.
		assertEquals(1, found.size());
		return found.get(0);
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
