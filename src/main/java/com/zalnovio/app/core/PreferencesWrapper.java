package com.zalnovio.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences, on the context given to Injector.init.<br>
 * Each save takes a commit flag: true writes it (with the saves pending before it) at once, false
 * keeps it pending, unseen by reads, until a later commit.
 */
public class PreferencesWrapper {

	private static final String PREFERENCES_NAME = "app_preferences";

	/**
	 * One editor collects every save until a commit, so uncommitted saves pile up in it.
	 */
	private static SharedPreferences.Editor sEditor;

	private static SharedPreferences getPreferences() {
		return Injector.getInstance().getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static synchronized SharedPreferences.Editor getEditor() {
		if (sEditor == null) {
			sEditor = getPreferences().edit();
		}
		return sEditor;
	}

	public static String getStringValue(String key) {
		return getStringValue(key, null);
	}

	public static String getStringValue(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	public static int getIntValue(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}

	public static long getLongValue(String key, long defaultValue) {
		return getPreferences().getLong(key, defaultValue);
	}

	public static boolean getBooleanValue(String key, boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	public static void saveString(String key, String value, boolean commit) {
		getEditor().putString(key, value);
		apply(commit);
	}

	public static void saveInt(String key, int value, boolean commit) {
		getEditor().putInt(key, value);
		apply(commit);
	}

	public static void saveLong(String key, long value, boolean commit) {
		getEditor().putLong(key, value);
		apply(commit);
	}

	public static void saveBoolean(String key, boolean value, boolean commit) {
		getEditor().putBoolean(key, value);
		apply(commit);
	}

	public static void removeValue(String key, boolean commit) {
		// The removal also waits for a commit; reads still see the old value until then.
		getEditor().remove(key);
		apply(commit);
	}

	/**
	 * Writes the pending changes.
	 */
	public static synchronized void commit() {
		if (sEditor != null) {
			// commit writes on the calling thread, together with every change pending in this
			// editor.
			sEditor.commit();
			// The next save makes a new editor, so saves after this one wait for their own commit.
			sEditor = null;
		}
	}

	/**
	 * With false, nothing is written: the change waits in sEditor for a later save with true, or a
	 * call to commit.
	 */
	private static void apply(boolean commit) {
		if (commit) {
			commit();
		}
	}
}
