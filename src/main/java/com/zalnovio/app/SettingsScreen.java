/*
 * Shows the settings preferences from the settings_screen XML resource and sets up the EULA entry
 * from the "eulaUrl" intent extra.
 */
package com.zalnovio.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.URLUtil;

/**
 * The class that represents the Settings Screen. Handles presenting the screen,
 * and presenting its respective fields on the screen.
 */
public class SettingsScreen extends PreferenceActivity {

	public static final String KEY_EULA_URL = "eulaUrl";
	public static final String KEY_ROOT_PREFRENCE = "settings_screen_root";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String eulaUrl = getIntent().getStringExtra(KEY_EULA_URL);

		// The preferences must be loaded before findPreference can return the EULA entry and the
		// root screen.
		addPreferencesFromResource(R.xml.settings_screen);

		PreferenceScreen url = ((PreferenceScreen) findPreference(KEY_EULA_URL));

		// With no usable URL, the EULA entry is removed from the root screen so it does not appear
		// at all.
		if (Utils.Strings.isBlankString(eulaUrl)) {

			PreferenceScreen root = (PreferenceScreen) findPreference(KEY_ROOT_PREFRENCE);

			root.removePreference(url);

		} else {
			if (!URLUtil.isNetworkUrl(eulaUrl)) {
				eulaUrl = "http://" + eulaUrl;
			}			
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(eulaUrl));

			((PreferenceScreen) findPreference(KEY_EULA_URL))
					.setIntent(intent);
		}

	}

}
