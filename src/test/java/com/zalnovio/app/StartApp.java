package com.zalnovio.app;

import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test run: its name matches no test pattern):
 * {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 * Starts the backend stand-in, runs ConduitFragAct on it, prints the texts the screen shows and
 * saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ConduitFragAct activity = AppRun.launch(new Intent()).get();
		AppRun.untilShown(activity);
		// let the first page and the images settle
		AppRun.until("a moment", new java.util.concurrent.Callable<Boolean>() {
			// The deadline is fixed when the callable is created, so the wait lasts 1.5 s from
			// here rather than from each poll.
			long mEnd = System.currentTimeMillis() + 1500;

			@Override
			public Boolean call() {
				return System.currentTimeMillis() > mEnd;
			}
		});

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen texts:");
		for (String text : AppRun.texts(screen)) {
			System.out.println("  " + text);
		}
		// The system property screen.png overrides the output path. The default,
		// target/screen.png, is relative to the working directory.
		File png = new File(System.getProperty("screen.png", "target/screen.png"));
		AppRun.screenshot(screen, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
