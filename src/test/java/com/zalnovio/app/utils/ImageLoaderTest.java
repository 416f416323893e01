/*
 * Runs ImageLoader against a local HTTP server that counts requests, answering paths under /icon
 * with a small SVG and anything else with 404. Each test starts loads, then pumps the main looper
 * while sleeping, because downloads finish off the main thread and results are delivered through
 * it. One test checks that two concurrent loads of one URL make a single request, checks the
 * rendered silhouette's pixels and expects an immediate cached answer. The other checks the
 * fallback drawable, and that a failure is requested again and reports nothing to a callback.
 */
package com.zalnovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ImageLoader's SVG path: one download per URL however many views wait for it, silhouettes cached
 * after a success, failures shown as the fallback and never cached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

	/**
	 * A 10 × 10 image whose left half is a rect with alpha 0x80; pixel (2, 5) lies inside it and
	 * pixel (8, 5) outside.
	 */
	private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\">"
			+ "<rect x=\"0\" y=\"0\" width=\"5\" height=\"10\" fill=\"#80FF0000\"/></svg>";

	private HttpServer mServer;
	/**
	 * Incremented on the server's handler thread and read by the test thread, hence atomic.
	 */
	private final AtomicInteger mHits = new AtomicInteger();
	private String mBase;

	/**
	 * Records the last success; called stays false when the callback never fires.
	 */
	private static class Result implements ImageLoader.ImageLoaderCallback {
		Bitmap bitmap;
		int code;
		boolean called;

		@Override
		public void success(String url, ImageView iv, Bitmap bitmap, int code) {
			this.bitmap = bitmap;
			this.code = code;
			called = true;
		}
	}

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port; mBase is built from the port actually bound.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				mHits.incrementAndGet();
				byte[] body = SVG.getBytes("UTF-8");
				boolean found = exchange.getRequestURI().getPath().startsWith("/icon");
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				if (found) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
				exchange.close();
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private static void idleUntil(Result... results) throws InterruptedException {
		// Gives up silently after ten seconds, leaving the assertions that follow to report the
		// failure.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean all = true;
			for (Result r : results) {
				all &= r.called;
			}
			if (all) {
				return;
			}
			Thread.sleep(20);
		}
	}

	private static ImageView newImageView() {
		return new ImageView(RuntimeEnvironment.getApplication());
	}

	@Test
	public void requestsForOneSvgShareADownloadAndTheCache() throws Exception {
		String url = mBase + "icon.svg";
		ImageView first = newImageView();
		ImageView second = newImageView();
		Result r1 = new Result();
		Result r2 = new Result();
		ImageLoader.getInstance().loadImage(first, url, r1);
		ImageLoader.getInstance().loadImage(second, url, r2);
		// Both loads start before any idling, so a single hit shows the second request joined the
		// first download.
		idleUntil(r1, r2);

		assertEquals(1, mHits.get());
		assertEquals(200, r1.code);
		assertNotNull(r2.bitmap);
		// The silhouette keeps the shape's alpha and paints it white; outside it stays blank.
		int pixel = r1.bitmap.getPixel(2, 5);
		// Allows a difference of 1 for rounding in the alpha.
		assertTrue(Math.abs(Color.alpha(pixel) - 0x80) <= 1);
		assertEquals(0xFFFFFF, pixel & 0xFFFFFF);
		assertEquals(Color.TRANSPARENT, r1.bitmap.getPixel(8, 5));

		// A cached silhouette is handed over at once, with no download.
		Result r3 = new Result();
		ImageLoader.getInstance().loadImage(newImageView(), url, r3);
		// Checked without idling: a cache hit calls back synchronously.
		assertTrue(r3.called);
		assertEquals(200, r3.code);
		assertEquals(1, mHits.get());
	}

	@Test
	public void failedSvgShowsTheFallbackAndIsFetchedAgain() throws Exception {
		String url = mBase + "missing.svg";
		int fallback = android.R.drawable.ic_delete;
		ImageView view = newImageView();
		ImageLoader.getInstance().loadImage(view, url, fallback);
		long end = System.currentTimeMillis() + 10000;
		// The fallback is set through the main looper, so the looper is pumped until a drawable
		// appears.
		while (view.getDrawable() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(fallback, shadowOf(view.getDrawable()).getCreatedFromResId());

		// The failure was not cached: the next request downloads again, and with a callback a
		// failure calls nothing.
		Result again = new Result();
		ImageLoader.getInstance().loadImage(newImageView(), url, again);
		end = System.currentTimeMillis() + 10000;
		// First waits for the second request to reach the server, then idles for about 400 ms so
		// any callback would have been delivered before the asserts.
		while (mHits.get() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(2, mHits.get());
		assertNull(again.bitmap);
		assertFalse(again.called);
	}
}
