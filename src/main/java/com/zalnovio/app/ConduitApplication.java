package com.zalnovio.app;

import android.app.Application;

import com.zalnovio.app.ads.AdManager.NativeAdManager;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;

import java.util.UUID;

/**
 * The application: sets up the shared objects (those the Injector can't find by name are registered
 * here) and starts loading the app from the servers (the service map named by the dev_servicemap_url
 * setting), so the launcher activity finds the load under way when it starts.
 */
public class ConduitApplication extends Application {

	/**
	 * The activity that the audio player's notification brings back.
	 */
	private Class<?> mAudioResumeActivityClass = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// PreferencesWrapper reads the context given here, so this has to come before the device
		// id below.
		Injector.getInstance().init(this);
		// This device's id, made once and kept: Utils reads it for the registration, usage and ads posts
		if (PreferencesWrapper.getStringValue("device_udid", null) == null) {
			// Committed at once, so the id is stored before Utils.init runs.
			PreferencesWrapper.saveString("device_udid", UUID.randomUUID().toString(), true);
		}
		Utils.init(this);
		// The ads: the app's own ad network; its delegate and configuration come later.
		Injector.getInstance().registerInjection(IAdManager.class, new NativeAdManager(null, null));
		// IAppData has no registration, so this first inject builds
		// com.zalnovio.app.data.AppDataImpl by name.
		Injector.getInstance().inject(IAppData.class).setAppId(getString(R.string.app_id));

		AppEngine.getInstance().initialAppEngine(this, Utils.getApplicationVersion(), getString(R.string.dev_servicemap_url));
	}

	public Class<?> getAudioResumeActivityClass() {
		return mAudioResumeActivityClass;
	}

	/**
	 * Null until set; kept for the life of the process.
	 */
	public void setAudioResumeActivityClass(Class<?> activityClass) {
		mAudioResumeActivityClass = activityClass;
	}
}
