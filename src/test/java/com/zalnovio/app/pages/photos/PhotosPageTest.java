/*
 * Checks the photos page in two layouts. By default it opens one album's photos in a grid whose
 * first row is the album header. Layout 9, set by editing the page's meta before launch, opens a
 * grid of albums that leads to an album's photos, and on a tablet configuration those photos show
 * beside the albums. A photo tap starts PhotoGalleryActivity, whose intent is then used to build
 * the gallery with Robolectric and check its captions while paging. shownGrid and shownDetails
 * poll app_content and detail_content until the expected fragment is visible and its grid has more
 * cells than a header row.
 */
package com.zalnovio.app.pages.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.app.views.ActionsContainer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sample app's photos page ("Photos", albums photos-feed-1 of 27 photos and photos-feed-2 of 2),
 * opened from the app's navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosPageTest {

	private static final String PHOTOS_TYPE = "2f597baa-a7f7-4eff-97ab-31ddc010c1c3";

	private ConduitFragAct mActivity;

	@Test
	public void photoOpensTheGalleryAtItsIndexWithItsCaptionAndSwipes() {
		// Layout 0: the page opens on the album's photos, in boxes under the album header
		final GridView grid = openPhotos(PhotosDetailsFragment.class);
		View header = grid.getChildAt(0);
		assertEquals("Our café", text(header, R.id.header_text));
		assertEquals("27", text(header, R.id.header_num_text));
		assertEquals("Inside and around the café.", text(header, R.id.header_desc_text));
		// The header fills the first row, so the first photo is child numColumns: with 3 columns,
		// child 3 is photo 1 and child 5 is photo 3.
		final int firstPhoto = grid.getNumColumns();
		AppRun.until("the first photo's picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A BitmapDrawable shows the picture has loaded, so the cells are bound before the
				// tap.
				return ((ImageView) grid.getChildAt(firstPhoto).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable;
			}
		});

		// The third photo's cell, at adapter position firstPhoto + 2, with 2 passed as the id; the
		// gallery index expected is that 2.
		grid.performItemClick(grid.getChildAt(firstPhoto + 2), firstPhoto + 2, 2);
		Intent gallery = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The default of -1 makes a missing extra fail.
		assertEquals(2, gallery.getIntExtra("SelectedImageIndex", -1));
		assertEquals("Photo 3", gallery.getStringArrayExtra("Titles")[2]);
		assertEquals("A photo: Photo 3", gallery.getStringArrayExtra("ShareInfoTitles")[2]);
		assertFalse(gallery.getStringArrayExtra("TimesArr")[2].isEmpty());

		// setup() takes the gallery through create, start and resume with the same intent the page
		// built.
		PhotoGalleryActivity shown = Robolectric.buildActivity(PhotoGalleryActivity.class, gallery).setup().get();
		assertEquals("Photo 3", text(shown.getWindow().getDecorView(), R.id.photo_gallery_caption));
		((ViewPager) shown.findViewById(R.id.photo_gallery_pager)).setCurrentItem(3);
		assertEquals("Photo 4", text(shown.getWindow().getDecorView(), R.id.photo_gallery_caption));
	}

	@Test
	public void albumsShowAndAnAlbumOpensOnItsPhotos() {
		// Layout 9: the page opens on its albums
		AppRun.editAms(app -> AppRun.pageMeta(app, PHOTOS_TYPE).put("pageLayout", PhotosDetailsFragment.CP_LAYOUT_TYPE_9));
		final GridView albums = openPhotos(PhotosGridFragment.class);
		AppRun.until("the album's photos", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View album = albums.getChildAt(0);
				// An album cell is ready once its small-images layout is visible and its
				// bottom-right image holds a bitmap.
				return album.findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout).getVisibility() == View.VISIBLE
						&& ((ImageView) album.findViewById(R.id.rightBottomSmallImage)).getDrawable() instanceof BitmapDrawable;
			}
		});
		assertEquals("Our café", text(albums.getChildAt(0), R.id.header_text));
		assertEquals("27", text(albums.getChildAt(0), R.id.header_num_text));

		albums.performItemClick(albums.getChildAt(0), 0, 0);
		GridView photos = shownGrid(PhotosDetailsFragment.class, R.id.adapter_view);
		assertEquals("Our café", text(photos.getChildAt(0), R.id.header_text));
		// The adapter count includes the header row's numColumns cells; what is left after
		// removing them must be 25.
		assertEquals(25, photos.getAdapter().getCount() - photos.getNumColumns());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
	public void onATabletTheAlbumsShowBesideTheChosenAlbumsPhotos() {
		AppRun.editAms(app -> AppRun.pageMeta(app, PHOTOS_TYPE).put("pageLayout", PhotosDetailsFragment.CP_LAYOUT_TYPE_9));
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		// No navigation list on a tablet: the header's menu button shows the pages menu
		mActivity.findViewById(R.id.back_area).performClick();
		AppRun.tapPage(mActivity, PHOTOS_TYPE);
		GridView albums = shownGrid(PhotosGridFragment.class, R.id.photos_page_albums_container);
		assertEquals(2, albums.getAdapter().getCount());
		// On this screen size the actions container shows up to 5 actions.
		assertEquals(5, ((ActionsContainer) mActivity.findViewById(R.id.actions_container)).getActionDisplayLimit());

		GridView photos = shownDetails("Our café");
		int[] list = new int[2];
		int[] details = new int[2];
		// Screen positions as {x, y}: the albums pane must end at or before the photos pane
		// begins, and both must start at the same top.
		albums.getLocationOnScreen(list);
		photos.getLocationOnScreen(details);
		assertTrue(albums.getWidth() > 0 && list[0] + albums.getWidth() <= details[0]);
		assertEquals(list[1], details[1]);

		// Tapping the second album must replace the details pane with its two photos; the column
		// count is taken from the first photos grid.
		albums.performItemClick(albums.getChildAt(1), 1, 1);
		assertEquals(2, shownDetails("Our roastery").getAdapter().getCount() - photos.getNumColumns());
	}

	/**
	 * Waits for the details pane to show the album's photos and returns their grid.
	 */
	private GridView shownDetails(final String album) {
		AppRun.until("the details pane to show " + album, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.detail_content);
				// Null while the pane has no fragment or it is not yet visible.
				GridView grid = shown == null || !shown.isVisible() ? null : (GridView) shown.getView().findViewById(R.id.adapter_view);
				// More children than the header row and a header naming this album, so a pane
				// still showing the previous album does not end the wait.
				return grid != null && grid.isShown() && grid.getChildCount() > grid.getNumColumns()
						&& album.equals(text(grid.getChildAt(0), R.id.header_text));
			}
		});
		return (GridView) mActivity.getSupportFragmentManager().findFragmentById(R.id.detail_content).getView().findViewById(R.id.adapter_view);
	}

	/**
	 * Starts the app, taps the photos page in the navigation list and waits for the grid of its
	 * first fragment to show more than one cell.
	 */
	private GridView openPhotos(Class<? extends Fragment> fragmentClass) {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		AppRun.tapPage(mActivity, PHOTOS_TYPE);
		// The albums grid has its own id; the photos grid uses adapter_view.
		return shownGrid(fragmentClass, fragmentClass == PhotosGridFragment.class ? R.id.photos_page_albums_container : R.id.adapter_view);
	}

	private GridView shownGrid(final Class<? extends Fragment> fragmentClass, final int gridId) {
		AppRun.until(fragmentClass.getSimpleName() + " to show its grid", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				if (!fragmentClass.isInstance(shown) || !shown.isVisible()) {
					return false;
				}
				// May be null while the fragment's layout lacks gridId; the check below covers
				// that.
				GridView grid = (GridView) shown.getView().findViewById(gridId);
				// The photos grid's first row is the album header
				return grid != null && grid.isShown() && grid.getChildCount() > (gridId == R.id.adapter_view ? grid.getNumColumns() : 0);
			}
		});
		return (GridView) mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView().findViewById(gridId);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
