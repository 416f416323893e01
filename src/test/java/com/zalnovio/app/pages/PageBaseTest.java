package com.zalnovio.app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
 * The page base in ConduitFragAct on the backend stand-in's sample app.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBaseTest {
	private static String sBackend;

	@BeforeClass
	public static void startBackend() throws Exception {
		sBackend = Backend.start();
		// A first answer of the cold stand-in can outlast the app's service map timeout.
		new java.net.URL(Backend.serviceMapUrl()).openStream().close();
	}

	@After
	public void reset() {
		Backend.reset();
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
		WebView webView = findWebView(activity.getWebViewFrag().getView());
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

		// A page's map opens outside the app, in a maps app.
		List<IMapDisplay.MapMarker> markers = new ArrayList<IMapDisplay.MapMarker>();
		markers.add(new IMapDisplay.MapMarker(50.7989, -1.0912, "Zalnovio Café", "12 Harbour Street"));
		assertFalse(activity.getController(0).showMap(activity, markers));
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:50.798900,-1.091200?q=50.798900%2C-1.091200(Zalnovio%20Caf%C3%A9)", map.getData().toString());
	}

	@Test
	public void feedListShowsItemsPageByPageAndATappedTrackPlays() {
		// The bound service is a real AudioService; the player knows the stand-in's track.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sBackend + "/files/media/track.wav"), new ShadowMediaPlayer.MediaInfo(90000, 0));

		final ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		open(activity, "Music");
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
		assertEquals("Morning sessions", ((TextView) header.findViewById(R.id.audio_page_list_header_title)).getText().toString());
		assertTrue(list[0].getAdapter().getCount() - list[0].getHeaderViewsCount() < 27);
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

		// A tapped track plays, with its details and the control panel.
		list[0].performItemClick(null, 2, 2);
		AppRun.until("the second track to play", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView name = (TextView) activity.findViewById(R.id.track_name);
				return AudioService.getBinder().getState() == AudioService.STATE_PLAYING && name != null
						&& "Session 2".equals(name.getText().toString());
			}
		});
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof AudioTrackDetailsFragment);
		activity.findViewById(R.id.action_play).performClick();
		assertEquals(AudioService.STATE_PAUSED, AudioService.getBinder().getState());
		service.onDestroy();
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

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
