package com.zalnovio.app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.audio.AudioService;
import com.zalnovio.app.pages.audio.AudioTrackDetailsFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.webmodule.WebModuleFragment;
import com.zalnovio.backend.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The page base on the backend stand-in's sample app: pages tapped in the list navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBaseTest {
	private static String sBackend;

	@BeforeClass
	public static void startBackend() {
		sBackend = Backend.start();
	}

	@After
	public void reset() {
		Backend.reset();
	}

	@Test
	public void webPageShowsTheWebLayer() {
		final ConduitFragAct activity = openPage("Gift Shop");
		AppRun.until("the web view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getWebViewFrag().isVisible();
			}
		});

		assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_container).getVisibility());
		WebView webView = findWebView(activity.getWebViewFrag().getView());
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void webModulePagesLoadTheirLink() {
		// A web module (a Cordova web view) and a menu link (a plain one).
		String[] labels = { "Order Online", "Today's Menu" };
		String[] links = { "/files/web/module.html", "/files/web/menu.html" };

		for (int i = 0; i < labels.length; i++) {
			final ConduitFragAct activity = openPage(labels[i]);
			AppRun.until(labels[i], new Callable<Boolean>() {
				@Override
				public Boolean call() {
					Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
					return shown instanceof WebModuleFragment && shown.isVisible();
				}
			});

			View page = activity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
			WebView webView = (WebView) page.findViewById(R.id.web_module_web_view);
			assertEquals(sBackend + links[i], shadowOf(webView).getLastLoadedUrl());
			assertEquals(i == 0, webView instanceof CordovaWebView);
			assertEquals(View.VISIBLE, webView.getVisibility());
			activity.finish();
		}
	}

	@Test
	public void feedListShowsTheFeedItemsPageByPage() {
		final ConduitFragAct activity = openPage("Music");
		final ListView[] list = new ListView[1];
		AppRun.until("the tracks", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				list[0] = shown instanceof BaseListFragment && shown.getView() != null
						? (ListView) shown.getView().findViewById(R.id.adapter_view) : null;
				return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 1;
			}
		});

		// The feed's header, then its first page of tracks.
		View header = list[0].getAdapter().getView(0, null, list[0]);
		TextView title = (TextView) header.findViewById(R.id.audio_page_list_header_title);
		assertEquals("Morning sessions", title.getText().toString());
		final int firstPage = list[0].getAdapter().getCount() - list[0].getHeaderViewsCount();
		assertTrue(firstPage < 27);
		View row = list[0].getAdapter().getView(1, null, list[0]);
		assertEquals("Session 1", ((TextView) row.findViewById(R.id.audio_page_list_item_track_name)).getText().toString());

		// Showing the last rows asks for the next page.
		list[0].setSelection(list[0].getAdapter().getCount() - 1);
		AppRun.until("the next page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list[0].measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				list[0].layout(0, 0, 480, 800);
				return list[0].getAdapter().getCount() - list[0].getHeaderViewsCount() == 27;
			}
		});
	}

	@Test
	public void tappedTrackPlaysWithItsControlPanel() {
		// The bound service is a real AudioService; the player knows the stand-in's track.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sBackend + "/files/media/track.wav"), new ShadowMediaPlayer.MediaInfo(90000, 0));

		final ConduitFragAct activity = openPage("Music");
		AppRun.until("the tracks", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(R.id.adapter_view);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
			}
		});
		ListView list = (ListView) activity.findViewById(R.id.adapter_view);
		list.performItemClick(null, 2, 2);

		AppRun.until("the second track to play", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView name = (TextView) activity.findViewById(R.id.track_name);
				return AudioService.getBinder().getState() == AudioService.STATE_PLAYING && name != null
						&& "Session 2".equals(name.getText().toString());
			}
		});
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof AudioTrackDetailsFragment);

		// The panel pauses it.
		activity.findViewById(R.id.action_play).performClick();
		assertEquals(AudioService.STATE_PAUSED, AudioService.getBinder().getState());
		service.onDestroy();
	}

	@Test
	public void pageMapOpensTheMarkerInAMapsApp() {
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		List<IMapDisplay.MapMarker> markers = new ArrayList<IMapDisplay.MapMarker>();
		markers.add(new IMapDisplay.MapMarker(50.7989, -1.0912, "Zalnovio Café", "12 Harbour Street"));

		// Shown outside the app, so not on the page.
		assertEquals(false, activity.getController(0).showMap(activity, markers));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("geo:50.798900,-1.091200?q=50.798900%2C-1.091200(Zalnovio%20Caf%C3%A9)", intent.getData().toString());
	}

	/**
	 * Starts the app and taps the page of the label in the navigation list.
	 */
	static ConduitFragAct openPage(String label) {
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		List<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();
		int index = -1;
		for (int i = 0; i < pages.size(); i++) {
			if (label.equals(pages.get(i).getLabel())) {
				index = i;
			}
		}
		assertTrue(label, index >= 0);
		AbsListView list = (AbsListView) activity.findViewById(R.id.list_view);
		list.performItemClick(null, index, index);
		return activity;
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
