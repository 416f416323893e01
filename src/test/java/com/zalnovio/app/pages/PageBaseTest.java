package com.zalnovio.app.pages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.audio.AudioAlbumsGridFragment;
import com.zalnovio.app.pages.audio.AudioService;
import com.zalnovio.app.pages.audio.AudioTrackDetailsFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.webmodule.WebModuleFragment;
import com.zalnovio.backend.Backend;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaWebView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The page base in ConduitFragAct on the backend stand-in's sample app.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBaseTest {
	private static String sBackend;

	@BeforeClass
	public static void startBackend() {
		sBackend = Backend.start();
	}

	@Test
	public void webPagesLoadTheirUrl() {
		final ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);

		// A page of the web layer: the shared web view comes up.
		open(activity, "Gift Shop");
		AppRun.until("the web view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getWebViewFrag().isVisible();
			}
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_container).getVisibility());
		WebView webView = AppRun.find(activity.getWebViewFrag().getView(), WebView.class);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());

		// A web module (a Cordova web view) and a menu link (a plain one) load their link.
		String[] labels = { "Order Online", "Today's Menu" };
		String[] links = { "/files/web/module.html", "/files/web/menu.html" };
		for (int i = 0; i < labels.length; i++) {
			open(activity, labels[i]);
			final String link = sBackend + links[i];
			AppRun.until(labels[i], new Callable<Boolean>() {
				@Override
				public Boolean call() {
					Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
					return shown instanceof WebModuleFragment && shown.isVisible()
							&& link.equals(shadowOf((WebView) shown.getView().findViewById(R.id.web_module_web_view)).getLastLoadedUrl());
				}
			});
			View page = activity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
			assertEquals(i == 0, page.findViewById(R.id.web_module_web_view) instanceof CordovaWebView);
			assertEquals(View.VISIBLE, page.findViewById(R.id.web_module_web_view).getVisibility());
		}
	}

	@Test
	public void musicPageShowsAlbumsTracksAndPlaysWithDetails() {
		// The bound service is a real AudioService; the player knows the stand-in's track.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sBackend + "/files/media/track.wav"), new ShadowMediaPlayer.MediaInfo(90000, 0));

		final ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		open(activity, "Music");

		// Two albums: a grid of their titles and covers, the covers from the media art service.
		final GridView grid = untilAlbums(activity);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Evening sessions", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.audio_page_album_title)).getText().toString());
		AppRun.until("the album covers", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				boolean shown = grid.getChildCount() == 2;
				for (int i = 0; shown && i < 2; i++) {
					shown = ((ImageView) grid.getChildAt(i).findViewById(R.id.audio_page_album_image)).getDrawable() instanceof BitmapDrawable;
				}
				return shown;
			}
		});
		grid.performItemClick(null, 0, 0);
		ListView list = untilTracks(activity, 2);

		// The album's header, then its first page of tracks.
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("Morning sessions", ((TextView) header.findViewById(R.id.audio_page_list_header_title)).getText().toString());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Session 1", ((TextView) row.findViewById(R.id.audio_page_list_item_track_name)).getText().toString());
		assertEquals("Buy", ((TextView) row.findViewById(R.id.audio_page_list_item_buy_button)).getText().toString());

		// Back to the albums; the second one shows its own tracks.
		activity.onBackPressed();
		untilAlbums(activity).performItemClick(null, 1, 1);
		list = untilTracks(activity, 4);
		header = list.getAdapter().getView(0, null, list);
		assertEquals("Evening sessions", ((TextView) header.findViewById(R.id.audio_page_list_header_title)).getText().toString());
		assertEquals("Mara Quinn", ((TextView) header.findViewById(R.id.audio_page_list_header_author)).getText().toString());

		// A tapped track plays, with its details and the control panel.
		list.performItemClick(null, 2, 2);
		untilPlaying(activity, "Lanterns");
		Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
		assertTrue(details instanceof AudioTrackDetailsFragment);
		assertEquals(Arrays.asList("Track 02", "Lanterns", "Details", "A slow one for the last tables.", "Writers", "Mara Quinn"),
				AppRun.texts(details.getView()));

		// Next moves through the album, and stops at its end.
		activity.findViewById(R.id.action_forward).performClick();
		untilPlaying(activity, "Last Call");
		activity.findViewById(R.id.action_forward).performClick();
		untilPlaying(activity, "Last Call");

		// The player's notification leads back to the activity that the application remembers.
		Notification playing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(ConduitFragAct.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
		// It plays in the foreground, so that the system lets it play on when the app is left.
		assertFalse(shadowOf(service).isForegroundStopped());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		activity.findViewById(R.id.action_play).performClick();
		assertEquals(AudioService.STATE_PAUSED, AudioService.getBinder().getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		service.onDestroy();
	}

	private static GridView untilAlbums(final ConduitFragAct activity) {
		final GridView[] grid = new GridView[1];
		AppRun.until("the albums", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				grid[0] = shown instanceof AudioAlbumsGridFragment && shown.getView() != null
						? (GridView) shown.getView().findViewById(R.id.audio_page_albums_container) : null;
				return grid[0] != null && grid[0].getAdapter() != null;
			}
		});
		return grid[0];
	}

	/**
	 * Waits for the shown track list to hold at least the rows (its header counted).
	 */
	private static ListView untilTracks(final ConduitFragAct activity, final int rows) {
		final ListView[] list = new ListView[1];
		AppRun.until("the tracks", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				list[0] = shown instanceof BaseListFragment && shown.getView() != null
						? (ListView) shown.getView().findViewById(R.id.adapter_view) : null;
				return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() >= rows;
			}
		});
		return list[0];
	}

	/**
	 * Waits until the service plays the track and the panel shows it.
	 */
	private static void untilPlaying(final ConduitFragAct activity, final String track) {
		AppRun.until(track + " to play", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView name = (TextView) activity.findViewById(R.id.track_name);
				return AudioService.getBinder().getState() == AudioService.STATE_PLAYING && name != null
						&& track.equals(name.getText().toString());
			}
		});
	}

	/**
	 * Opens the page of the label as the navigation does.
	 */
	private static void open(ConduitFragAct activity, String label) {
		List<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();
		for (int i = 0; i < pages.size(); i++) {
			if (label.equals(pages.get(i).getLabel())) {
				activity.onPageClicked(i);
				return;
			}
		}
		throw new AssertionError(label);
	}
}
