/*
 * Drives the launched app through Robolectric to the blog page and checks what the user sees. It
 * checks the error view while the feed service is refused, then the post rows, their pictures and
 * the next page loaded on scrolling, and finally a post's details and its map intent. Each test
 * launches its own activity through AppRun and keeps it in mActivity, which openPage, openPost and
 * the polled callbacks read, so openPage must run before openPost.
 */
package com.zalnovio.app.pages.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.backend.Backend;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample app's blog page ("News", feed blog-feed-1), opened from the app's navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogPageTest {

	/**
	 * Page type passed to AppRun.tapPage to pick the blog entry in the navigation list.
	 */
	private static final String BLOG_TYPE = "39296488-9ab5-4788-b030-9e067c6b338d";

	/**
	 * Activity of the current test, set by the test or by openPage and read by the helpers and the
	 * polled callbacks.
	 */
	private ConduitFragAct mActivity;

	@Test
	public void postsShowWithTitleDateAndImageAndMoreLoadAtTheEnd() {
		// Refused, the feed shows the page's error view in words
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		// Refusing the feed service with status 500 before the tap makes the first load fail, so
		// the page shows its error view instead of rows.
		Backend.refuse("CMS_FEEDS_GET", 500);
		AppRun.tapPage(mActivity, BLOG_TYPE);
		// Polls until the reload title exists and is shown; findViewById gives null until the
		// error layout is in the view tree.
		AppRun.until("the error view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View title = mActivity.findViewById(R.id.reload_title);
				return title != null && title.isShown();
			}
		});
		// The title's parent is the whole error view, whose texts AppRun.texts reads in layout
		// order.
		View error = (View) mActivity.findViewById(R.id.reload_title).getParent();
		assertEquals("[Something went wrong, The content could not be loaded., Reload]", AppRun.texts(error).toString());
		// A code of 0 lifts the refusal, so the page opened next loads normally.
		Backend.refuse("CMS_FEEDS_GET", 0);

		// openPage launches a new activity, replacing mActivity, and returns only once more than
		// one row is shown.
		final ListView list = openPage();
		View first = row(list, 0);
		assertEquals("Café news 1", text(first, R.id.blog_item_title));
		assertEquals("Short news number 1 from the café.", text(first, R.id.blog_item_description));
		assertFalse(text(first, R.id.blog_item_date).isEmpty());
		// The first row of layout 0 is the wide-picture layout 2; the others are classic rows
		assertTrue(first.findViewById(R.id.blog_item_image).getWidth() > row(list, 1).findViewById(R.id.blog_item_image).getWidth());
		// The picture arrives after the row; it counts as loaded once the ImageView's drawable is
		// a BitmapDrawable.
		AppRun.until("the post's picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) row(list, 0).findViewById(R.id.blog_item_image)).getDrawable() instanceof BitmapDrawable;
			}
		});

		// Selecting the last row scrolls to the end of the first page, which must load more; the
		// wait needs more than firstPage + 1 rows, so a single added row does not end it.
		final int firstPage = list.getAdapter().getCount();
		list.setSelection(firstPage - 1);
		AppRun.until("the next posts", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() > firstPage + 1;
			}
		});
	}

	@Test
	public void postOpensItsDetailsAndItsLocationShowsOnTheMap() {
		ListView list = openPage();
		View details = openPost(list, 0);
		assertEquals("Café news 1", text(details, R.id.blog_detail_page_title));
		assertEquals("View original post", text(details, R.id.blog_detail_page_url_link));
		TextView map = (TextView) details.findViewById(R.id.show_on_map_button_text);
		assertEquals("Show on map", map.getText().toString());
		// The click must start a VIEW intent whose geo URI carries the post's coordinates and its
		// title URL-encoded: "Café news 1" has its space encoded, giving "news%201".
		map.performClick();
		Intent geo = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:50.798900,-1.091200?q="));
		assertTrue(geo.getDataString(), geo.getDataString().contains("news%201"));

		// A post without a location has no map button
		mActivity.getSupportFragmentManager().popBackStackImmediate();
		// Popping the back stack returns to the list; the wait checks that the content container
		// holds a BlogListFragment again.
		AppRun.until("the list again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof BlogListFragment;
			}
		});
		// The list is read anew from the fragment now shown rather than reusing the earlier
		// reference.
		list = (ListView) mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView().findViewById(R.id.adapter_view);
		details = openPost(list, 1);
		assertEquals("Café news 2", text(details, R.id.blog_detail_page_title));
		// GONE rather than INVISIBLE: the container takes no space for a post without a location.
		assertEquals(View.GONE, details.findViewById(R.id.show_on_map_button_container).getVisibility());
	}

	/**
	 * Waits for at least two shown rows, clicks the row at the position, and waits until the
	 * content container shows a visible BlogDetailsFragment, returning that fragment's view. The
	 * click position adds the header count because ListView positions include headers, while the
	 * id argument is the post position.
	 */
	private View openPost(final ListView list, int position) {
		AppRun.until("the posts", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() > 1;
			}
		});
		list.performItemClick(row(list, position), list.getHeaderViewsCount() + position, position);
		AppRun.until("the post's details", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				return shown instanceof BlogDetailsFragment && shown.isVisible();
			}
		});
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
	}

	/**
	 * Starts the app, taps the blog page in the navigation list and waits for its first posts.
	 */
	private ListView openPage() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		// tapPage returns the page's data, whose id is the tag under which the page's fragment is
		// found below.
		final IPageData page = AppRun.tapPage(mActivity, BLOG_TYPE);
		AppRun.until("the blog's posts", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = mActivity.getSupportFragmentManager().findFragmentByTag(page.getId());
				// The wait ends only for a visible BlogListFragment whose list is shown with at
				// least two rows.
				if (!(shown instanceof BlogListFragment) || !shown.isVisible()) {
					return false;
				}
				ListView list = (ListView) shown.getView().findViewById(R.id.adapter_view);
				return list != null && list.isShown() && list.getChildCount() > 1;
			}
		});
		return (ListView) mActivity.getSupportFragmentManager().findFragmentByTag(page.getId()).getView().findViewById(R.id.adapter_view);
	}

	/**
	 * @return the shown row of the post at the position
	 */
	private static View row(ListView list, int position) {
		// Turns a post position into a child index: headers come before the posts, and getChildAt
		// counts from the first visible position. With one header and first visible position 0,
		// post 1 is child 2; scrolled so that the first visible position is 2, it is child 0.
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	/**
	 * Fails with a NullPointerException if no view has the id under root, or a ClassCastException
	 * if that view is not a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
