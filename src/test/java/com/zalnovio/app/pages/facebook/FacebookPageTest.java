/*
 * Opens the Facebook page in the launched app and checks the posts with the page header. It checks
 * likes, unlikes and comments written to the Graph after a sign-in, a post's comments screen, and
 * reads through FacebookExecutor when services are overridden. signOut clears the FacebookRequest
 * singleton before each test and again after it, and reset also resets Backend and any service
 * override. The helpers find the post list, a post's row by its message text and the last Graph
 * write that Backend recorded.
 */
package com.zalnovio.app.pages.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.backend.Backend;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The sample app's Facebook page, opened from the app's navigation: the posts with the page's
 * header, a post's comments, and a signed-in user's likes and comments sent to the stand-in's Graph.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest {

	/**
	 * Page type tapped in the navigation to open the Facebook page.
	 */
	private static final String FACEBOOK_TYPE = "01343392-fcff-4fd7-88ed-5805d4165eb5";
	/**
	 * Message of the first post served by the feed service; it is absent when the Graph is read
	 * instead.
	 */
	private static final String POST_1 = "Post 1: today's special is ready.";

	/**
	 * Set by a test or by openFacebookPage; null until the app is launched, since JUnit makes a
	 * new instance for each test.
	 */
	private ConduitFragAct mActivity;

	/** The Facebook session is a singleton: each test starts signed out. */
	@Before
	public void signOut() throws Exception {
		// Sets the private static mInstance of FacebookRequest to null through reflection,
		// dropping any session left by an earlier test.
		Field instance = FacebookRequest.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void reset() throws Exception {
		// Runs after every test, also a failing one, so the state that the tests change on shared
		// singletons is undone.
		Backend.reset();
		signOut();
		// The services are a singleton too: no override outlives its test
		Injector.getInstance().inject(IServices.class).setOverrideServices(null);
	}

	@Test
	public void postsShowWithHeaderAndSignedInUserLikesUnlikesAndComments() throws Exception {
		openFacebookPage();
		List<String> shown = AppRun.texts(mActivity.findViewById(R.id.app_content));
		assertTrue(shown.toString(), shown.contains("Zalnovio Café"));
		// The likes count is shown with a grouping separator: 1543 shows as 1,543.
		assertTrue(shown.toString(), shown.contains("1,543"));
		assertTrue(shown.toString(), shown.contains("likes"));
		assertTrue(shown.toString(), shown.contains(POST_1));
		assertTrue(shown.toString(), shown.contains("11 likes"));

		// The like asks the Facebook app to sign the user in, then goes to the Graph
		ResolveInfo facebookApp = new ResolveInfo();
		facebookApp.activityInfo = new ActivityInfo();
		facebookApp.activityInfo.packageName = "com.facebook.katana";
		facebookApp.activityInfo.name = "ProxyAuth";
		// Registering an activity for the Facebook sign-in action makes the like's sign-in intent
		// resolve to it.
		shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(Facebook.SIGN_IN_ACTION), facebookApp);
		row(POST_1).findViewById(R.id.facebook_list_item_like_layout).performClick();
		Intent signIn = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// Answering that request with RESULT_OK and a token completes sign-in, after which the
		// like goes out carrying that token.
		shadowOf(mActivity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(Facebook.TOKEN, "token-1"));
		// 11 likes becomes 12 and the button text turns to Unlike.
		waitForRow("12 likes", "Unlike");
		JSONObject like = lastGraphWrite();
		assertEquals("POST /graph/fbpost-1/likes", like.getString("method") + " " + like.getString("path"));
		assertEquals("token-1", like.getJSONObject("body").getString("access_token"));

		row(POST_1).findViewById(R.id.facebook_list_item_like_layout).performClick();
		// A second click unlikes: back to 11, with a DELETE on the same path.
		waitForRow("11 likes", "Like");
		JSONObject unlike = lastGraphWrite();
		assertEquals("DELETE /graph/fbpost-1/likes", unlike.getString("method") + " " + unlike.getString("path"));

		// The comment goes through a dialog; its text is typed into the dialog's EditText and sent
		// by the positive button.
		row(POST_1).findViewById(R.id.facebook_list_item_comment_layout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		AppRun.find(dialog.getWindow().getDecorView(), EditText.class).setText("See you there");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 12 comments becomes 13 while the like state stays Like.
		waitForRow("13 comments", "Like");
		JSONObject comment = lastGraphWrite();
		assertEquals("POST /graph/fbpost-1/comments", comment.getString("method") + " " + comment.getString("path"));
		assertEquals("See you there", comment.getJSONObject("body").getString("message"));

		// An answer that is neither an id nor true is no like: the row keeps its count
		Backend.refuse("GRAPH", Backend.UNREADABLE);
		// The failed like shows a toast, and the row stays at 11 likes with Like.
		row(POST_1).findViewById(R.id.facebook_list_item_like_layout).performClick();
		AppRun.until("the failure toast", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast("unable to post");
			}
		});
		waitForRow("11 likes", "Like");
	}

	@Test
	public void postOpensItsCommentsWhereTheUserLikesAndComments() throws Exception {
		openFacebookPage();
		// A stored access token lets the like and comment below go out without a sign-in activity.
		PreferencesWrapper.saveString("facebook_access_token", "token-1", true);
		AbsListView list = list();
		list.performItemClick(row(POST_1), list.getPositionForView(row(POST_1)), 0);
		// One-element array so the polled callback can hand back the fragment it found.
		final FacebookCommentsFragment[] comments = new FacebookCommentsFragment[1];
		AppRun.until("the post and its comments", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				comments[0] = shown instanceof FacebookCommentsFragment ? (FacebookCommentsFragment) shown : null;
				// The wait also needs the list to hold more than one entry, so the comments under
				// the post have loaded.
				return comments[0] != null && comments[0].isVisible() && shownText(comments[0].getView(), "11 likes")
						&& list().getCount() > 1;
			}
		});
		View header = comments[0].getView();
		assertTrue(shownText(header, POST_1));
		assertTrue(shownText(header, "12 comments"));
		// The comments are under the post
		int postHeight = list().getChildAt(0).getHeight();
		// Scrolling by the post row's height brings the first comment into view; scrolling back
		// shows the header counts again.
		list().scrollListBy(postHeight);
		AppRun.until("the first comment", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownText(comments[0].getView(), "Comment 1 on post 1");
			}
		});
		list().scrollListBy(-postHeight);
		AppRun.until("the post again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownText(comments[0].getView(), "12 comments");
			}
		});

		header.findViewById(R.id.facebook_list_comments_header_like_button_container).performClick();
		AppRun.until("the like on the post", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownText(comments[0].getView(), "You and 12 others like this") && shownText(comments[0].getView(), "Unlike");
			}
		});
		assertEquals("/graph/fbpost-1/likes", lastGraphWrite().getString("path"));

		comments[0].getView().findViewById(R.id.facebook_list_comments_header_comment_button_text).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		AppRun.find(dialog.getWindow().getDecorView(), EditText.class).setText("Nice");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls until the latest Graph write goes to a comments path, then checks its message.
		AppRun.until("the comment", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONObject last = lastGraphWrite();
				return last != null && last.getString("path").endsWith("/comments");
			}
		});
		assertEquals("Nice", lastGraphWrite().getJSONObject("body").getString("message"));
		// Each poll scrolls 100 more pixels down until the new comment, shown after the refresh,
		// comes into view.
		AppRun.until("the comment after the refresh", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list().scrollListBy(100);
				return shownText(comments[0].getView(), "Nice");
			}
		});
	}

	/**
	 * FacebookExecutor, selected by the AMS's overrideServices, reads the page, its posts, a post's
	 * comments and likes from the stand-in's Graph.
	 */
	@Test
	public void overrideExecutorReadsTheGraph() throws Exception {
		// Launching here sets mActivity, so openFacebookPage skips its own launch and the override
		// is set before the page is opened.
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		JSONArray overrides = new JSONArray();
		// Each of the three Facebook services is mapped to the executor named FacebookExecutor.
		for (String name : new String[] { "CMS_FACEBOOK_DATA_GET", "CMS_FACEBOOK_COMMENTS_GET", "CMS_FACEBOOK_LIKES_GET" }) {
			overrides.put(new JSONObject().put("name", name).put("executor", "FacebookExecutor"));
		}
		Injector.getInstance().inject(IServices.class).setOverrideServices(overrides);
		openFacebookPage();
		AppRun.until("the Graph's posts", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownText(mActivity.findViewById(R.id.app_content), "Fresh sourdough from 7 am.");
			}
		});
		List<String> shown = AppRun.texts(mActivity.findViewById(R.id.app_content));
		assertTrue(shown.toString(), shown.contains("1,543"));
		// Post 1 has two likes and one comment on the Graph
		assertTrue(shown.toString(), shown.contains("2 likes"));
		assertTrue(shown.toString(), shown.contains("1 comments"));
		// The feed service's first post is absent, so the page came from the Graph alone.
		assertFalse(shown.toString(), shown.contains(POST_1));

		AbsListView list = list();
		View post = row("Fresh sourdough from 7 am.");
		// Opening the post reads its comments and likes through the same executor.
		list.performItemClick(post, list.getPositionForView(post), 0);
		AppRun.until("the Graph's comments", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View content = mActivity.findViewById(R.id.app_content);
				return shownText(content, "Saving one for me!") && shownText(content, "2 likes");
			}
		});
	}

	/** Starts the app (unless started) and taps the Facebook page in its navigation list. */
	private void openFacebookPage() {
		// Launches only when no activity exists yet, so a test may launch and prepare first.
		if (mActivity == null) {
			mActivity = AppRun.launch(new Intent()).get();
			AppRun.untilShown(mActivity);
		}
		AppRun.tapPage(mActivity, FACEBOOK_TYPE);
		// Either first-post text ends the wait, whichever source served the posts.
		AppRun.until("the Facebook page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View content = mActivity.findViewById(R.id.app_content);
				return content != null && (shownText(content, POST_1) || shownText(content, "Fresh sourdough from 7 am."));
			}
		});
	}

	/** The shown row of the post with the message. */
	private View row(String message) {
		// Scans only the rows now shown, so the post must be on screen or the AssertionError below
		// ends the test.
		ViewGroup list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.facebook_list_item_message);
			// contentEquals compares the view's CharSequence, which may be styled, without
			// converting it to a String first.
			if (text != null && message.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + message);
	}

	private AbsListView list() {
		// Looked up on each call, so the list of whichever fragment now fills the content
		// container is used.
		return AppRun.find(mActivity.findViewById(R.id.app_content), AbsListView.class);
	}

	/**
	 * The count text and the like button text must match in the same poll, so a half-updated row
	 * does not end the wait.
	 */
	private void waitForRow(final String count, final String likeText) {
		AppRun.until("the post's row to show " + count, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownText(row(POST_1), count) && likeText.contentEquals(
						((TextView) row(POST_1).findViewById(R.id.facebook_list_item_like_text)).getText());
			}
		});
	}

	/** The last write to the stand-in's Graph, or null. */
	private static JSONObject lastGraphWrite() {
		// Writes that Backend recorded for GRAPH; the last entry is taken as the latest, and an
		// empty list gives null.
		List<JSONObject> writes = Backend.posted("GRAPH");
		return writes.isEmpty() ? null : writes.get(writes.size() - 1);
	}

	/**
	 * False for a null view, so callers may pass a view that does not exist yet.
	 */
	private static boolean shownText(View view, String text) {
		return view != null && AppRun.texts(view).contains(text);
	}
}
