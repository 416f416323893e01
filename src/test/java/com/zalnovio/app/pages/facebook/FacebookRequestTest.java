package com.zalnovio.app.pages.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.backend.Backend;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * FacebookRequest in the started app: a like needs a sign-in, then goes to the stand-in's Graph.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookRequestTest {

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@After
	public void reset() {
		Backend.reset();
	}

	@Test
	public void likeSignsInFirstThenPostsToTheGraph() {
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		final List<Object> answers = new CopyOnWriteArrayList<Object>();
		RequestListener listener = new RequestListener() {
			public void onComplete(String response, Object state) { answers.add(response); }
			public void onIOException(IOException e, Object state) { answers.add(e); }
			public void onFileNotFoundException(FileNotFoundException e, Object state) { answers.add(e); }
			public void onMalformedURLException(MalformedURLException e, Object state) { answers.add(e); }
			public void onFacebookError(FacebookError e, Object state) { answers.add(e); }
		};

		// Nobody signs in by itself: with no Facebook app to ask, the like fails.
		FacebookRequest.getInstance().likeItem("fbpost-1", listener, new RequestEntry("fbpost-1", 0), activity);
		assertTrue(answers.get(0) instanceof FacebookError);
		assertEquals(0, Backend.posted("GRAPH").size());

		// The Facebook app signs the user in: the like waits for it, then is posted.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.facebook.katana";
		app.activityInfo.name = "ProxyAuth";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Facebook.SIGN_IN_ACTION), app);
		FacebookRequest.getInstance().likeItem("fbpost-1", listener, new RequestEntry("fbpost-1", 0), activity);
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(1, answers.size());
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(Facebook.TOKEN, "token-1"));

		AppRun.until("the like", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answers.size() == 2;
			}
		});
		assertEquals("true", answers.get(1));
		assertEquals("token-1", PreferencesWrapper.getStringValue("facebook_access_token", null));
		JSONObject like = Backend.posted("GRAPH").get(Backend.posted("GRAPH").size() - 1);
		assertEquals("/graph/fbpost-1/likes", like.optString("path"));
		assertEquals("token-1", like.optJSONObject("body").optString("access_token"));
	}
}
