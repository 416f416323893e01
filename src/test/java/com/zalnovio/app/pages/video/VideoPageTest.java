/*
 * Opens the video page from the app's navigation and checks its grid and its details page.
 * shownGrid waits until a given fragment in app_content is visible and its grid has laid-out
 * children. The test then reads rows, waits for images to load as bitmaps, opens one video's
 * details and swaps another in from the details' own grid. A tap on the shown picture must then
 * start an ACTION_VIEW intent for that video.
 */
package com.zalnovio.app.pages.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample app's video page ("Videos", feed video-feed-1 of 27 videos), opened from the app's
 * navigation on a phone (single pane).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

	private static final String VIDEO_TYPE = "c04e2e5e-4ada-4d28-9c66-58180b6433ab";

	private ConduitFragAct mActivity;

	@Test
	public void videosShowAndOneOpensItsDetailsWhereAnotherSwapsInAndPlays() {
		TwoWayGridView videos = openVideos();
		final View first = videos.getChildAt(0);
		assertEquals("Barista school 1", text(first, R.id.title));
		assertEquals("101 views", text(first, R.id.count));
		// Thumbnails arrive later; a BitmapDrawable marks a loaded image rather than none.
		AppRun.until("the first video's thumbnail", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) first.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable;
			}
		});

		// Position 1 is the second video, so the details show Barista school 2.
		videos.performItemClick(videos.getChildAt(1), 1, 1);
		TwoWayGridView others = shownGrid(VideoDetailsFragment.class);
		// The details fragment now occupies app_content, which shownGrid has just confirmed.
		View details = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
		assertEquals("Barista school 2", text(details.findViewById(R.id.video), R.id.title));
		assertEquals("Lesson 2.", text(details.findViewById(R.id.video), R.id.description));

		final ImageView picture = (ImageView) details.findViewById(R.id.video).findViewById(R.id.image);
		AppRun.until("the video's picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return picture.getDrawable() instanceof BitmapDrawable;
			}
		});

		// Another video of the grid takes the details' place, and its picture plays it; it has no
		// picture, so the placeholder shows
		others.performItemClick(null, 3, 3);
		// The same details view is updated in place: position 3 of its grid put Barista school 4
		// into it.
		assertEquals("Barista school 4", text(details.findViewById(R.id.video), R.id.title));
		// The ImageView taken before the swap is the one now cleared, so the image view is reused
		// as well.
		assertNull(picture.getDrawable());
		details.findViewById(R.id.video).findViewById(R.id.image).performClick();
		Intent play = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("https://video.zalnovio.example/watch/4", play.getDataString());
	}

	/**
	 * Starts the app, taps the video page in the navigation list and waits for its videos.
	 */
	private TwoWayGridView openVideos() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		AppRun.tapPage(mActivity, VIDEO_TYPE);
		return shownGrid(VideoCollectionFragment.class);
	}

	private TwoWayGridView shownGrid(final Class<? extends Fragment> fragmentClass) {
		AppRun.until(fragmentClass.getSimpleName() + " to show its videos", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				if (!fragmentClass.isInstance(shown) || !shown.isVisible()) {
					return false;
				}
				View grid = shown.getView().findViewById(R.id.adapter_view);
				// A visible fragment is not enough; the grid must be shown and hold at least one
				// child before the test indexes into it.
				return grid != null && grid.isShown() && ((ViewGroup) grid).getChildCount() > 0;
			}
		});
		return (TwoWayGridView) mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView()
				.findViewById(R.id.adapter_view);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
