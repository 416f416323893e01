package com.zalnovio.app;

import android.content.Context;

import com.zalnovio.app.core.Injector;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's texts: the translation that the AMS_TRANSLATION service answers (a JSON object of
 * key to text), with the AMS overrides on top of it and a page's own overrides on top of those.<br>
 * A text may hold parameters as "{name}", filled from the params given. A key may be given bare
 * ("HtmlTextX") or as "{$HtmlTextX}"; a string holding "{$key}" parts gets each part translated.
 */
public class LocalizationManager {

	private static final String TAG = "LocalizationManager";
	private static final String TRANSLATION_FILE = "translation.json";
	/**
	 * Captures the key inside "{$...}": "Hi {$Name}!" gives the group "Name". The first "}" ends
	 * the key, so a key can't hold one.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("\\{\\$([^}]+)\\}");

	private static LocalizationManager mInstance;

	private JSONObject mTranslation;

	public static synchronized LocalizationManager getInstance() {
		if (mInstance == null) {
			mInstance = new LocalizationManager();
		}
		return mInstance;
	}

	private LocalizationManager() {
	}

	/**
	 * @param localizationData The translation, key to text
	 */
	public synchronized void setLocalizationData(JSONObject localizationData) {
		// Null becomes an empty translation rather than none, so getTranslation does not read the
		// saved file later.
		mTranslation = localizationData != null ? localizationData : new JSONObject();
	}

	/**
	 * Adds the AMS overrides to the translation, replacing the texts of equal keys.
	 */
	public synchronized void overrideTranslation(JSONObject overrideTranslation) {
		if (overrideTranslation == null) {
			return;
		}
		// Loads the translation first, so the overrides land on it rather than on an empty object
		// that would hide it.
		JSONObject translation = getTranslation();
		Iterator<String> keys = overrideTranslation.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				translation.put(key, overrideTranslation.get(key));
			} catch (JSONException e) {
				// Can't happen: the key comes from the object
			}
		}
	}

	/**
	 * Keeps the translation in the app's files, so the next start has it before the servers answer.
	 */
	public synchronized void saveTranslation(Context context) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(context.getFilesDir(), TRANSLATION_FILE));
			out.write(getTranslation().toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Utils.Log.e(TAG, "Cannot save the translation", e);
		} finally {
			close(out);
		}
	}

	/**
	 * @param key A key, or a text holding "{$key}" parts
	 * @param translationOverride A page's own texts, or null
	 * @param params Values of the text's "{name}" parameters, or null
	 * @return The translated text: a "{$key}" part with no text becomes "", a string with no such
	 *         part that is no key comes back as it is
	 */
	public synchronized String getTranslatedString(String key, JSONObject translationOverride, Map<String, String> params) {
		if (key == null) {
			return null;
		}
		String text;
		Matcher matcher = KEY_PATTERN.matcher(key);
		if (matcher.find()) {
			StringBuffer sb = new StringBuffer();
			do {
				String found = lookup(matcher.group(1), translationOverride);
				// quoteReplacement keeps "$" and "\" in a text literal. Without it,
				// appendReplacement would read them as group references.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(found != null ? found : ""));
			} while (matcher.find());
			matcher.appendTail(sb);
			text = sb.toString();
		} else {
			// A bare key gives its text. When there is none, the key itself is shown.
			text = lookup(key, translationOverride);
			if (text == null) {
				text = key;
			}
		}
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Parameters are filled after translation, so they also apply to a page's texts,
				// and a null value empties its "{name}". For example, "{count} items" with count=3
				// gives "3 items".
				text = text.replace("{" + param.getKey() + "}", param.getValue() != null ? param.getValue() : "");
			}
		}
		return text;
	}

	/**
	 * @return The number with the grouping of the device's locale, e.g. "12,345"
	 */
	public String formatNumber(int number) {
		// Uses the device's locale at each call, so a locale change shows at once.
		return NumberFormat.getIntegerInstance().format(number);
	}

	private String lookup(String key, JSONObject translationOverride) {
		// A page's texts win over the translation. A JSON null in the override counts as missing,
		// so the translation is tried next.
		if (translationOverride != null && translationOverride.has(key) && !translationOverride.isNull(key)) {
			return translationOverride.optString(key);
		}
		JSONObject translation = getTranslation();
		if (translation.has(key) && !translation.isNull(key)) {
			return translation.optString(key);
		}
		return null;
	}

	/**
	 * Before the servers answer, the translation saved by the last start, or on a first start the
	 * app's default texts.
	 */
	private JSONObject getTranslation() {
		// Set before reading, so after a failed load the translation stays empty and the files are
		// never read again.
		if (mTranslation == null) {
			mTranslation = new JSONObject();
			Context context = Injector.getInstance().getContext();
			// Before Injector.init there is no context, and the translation stays empty for good.
			File file = context != null ? new File(context.getFilesDir(), TRANSLATION_FILE) : null;
			// The saved file, once there, is always preferred to the texts shipped with the app.
			if (file != null && file.exists()) {
				try {
					// A saved file that doesn't parse is logged and leaves the translation empty.
					mTranslation = new JSONObject(read(new FileInputStream(file)));
				} catch (IOException | JSONException e) {
					Utils.Log.e(TAG, "Cannot read the saved translation", e);
				}
			} else if (context != null) {
				// First start: the texts shown before the servers answer (the retry dialog) ship with the app
				try {
					mTranslation = new JSONObject(read(context.getAssets().open(TRANSLATION_FILE)));
				} catch (IOException | JSONException e) {
					Utils.Log.e(TAG, "Cannot read the app's default translation", e);
				}
			}
		}
		return mTranslation;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			// All the bytes are decoded at once, so a UTF-8 character split across two buffers
			// stays whole.
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Closes the stream it was given, on success and on failure.
			close(in);
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing left to do
			}
		}
	}
}
