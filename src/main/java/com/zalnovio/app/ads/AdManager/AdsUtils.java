package com.zalnovio.app.ads.AdManager;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.zalnovio.app.DeviceSettings;

/**
 * Device facts that ad requests carry.
 */
public class AdsUtils {

	/**
	 * Ad slots of the ads service; the banner bar is slot 1.
	 */
	private static final int SLOT_FULL_SCREEN_HANDSET = 2;
	private static final int SLOT_FULL_SCREEN_TABLET = 3;

	/**
	 * @return the ads service slot of a full-screen ad on this device
	 */
	public static int getFullScreenSlot(Context context) {
		// The context is not read; DeviceSettings uses the Injector's. A tablet means 600dp or
		// more at the smallest side.
		return DeviceSettings.isTablet() ? SLOT_FULL_SCREEN_TABLET : SLOT_FULL_SCREEN_HANDSET;
	}

	/**
	 * @return the screen's width and height in pixels
	 */
	public static Point getDeviceDimensions(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels in the current orientation, so width and height swap on rotation.
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
