package com.zalnovio.app;

import com.zalnovio.app.core.Injector;

/**
 * What the build's environment (R.integer.environment: 0 dev, 1 qa, 2 prod) allows.
 */
public class EnvironmentSettings {

	/**
	 * Qa (1) has no constant here: it logs like dev but gets no mock data or mock colors.
	 */
	public static final int ENVIRONMENT_DEV = 0;
	public static final int ENVIRONMENT_PROD = 2;

	private static EnvironmentSettings mInstance;

	private int mEnvironment;

	public static synchronized EnvironmentSettings getInstance() {
		if (mInstance == null) {
			mInstance = new EnvironmentSettings();
		}
		return mInstance;
	}

	private EnvironmentSettings() {
		// Read once, on first use. Injector.init must have run, since its context is used.
		mEnvironment = Injector.getInstance().getContext().getResources().getInteger(R.integer.environment);
	}

	/** @return true when Utils.Log writes: every environment but prod */
	public boolean isLoggable() {
		return mEnvironment != ENVIRONMENT_PROD;
	}

	/** @return true when mock data may replace the server's: dev only */
	public boolean allowMock() {
		return mEnvironment == ENVIRONMENT_DEV;
	}

	/** @return true when mock colors replace the AMS colors: dev only */
	public boolean overrideColors() {
		return mEnvironment == ENVIRONMENT_DEV;
	}
}
