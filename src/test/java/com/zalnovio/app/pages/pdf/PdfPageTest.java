/*
 * Checks that the PDF page fetches its file from a local backend started once for the class, shows
 * it in the viewer with its page count, and offers the file's address through its one share
 * action. A second test makes the backend refuse file requests so the page shows its failure. It
 * then calls Backend.refuse with code 0 before tapping refresh and expects the file to show.
 * openPdfPage launches the app, optionally sets the refusal, taps the page and waits for
 * PDFViewerFragment in app_content.
 */
package com.zalnovio.app.pages.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.backend.Backend;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample app's PDF page ("Menu (PDF)"), opened from the app's navigation: the stand-in's
 * files/docs/menu.pdf, one page.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPageTest {

	private static final String PDF_TYPE = "3f9666a7-3fbb-428d-9149-7622ef126e26";

	/**
	 * Returned by Backend.start; it prefixes the file address expected in the shared text.
	 */
	private static String sBackend;
	private ConduitFragAct mActivity;

	@BeforeClass
	public static void startBackend() {
		sBackend = Backend.start();
	}

	@Test
	public void fileIsFetchedAndShownWithItsPagesAndShareOffersIt() {
		View page = openPdfPage(false);
		untilShown(page);
		assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());

		// Started activities are drained first, so the intent taken after the click is the share
		// intent.
		AppRun.addShareApp(mActivity);
		while (shadowOf(mActivity).getNextStartedActivity() != null) {
			// forget the activities started before
		}
		ViewGroup actions = (ViewGroup) mActivity.findViewById(R.id.actions_container);
		// One action only, so child 0 is the share action.
		assertEquals(1, actions.getChildCount());
		actions.getChildAt(0).performClick();
		Intent shared = shadowOf(mActivity).getNextStartedActivity();
		// Collects the URI, EXTRA_TEXT and, when the shared intent wraps another in EXTRA_INTENT
		// as a chooser does, the inner EXTRA_TEXT, so the address is found wherever it was put.
		String text = shared.toUri(0) + shared.getStringExtra(Intent.EXTRA_TEXT);
		Intent inner = shared.getParcelableExtra(Intent.EXTRA_INTENT);
		if (inner != null) {
			text += inner.getStringExtra(Intent.EXTRA_TEXT);
		}
		// The collected text is the failure message, so a miss shows what was shared.
		assertTrue(text, text.contains(sBackend + "/files/docs/menu.pdf"));
	}

	@Test
	public void failedDownloadOffersRefreshThatLoadsTheFile() {
		final View page = openPdfPage(true);
		AppRun.until("the failure", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Could not load the content".equals(((TextView) page.findViewById(R.id.title)).getText().toString());
			}
		});
		ViewGroup actions = (ViewGroup) mActivity.findViewById(R.id.actions_container);
		// On failure the single action is the refresh.
		assertEquals(1, actions.getChildCount());

		Backend.refuse("FILES", 0);
		actions.getChildAt(0).performClick();
		untilShown(page);
	}

	/**
	 * Until the viewer shows the stand-in's one-page file, with its page count.
	 */
	private static void untilShown(final View page) {
		AppRun.until("the PDF to show", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the viewer's visibility and "1 of 1" must hold, so a half-loaded viewer
				// does not end the wait.
				return page.findViewById(R.id.viewer).getVisibility() == View.VISIBLE
						&& "1 of 1".equals(((TextView) page.findViewById(R.id.description)).getText().toString());
			}
		});
	}

	/**
	 * Starts the app, taps the PDF page in its navigation list and returns the page's view.
	 *
	 * @param refuseFiles Make the stand-in refuse its files once the app shows
	 */
	private View openPdfPage(boolean refuseFiles) {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		// The refusal is set after the app is shown, so launching is not affected, and before the
		// tap, so the page's own fetch gets 404.
		if (refuseFiles) {
			Backend.refuse("FILES", 404);
		}
		AppRun.tapPage(mActivity, PDF_TYPE);
		final Fragment[] shown = new Fragment[1];
		AppRun.until("the PDF page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shown[0] = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
				return shown[0] instanceof PDFViewerFragment && shown[0].isVisible();
			}
		});
		return shown[0].getView();
	}
}
