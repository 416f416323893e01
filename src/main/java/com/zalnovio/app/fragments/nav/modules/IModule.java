package com.zalnovio.app.fragments.nav.modules;

/**
 * A module of the app, built by PagesRegistery.createModuleData from an entry of the AMS
 * "modules" array (its class takes that JSONObject in a public constructor).
 */
public interface IModule {
	/**
	 * The module's id; the app data keeps modules by this id, lower-cased.
	 */
	public String getModuleId();
}
