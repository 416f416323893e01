package com.zalnovio.app.cplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.gallery.PhotoGalleryActivity;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugins as the page reaches them: through CordovaWebView's exec bridge in the app's activity,
 * answered in the page by cordova.callbackFromNative(id, success, status, message, keepCallback).
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest
{
	private ConduitFragAct mActivity;
	private CordovaWebView mWebView;
	private int mNextId = 0;
	
	
	@Before
	public void setUp()
	{
		// Built but not created: plugins that need no app screen run on a bare activity.
		mActivity = Robolectric.buildActivity(ConduitFragAct.class).get();
		Config.init(mActivity);
		mWebView = new CordovaWebView(mActivity);
	}
	
	/** Calls exec as the page does; returns the callback id. */
	private String exec(String service, String action, String args)
	{
		// The id is the service name plus a counter, unique within a test.
		String id = service + (++mNextId);
		((CordovaWebView.ExposedJsApi) shadowOf(mWebView).getJavascriptInterface(CordovaWebView.JS_BRIDGE_NAME))
				.exec(service, action, id, args);
		return id;
	}
	
	/** The script that answered the callback, waiting up to the timeout for it; null if none came. */
	private String answer(String id, long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		// The do-while checks at least once, so a timeout of 0 means "answered within one idle of
		// the main looper".
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			// Only the last evaluated script is seen. An earlier answer overwritten by a later one
			// is missed.
			String js = shadowOf(mWebView).getLastEvaluatedJavascript();
			// The prefix includes the closing quote and comma, so id "X1" never matches a script
			// for "X10".
			if (js != null && js.startsWith("cordova.callbackFromNative(\"" + id + "\","))
			{
				return js;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}
	
	/** The JSON object a successful answer carries. */
	private static JSONObject successMessage(String js) throws Exception
	{
		// The second argument of callbackFromNative is the success flag.
		assertTrue(js, js.contains("\",true,"));
		// Takes the text from the first '{' to the last '}', so the message must be a single
		// object.
		return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
	}
	
	@Test
	public void servicesPluginSendsServiceMap() throws Exception
	{
		// Up to 20 s, since the plugin answers only once the service map is loaded.
		JSONObject map = successMessage(answer(exec("ServicesPlugin", "onServiceMapChange", "[]"), 20000));
		assertEquals("AMS_APP_GET", map.getJSONArray("services").getJSONObject(0).getString("name"));
	}
	
	@Test
	public void deviceInfoExReportsDeviceInfo() throws Exception
	{
		// Timeout 0: the answer must come within one idle of the main looper.
		JSONObject info = successMessage(answer(exec("DeviceInfoEx", "getExtendedDeviceInfo", "[]"), 0));
		assertEquals("eng", info.getString("language"));
		assertEquals("phone", info.getString("layout"));
		assertEquals(35, info.getInt("osVersion"));
		assertTrue(!info.has("deviceVariant"));
	}
	
	@Test
	public void photoGalleryOpensGalleryFromPhotoList() throws Exception
	{
		// Through the app's own web view, once the app shows.
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		// The fragment's view (from a layout <fragment>) holds the web view.
		mWebView = (CordovaWebView) ((ViewGroup) mActivity.getWebViewFrag().getView()).getChildAt(0);
		assertEquals("file:///android_asset/www/index.html", shadowOf(mWebView).getLastLoadedUrl());
		String id = exec("PhotoGallery", "startGallery", "[1,["
				+ "{\"largeImage\":\"http://img/1.jpg\",\"title\":\"One\",\"photoTime\":0,"
				+ "\"shareInfo\":{\"title\":\"T\",\"emailSubject\":\"S\",\"fbDesc\":\"D\"}},"
				+ "{\"largeImage\":\"http://img/2.jpg\",\"title\":\"Two\"}]]");
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PhotoGalleryActivity.class.getName(), intent.getComponent().getClassName());
		// The first argument, 1, selects the second photo.
		assertEquals(1, intent.getIntExtra("SelectedImageIndex", -1));
		assertEquals("http://img/2.jpg", intent.getStringArrayExtra("ImageUrls")[1]);
		assertEquals("Two", intent.getStringArrayExtra("Titles")[1]);
		// A photo without a time gets an empty one, without share info no share texts.
		assertEquals("", intent.getStringArrayExtra("TimesArr")[1]);
		assertEquals("S", intent.getStringArrayExtra("ShareInfoSubjects")[0]);
		assertNull(intent.getStringArrayExtra("ShareInfoSubjects")[1]);
		// startGallery sends no answer.
		assertNull(answer(id, 0));
	}
	
	@Test
	public void migrationCopiesLoyaltyPunchesOnce() throws Exception
	{
		exec("MigrationManagerPlugin", "processMigrationData", "[{\"localStorage\":{"
				+ "\"card_42\":\"{\\\"currentPunches\\\":3}\",\"card_7\":\"{bad\",\"settings\":\"{\\\"a\\\":1}\"}}]");
		assertEquals(3, new JSONObject(PreferencesWrapper.getStringValue("42")).getInt("currentPunches"));
		assertNull(PreferencesWrapper.getStringValue("7"));
		exec("MigrationManagerPlugin", "processMigrationData", "[{\"localStorage\":{"
				+ "\"card_42\":\"{\\\"currentPunches\\\":9}\"}}]");
		assertEquals(3, new JSONObject(PreferencesWrapper.getStringValue("42")).getInt("currentPunches"));
	}
	
	@Test
	public void reportsTakesUploadAndSubmitResults() throws Exception
	{
		// Taken without an answer, with or without a request id; no result at all is a JSON error.
		assertNull(answer(exec("Reports", "uploadImageResult", "[{\"requestId\":3}]"), 0));
		assertNull(answer(exec("Reports", "submitResult", "[{}]"), 0));
		String js = answer(exec("Reports", "submitResult", "[]"), 0);
		// A missing result object gives a failure answer (false) carrying "JSON error".
		assertTrue(js, js.contains(",false,") && js.contains("\"JSON error\""));
	}
	
	@Test
	public void internalMessagingForwardsMessagesOverKeptCallback() throws Exception
	{
		String id = exec("InternalMessagingPlugin", "startListening", "[]");
		ECommerceManager.getInstance().sendMessage("cimp://cart?item=1");
		String js = answer(id, 0);
		// The final true is keepCallback, so later messages can use the same id.
		assertTrue(js, js.contains(",true,") && js.endsWith(JSONObject.quote("cimp://cart?item=1") + ",true);"));
		
		// While paused a message waits, and it is sent on resume over the same callback.
		mWebView.handlePause(true);
		ECommerceManager.getInstance().sendMessage("cimp://cart?item=2");
		// Nothing is sent while the web view is paused.
		assertNull(answer(id, 0));
		mWebView.handleResume(true, false);
		assertTrue(answer(id, 0).endsWith(JSONObject.quote("cimp://cart?item=2") + ",true);"));
	}
}
