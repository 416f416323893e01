/*
 * Drives the QR page end to end: the app is launched and the page opened, its scan button starts
 * QRScannerActivity, and a synthetic NV21 frame carrying a QR code is pushed into CameraManager's
 * onPreviewFrame until the scanner takes it. The first test hands the scanner's result back to the
 * launching activity by hand, then checks the shown link, the open button and a share action. The
 * second destroys the scanner after its toast and expects a cancelled result. Frames are built
 * from a ZXing-encoded matrix laid over a white luminance plane.
 */
package com.zalnovio.app.pages.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.qrcode.zxingfragmentlib.CameraManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The sample app's QR page, opened from the app's navigation; the camera's frames are handed to
 * its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QRScannerPageTest {

	private static final String QR_TYPE = "deac504d-0c20-4638-b601-3be6cfee7385";
	private static final String LINK = "https://zalnovio.example/menu?table=7";
	/**
	 * Frame size passed with every frame to onPreviewFrame; blankFrame and qrFrame size their
	 * buffers from it.
	 */
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;

	private ConduitFragAct mActivity;

	@Test
	public void linkFrameIsDecodedShownOpenedAndShared() throws Exception {
		View page = openQrPage();
		final QRScannerActivity scanner = startScanner(page);
		// startScanner only peeked at this request, so it is still queued here. Its intent is
		// needed later to route the scanner's result back through receiveResult, since the two
		// activities are built separately.
		ShadowActivity.IntentForResult scanIntent = shadowOf(mActivity).getNextStartedActivityForResult();
		pushFrame(qrFrame(LINK));
		AppRun.until("the scanner to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return scanner.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		shadowOf(mActivity).receiveResult(scanIntent.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

		assertEquals("Link found", ((TextView) page.findViewById(R.id.error_page_title)).getText().toString());
		assertEquals(LINK, ((TextView) page.findViewById(R.id.error_page_subtitle)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.bottomHeaderContainer).getVisibility());

		page.findViewById(R.id.openLinkLinearLayout).performClick();
		Intent open = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(LINK, open.getStringExtra(InternalBrowserActivity.EXTRA_URL));

		AppRun.addShareApp(mActivity);
		ViewGroup actions = (ViewGroup) page.findViewById(R.id.actions_container);
		// Drains every started activity queued so far, including the browser opened above, so the
		// loop below sees only what an action click starts.
		while (shadowOf(mActivity).getNextStartedActivity() != null) {
			// forget the activities started before
		}
		String shared = null;
		// Clicks each action in turn until one starts an activity. The started intent's URI plus
		// its text extras is searched for the link, so a plain send, a chooser wrapping it, or
		// chooser initial intents all count.
		for (int i = 0; i < actions.getChildCount() && shared == null; i++) {
			actions.getChildAt(i).performClick();
			Intent started = shadowOf(mActivity).getNextStartedActivity();
			shared = started == null ? null : started.toUri(0) + sharedText(started);
		}
		// The collected string doubles as the failure message, showing what was started.
		assertTrue(shared, shared != null && shared.contains(LINK));
	}

	@Test
	public void scannerLeftRightAfterAScanClosesWithoutALink() throws Exception {
		View page = openQrPage();
		page.findViewById(R.id.button_with_image_container).performClick();
		ActivityController<QRScannerActivity> scanner = Robolectric.buildActivity(QRScannerActivity.class,
				shadowOf(mActivity).getNextStartedActivityForResult().intent).setup();
		pushFrame(qrFrame(LINK));
		AppRun.until("the scan's toast", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LINK.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// the user leaves before the link is handed back
		scanner.pause().stop().destroy();
		// Advances the main looper's clock by three seconds so messages posted with a delay come
		// due before the result code is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
	}

	private static String sharedText(Intent intent) {
		// Collects EXTRA_TEXT from the intent, from a wrapped EXTRA_INTENT and from each initial
		// intent. Absent text is concatenated as the word null, which only matters if the link is
		// missing anyway.
		Object[] targets = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		String text = String.valueOf(intent.getStringExtra(Intent.EXTRA_TEXT));
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (inner != null) {
			text += inner.getStringExtra(Intent.EXTRA_TEXT);
		}
		if (targets != null) {
			for (Object target : targets) {
				text += ((Intent) target).getStringExtra(Intent.EXTRA_TEXT);
			}
		}
		return text;
	}

	/**
	 * Starts the app, taps the QR page in its navigation list and returns the page's view.
	 */
	private View openQrPage() {
		mActivity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(mActivity);
		return AppRun.openPage(mActivity, QR_TYPE, QRScannerPreResultsFragment.class);
	}

	/**
	 * Taps the page's scan button and runs the scanner activity it starts.
	 */
	private QRScannerActivity startScanner(View page) {
		assertEquals("Scan", ((TextView) page.findViewById(R.id.scan_button_text)).getText().toString());
		page.findViewById(R.id.button_with_image_container).performClick();
		ShadowActivity.IntentForResult started = shadowOf(mActivity).peekNextStartedActivityForResult();
		assertEquals(QRScannerActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup().get();
	}

	/**
	 * Hands the frame to the camera stand-in once the scanner asks for one.
	 */
	private static void pushFrame(final byte[] frame) {
		AppRun.until("the scanner to take a frame", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled until onPreviewFrame returns true, which here marks the scanner accepting
				// the frame.
				return CameraManager.getInstance().onPreviewFrame(frame, WIDTH, HEIGHT);
			}
		});
	}

	/** A grey NV21 frame. */
	private static byte[] blankFrame() {
		// NV21 holds a full-size luminance plane followed by interleaved chroma at half resolution
		// in both directions, so the buffer is 320 × 240 × 3 / 2 = 115200 bytes. The value 128
		// gives mid-grey luminance and neutral chroma.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		return frame;
	}

	/** An NV21 frame whose luminance shows the QR code of the text on white. */
	private static byte[] qrFrame(String text) throws Exception {
		byte[] frame = blankFrame();
		// Only the luminance plane, the first WIDTH × HEIGHT bytes, is whitened; chroma stays
		// neutral.
		Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// Centres the code: with a 200 × 200 matrix, left = (320 − 200) / 2 = 60 and top = (240 −
		// 200) / 2 = 20, so the whole code fits inside the frame.
		int left = (WIDTH - code.getWidth()) / 2;
		int top = (HEIGHT - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Set modules become black luminance, indexed row-major as row (top + y) times
					// WIDTH plus column (left + x).
					frame[(top + y) * WIDTH + left + x] = 0;
				}
			}
		}
		return frame;
	}
}
