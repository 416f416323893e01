package com.zalnovio.app.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page selection reaching the web layer, from the app's start on the backend stand-in's sample app.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContentGetterTest {
	@Test
	public void tappedWebPageIsSelectedInThePage() {
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);

		List<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();
		int index = 0;
		// There is no bounds check: a label that is missing ends in an IndexOutOfBoundsException.
		while (!"Gift Shop".equals(pages.get(index).getLabel())) {
			index++;
		}
		IPageData page = pages.get(index);
		activity.onPageClicked(index);

		// The page's selectPage is called with the page's id, its tab and a request token.
		final String js = "selectPage\\(\"" + page.getId() + "\"," + page.getDefaultTabIndex() + ",[1-9][0-9]*\\);";
		View view = activity.getWebViewFrag().getView();
		// The fragment's view is either the web view itself or a group that holds it as its first
		// child.
		final WebView webView = view instanceof WebView ? (WebView) view : (WebView) ((ViewGroup) view).getChildAt(0);
		AppRun.until("the web layer to get " + js, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String last = shadowOf(webView).getLastEvaluatedJavascript();
				return last != null && last.matches(js);
			}
		});
	}
}
