package com.zalnovio.app.core;

import android.os.AsyncTask;

import com.zalnovio.app.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads one URL into a file of the app's cache and tells its listener, on the main thread,
 * when it starts, how far it is (percent, when the size is known) and the file (null on failure).
 * A file already downloaded for the URL is handed back without a request unless the download is
 * forced. While a download runs it can be found by its URL, so a new view joins it instead of
 * starting another.
 */
public class DownloadTask extends AsyncTask<String, Integer, File> {

	private static final String TAG = "DownloadTask";
	private static final String DIR = "downloads";
	private static final int TIMEOUT_MS = 30000;

	/** The running downloads by URL; read and written on the main thread. */
	private static final HashMap<String, DownloadTask> sTasks = new HashMap<String, DownloadTask>();

	private final boolean mForceDownload;
	private String mUrl;
	private DownloadListener mDownloadListener;

	public interface DownloadListener {
		void onDownloadStarted();

		void onDownloadProgress(int progress);

		/**
		 * @param file The downloaded file, or null when the download failed
		 */
		void onDownLoadCompleted(File file);
	}

	/**
	 * @param forceDownload Fetch the file even when it was downloaded before
	 */
	public DownloadTask(boolean forceDownload) {
		mForceDownload = forceDownload;
	}

	/**
	 * @return the download of the URL that runs now, or null
	 */
	public static DownloadTask getTaskForURL(String url) {
		// A null URL never has a task.
		return url == null ? null : sTasks.get(url);
	}

	public void setDownloadListener(DownloadListener listener) {
		mDownloadListener = listener;
	}

	public DownloadListener getDownloadListener() {
		return mDownloadListener;
	}

	@Override
	protected void onPreExecute() {
		if (mDownloadListener != null) {
			mDownloadListener.onDownloadStarted();
		}
	}

	@Override
	protected File doInBackground(String... urls) {
		// Only the first URL is downloaded.
		String url = urls[0];
		File file = new File(new File(Injector.getInstance().getContext().getCacheDir(), DIR), fileName(url));
		// An empty file counts as absent and is fetched again.
		if (!mForceDownload && file.isFile() && file.length() > 0) {
			return file;
		}
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			// The result is not checked: a directory that can't be made shows as an IOException
			// when the .part file is opened.
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Any code but 200 fails the download before anything is written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Utils.Log.e(TAG, "Download of " + url + " failed: HTTP " + connection.getResponseCode());
				return null;
			}
			// -1 when the server sends no length, and then no progress is published.
			long size = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					if (size > 0) {
						// Computed in long, because done*100 overflows an int past about 21 MB.
						// For example, 4096 of 8192 bytes gives 50.
						publishProgress((int) (done * 100 / size));
					}
				}
			} finally {
				// out closes before the rename, so the renamed file is complete.
				out.close();
				in.close();
			}
			// The file takes its name only when complete, so a broken download is never reused
			if (!part.renameTo(file)) {
				throw new IOException("Can't keep " + file);
			}
			return file;
		} catch (IOException e) {
			Utils.Log.e(TAG, "Download of " + url + " failed", e);
			// The partial file is removed; a file kept from before stays as it was, since it was
			// never renamed over.
			part.delete();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mDownloadListener != null) {
			mDownloadListener.onDownloadProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(File file) {
		// Removed before the listener runs, so a listener that starts the same URL again gets a
		// new task.
		sTasks.remove(mUrl);
		if (mDownloadListener != null) {
			mDownloadListener.onDownLoadCompleted(file);
		}
	}

	@Override
	protected void onCancelled() {
		// A cancelled task leaves the map without telling its listener.
		sTasks.remove(mUrl);
	}

	/**
	 * Starts the download of the URL (the first parameter); call on the main thread.
	 */
	public void execute(String url) {
		// Kept so that onPostExecute and onCancelled remove this URL's entry.
		mUrl = url;
		// Registered before running, so a view asking for the URL from now on joins this task. A
		// second task for the same URL replaces it in the map.
		sTasks.put(url, this);
		super.execute(url);
	}

	/**
	 * @return a file name that is the same for the same URL and keeps the URL's own file name
	 */
	private static String fileName(String url) {
		// The last path part, with characters outside A-Z, a-z, 0-9, ".", "_" and "-" made "_":
		// ".../a b.png" gives "a_b.png".
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hash prefix keeps apart URLs with the same last part, like ".../1/x.png" and
		// ".../2/x.png".
		return Integer.toHexString(url.hashCode()) + "_" + name;
	}
}
