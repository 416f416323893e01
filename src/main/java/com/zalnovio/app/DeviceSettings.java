package com.zalnovio.app;

import android.content.res.Configuration;
import android.os.Build;

import com.zalnovio.app.core.Injector;

/**
 * What kind of device the app runs on.
 */
public class DeviceSettings {

	/** Device type ids sent to the servers */
	public static final int DEVICE_TYPE_HANDSET = 1;
	public static final int DEVICE_TYPE_TABLET = 2;

	private static final String KINDLE_MANUFACTURER = "Amazon";

	/** @return true on a screen of 600dp or more at its smallest side */
	public static boolean isTablet() {
		Configuration config = Injector.getInstance().getContext().getResources().getConfiguration();
		// The smallest side is used, so rotating the device never changes the answer.
		return config.smallestScreenWidthDp >= 600;
	}

	/** @return true on an Amazon (Kindle) device, which has no Google services */
	public static boolean isKindle() {
		// equalsIgnoreCase also accepts "AMAZON" or "amazon", and a null manufacturer gives false.
		return KINDLE_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** @return The device type id sent to the servers */
	public static int getDeviceType() {
		return isTablet() ? DEVICE_TYPE_TABLET : DEVICE_TYPE_HANDSET;
	}

	/** @return "tablet" or "phone" */
	public static String getDeviceLayoutType() {
		return isTablet() ? "tablet" : "phone";
	}

	/** @return "kindle" on a Kindle, null on other devices */
	public static String getDeviceVariant() {
		// Callers must allow for null, since only a Kindle has a variant.
		return isKindle() ? "kindle" : null;
	}
}
