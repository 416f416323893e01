package com.zalnovio.app.pages.video;

import android.content.Intent;
import com.zalnovio.app.AppRun;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.backend.Backend;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TmpPvStartTest {
	@Test
	public void start() {
		Backend.start();
		final long t0 = System.currentTimeMillis();
		final ConduitFragAct a = AppRun.launch(new Intent()).get();
		try {
			AppRun.untilShown(a);
			System.out.println("PVDBG shown after " + (System.currentTimeMillis() - t0));
		} catch (AssertionError e) {
			System.out.println("PVDBG dialog " + ShadowDialog.getLatestDialog() + " splash " + AppRun.sSplash + " showing " + AppRun.sSplash.isShowing()
					+ " appvis " + a.findViewById(R.id.application).getVisibility() + " AMS reqs " + Backend.requests("AMS_APP_GET") + " SM " + Backend.requests("SERVICE_MAP")
					+ " style " + Backend.requests("AMS_APP_STYLE_GET") + " tr " + Backend.requests("AMS_TRANSLATION_GET"));
			for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("PVDBG shown dialog " + d + " " + d.isShowing());
			throw e;
		}
	}
}
