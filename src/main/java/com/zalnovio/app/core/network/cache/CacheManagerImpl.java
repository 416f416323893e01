/*
 * Keeps cached service answers as files in a services_cache folder of the app's cache directory,
 * one file per key, named from the key's SHA-1. setItem writes the key, response and expiration
 * time as one JSON object, and getItem reads it back and checks that the stored key matches. Both
 * methods lock the instance, so this instance's reads and writes don't interleave.
 */
package com.zalnovio.app.core.network.cache;

import android.content.Context;

import com.zalnovio.app.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache kept in files under the app's cache directory, one file per key (named by the key's
 * SHA-1), holding {"key", "response", "expirationTime"}, so answers outlive the process.
 */
public class CacheManagerImpl implements ICacheManager {

	private static final String TAG = "CacheManagerImpl";
	private static final String CACHE_DIR = "services_cache";

	private File mDir;

	/**
	 * The Injector builds it through this private Context constructor; the folder is made here
	 * once.
	 */
	private CacheManagerImpl(Context context) {
		mDir = new File(context.getCacheDir(), CACHE_DIR);
		mDir.mkdirs();
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		if (key == null) {
			return null;
		}
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// One read may return fewer bytes than asked, so the loop reads until the buffer is
			// full or the stream ends.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			JSONObject json = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
			// Two keys with one hash: the file belongs to the other key.
			if (!key.equals(json.optString("key"))) {
				return null;
			}
			// A missing response or expirationTime throws JSONException, caught below, so the item
			// counts as absent.
			return new CacheItem(key, json.getString("response"), json.getLong("expirationTime"));
		} catch (IOException | JSONException e) {
			Utils.Log.e(TAG, "Unreadable cache item for " + key, e);
			return null;
		} finally {
			close(in);
		}
	}

	@Override
	public synchronized void setItem(CacheItem item) {
		if (item.getKey() == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			// Opening the stream empties any file of that key, so the new item replaces the old
			// one.
			out = new FileOutputStream(fileFor(item.getKey()));
			JSONObject json = new JSONObject();
			json.put("key", item.getKey());
			json.put("response", item.getResponse());
			json.put("expirationTime", item.getExpirationTime());
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Utils.Log.e(TAG, "Cannot write cache item for " + item.getKey(), e);
		} finally {
			close(out);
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

	private File fileFor(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				// Each of the 20 digest bytes gives two hex digits, e.g. 0x0a as "0a", for a
				// 40-character name.
				name.append(String.format("%02x", b));
			}
			return new File(mDir, name.toString());
		} catch (NoSuchAlgorithmException e) {
			return new File(mDir, Integer.toHexString(key.hashCode()));
		}
	}
}
