/*
 * Robolectric tests that launch ConduitFragAct with the backend reset before each test, covering
 * startup, each navigation type, the retry path after a refused app definition, and an in-app
 * push. AppRun waits for each state by turning the main looper; Backend.refuse makes a service
 * fail and AppRun.editAms changes the app definition before the app reads it. isShown is the
 * shared check that a page is both the controller in focus and a visible fragment, and tapPage
 * knows how each navigation type lays out its views.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.gcm.Notification;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.backend.Backend;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * ConduitFragAct on the backend stand-in's sample app (a list navigation).
 */
@RunWith(RobolectricTestRunner.class)
public class ConduitFragActTest {

	@Before
	public void reset() {
		// Clears refusals and other backend state left by an earlier test.
		Backend.reset();
	}

	@Test
	public void startShowsSplashThenHeaderAndPages() {
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		// Right after setup, before any looper turn, the splash shows and the application view is
		// hidden.
		assertTrue(AppRun.sSplash.isShowing());
		assertTrue(activity.findViewById(R.id.application).getVisibility() != View.VISIBLE);

		AppRun.untilShown(activity);
		assertEquals("Zalnovio Café", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
		AbsListView list = (AbsListView) activity.findViewById(R.id.list_view);
		// One navigation row per page of the app definition.
		assertEquals(Injector.getInstance().inject(IAppData.class).getPages().size(), list.getAdapter().getCount());
		List<String> texts = AppRun.texts(list);
		assertEquals("About Us", texts.get(0));
		assertEquals("News", texts.get(1));
	}

	@Test
	public void eachNavigationTypeOpensTheTappedPage() {
		// One-element array so the lambda, which needs an effectively final variable, reads the
		// type set by each loop pass.
		int[] navigation = new int[1];
		// The edit runs on every app definition answer, so each launch in the loop gets that
		// pass's navigation type.
		AppRun.editAms(app -> app.getJSONObject("layout").getJSONObject("navigation").put("type", navigation[0]));
		// Types 0 to 5, each handled by a branch of tapPage.
		for (int type = 0; type <= 5; type++) {
			navigation[0] = type;
			final ConduitFragAct activity = AppRun.launch(new Intent()).get();
			AppRun.untilShown(activity);
			assertEquals(type, Injector.getInstance().inject(INavigationProvider.class).getNavigationType());

			final IPageData page = Injector.getInstance().inject(IAppData.class).getPageData(1);
			tapPage(activity, type, 1);
			AppRun.until("navigation " + type + " to show " + page.getLabel(), new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return isShown(activity, page);
				}
			});
			// Finishes this activity before the next pass launches a new one.
			activity.finish();
		}
	}

	@Test
	public void refusedAmsBringsRetryDialogAndRetryLoads() {
		// Refused with 500 until the refusal is set to 0 below, before retry is pressed.
		Backend.refuse("AMS_APP_GET", 500);
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.until("the retry dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog instanceof AlertDialog && dialog.isShowing();
			}
		});
		assertTrue(activity.findViewById(R.id.application).getVisibility() != View.VISIBLE);

		Backend.refuse("AMS_APP_GET", 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.untilShown(activity);
		assertEquals("Zalnovio Café", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void inAppPushJumpActionOpensItsPage() {
		final ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		final IPageData page = Injector.getInstance().inject(IAppData.class).getPageData(2);
		// One action of type 1 naming the page's id; accepting the dialog should open that page.
		Intent push = new Intent("gotNotification");
		push.putExtra("inAppData", new Notification.InApp("{\"title\":\"New\",\"message\":\"Listen\",\"actions\":[{\"type\":1,\"pageId\":\""
				+ page.getId() + "\"}]}"));
		activity.sendBroadcast(push);
		AppRun.until("the push dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.until("the push to open " + page.getLabel(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return isShown(activity, page);
			}
		});
	}

	/**
	 * @return true when the page is the one in focus and its fragment (the shared web view for a web
	 *         page) is visible
	 */
	private static boolean isShown(ConduitFragAct activity, IPageData page) {
		IController focus = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs();
		// Identity check: the controller must hold the very page object from IAppData.
		if (focus == null || focus.getIPageData() != page) {
			return false;
		}
		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(page.getId());
		// A web page may have no fragment under its id; it is shown in the activity's shared web
		// view fragment.
		if (shown == null && focus instanceof WebPageController) {
			shown = activity.getWebViewFrag();
		}
		return shown != null && shown.isVisible();
	}

	/**
	 * Taps the page in the navigation view of the type.
	 */
	private static void tapPage(ConduitFragAct activity, int type, int index) {
		switch (type) {
		case 0:
		case 1:
			// Types 0 and 1 use the same inner tabs container, under the bottom or the top tab
			// holder.
			ViewGroup tabs = (ViewGroup) activity.findViewById(type == 0 ? R.id.bottom_tabs_container : R.id.top_tabs_container)
					.findViewById(R.id.tabs_container);
			tabs.getChildAt(index).performClick();
			break;
		case 4:
			SlidingMenu menu = AppRun.find(activity.getWindow().getDecorView(), SlidingMenu.class);
			AbsListView menuList = (AbsListView) menu.getMenu().findViewById(android.R.id.list);
			// No item view is passed; position and id are both the index.
			menuList.performItemClick(null, index, index);
			break;
		case 5:
			// Type 5 always taps the first view of the second row, whatever the index.
			ViewGroup rows = (ViewGroup) activity.findViewById(R.id.list_linearlayout_container);
			((ViewGroup) rows.getChildAt(1)).getChildAt(0).performClick();
			break;
		default:
			// Type 2 is the list view; any other type reaching the default, here 3, is the grid
			// view.
			AbsListView list = (AbsListView) activity.findViewById(type == 2 ? R.id.list_view : R.id.gridview);
			list.performItemClick(null, index, index);
		}
	}
}
