package com.zalnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.data.IPageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs ConduitFragAct under Robolectric: starts it, turns the paused main looper while the app
 * loads on its background threads, reads what the screen shows.
 */
public class AppRun {

	/**
	 * A wall-clock limit for each wait in until.
	 */
	public static final long TIMEOUT_MS = 30000;

	/**
	 * The splash dialog of the last launch.
	 */
	public static android.app.Dialog sSplash;

	public static ActivityController<ConduitFragAct> launch(Intent intent) {
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<ConduitFragAct> controller = Robolectric.buildActivity(ConduitFragAct.class, intent).setup();
		// Read right after setup, before any other dialog can become the latest one.
		sSplash = ShadowDialog.getLatestDialog();
		return controller;
	}

	/**
	 * Idles the main looper, moving its clock on, until the condition holds.
	 */
	public static void until(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			// The condition is checked before the first turn, so a condition that already holds
			// returns without moving the looper.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("Timed out waiting for: " + what);
				}
				// Moves the paused main looper's clock by 100 ms and runs what is due. The sleep
				// lets background threads make progress.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// A timeout is rethrown as it is; other exceptions are wrapped with the description of
			// the wait.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/**
	 * Waits until the app is shown: the splash of the launch is gone and the application view visible.
	 */
	public static void untilShown(final ConduitFragAct activity) {
		until("the app to show", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View app = activity.findViewById(R.id.application);
				return app.getVisibility() == View.VISIBLE && !sSplash.isShowing();
			}
		});
	}

	/**
	 * Taps the first page of the type in the navigation list (on a tablet, the sliding menu's list)
	 * and returns it.
	 */
	public static IPageData tapPage(ConduitFragAct activity, String type) {
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		int index = 0;
		// A page of the type must exist; the search has no end of its own.
		while (!type.equals(appData.getPageData(index).getType())) {
			index++;
		}
		IPageData page = appData.getPageData(index);
		View list = activity.findViewById(R.id.list_view);
		((AbsListView) (list != null ? list : activity.findViewById(android.R.id.list))).performItemClick(null, index, index);
		return page;
	}

	/**
	 * Taps the page of the type and waits until its fragment, of the class, shows.
	 *
	 * @return the fragment's view
	 */
	public static View openPage(final ConduitFragAct activity, String type, final Class<? extends Fragment> fragmentClass) {
		final IPageData page = tapPage(activity, type);
		until("the page's " + fragmentClass.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The page's fragment is found by the page id as its tag.
				Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(page.getId());
				return fragmentClass.isInstance(shown) && shown.isVisible();
			}
		});
		return activity.getSupportFragmentManager().findFragmentByTag(page.getId()).getView();
	}

	/**
	 * A change to the app's definition, the AMS answer's "data".
	 */
	public interface AmsEdit {
		void edit(JSONObject app) throws Exception;
	}

	/**
	 * A look at, or a change to, the arguments of one service call before it is made.
	 */
	public interface ServiceHook {
		/**
		 * @return false: the call is not made
		 */
		boolean before(Object[] args) throws Exception;
	}

	/**
	 * From now on each call of the named service passes through the hook first.
	 */
	public static void hookService(final String name, final ServiceHook hook) {
		final IServices services = Injector.getInstance().inject(IServices.class);
		// Wraps whatever IServices is registered now, so hooks stack: the newest hook runs first,
		// then the earlier ones.
		Injector.getInstance().registerInjection(IServices.class, (IServices) Proxy.newProxyInstance(
				IServices.class.getClassLoader(), new Class<?>[] { IServices.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// args[0] is the service name. A hook may change the array in place, such
						// as the callback at args[2], before the same array is passed on.
						if (args != null && name.equals(args[0]) && !hook.before(args)) {
							return null;
						}
						return method.invoke(services, args);
					}
				}));
	}

	/**
	 * From now on the AMS answer reaches the app with the edit made.
	 */
	public static void editAms(final AmsEdit edit) {
		hookService("AMS_APP_GET", args -> {
			@SuppressWarnings("unchecked")
			final CallBack<JSONObject> callBack = (CallBack<JSONObject>) args[2];
			// Swapping in this callback means the app only ever sees the edited answer.
			args[2] = new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
					try {
						// The edit changes the answer in place. If the edit throws, the test fails
						// there.
						edit.edit(result.getJSONObject("data"));
					} catch (Exception e) {
						throw new AssertionError(e);
					}
					callBack.success(result);
				}

				@Override
				public void fail(String errorMsg) {
					callBack.fail(errorMsg);
				}
			};
			return true;
		});
	}

	/**
	 * @return the "meta" of the app definition's page of the type
	 */
	public static JSONObject pageMeta(JSONObject app, String type) throws JSONException {
		JSONArray pages = app.getJSONArray("pages");
		int index = 0;
		// Takes the first page of the type. If there is none, getJSONObject throws a JSONException
		// past the end of the array.
		while (!type.equals(pages.getJSONObject(index).getString("type"))) {
			index++;
		}
		return pages.getJSONObject(index).getJSONObject("meta");
	}

	/**
	 * Installs an app that takes shared text, so that a share action has one to offer.
	 */
	public static void addShareApp(Activity activity) {
		ResolveInfo shareApp = new ResolveInfo();
		shareApp.activityInfo = new ActivityInfo();
		shareApp.activityInfo.packageName = "com.example.share";
		shareApp.activityInfo.name = "Share";
		// Matches only ACTION_SEND with type text/plain.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), shareApp);
	}

	/**
	 * @return the first view of the class under the view, the view itself included, or null
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// Depth-first, with a view before its children and children in index order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * @return the texts of the shown text views under the view, in layout order
	 */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees add
		// nothing.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/**
	 * Draws the view into a PNG file (real pixels under @GraphicsMode(NATIVE)).
	 */
	public static void screenshot(View view, File file) throws IOException {
		// At least 1x1, because createBitmap throws for a width or height of 0, as for a view not
		// yet laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
