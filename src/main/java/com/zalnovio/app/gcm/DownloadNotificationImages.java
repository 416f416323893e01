/*
 * Downloads a notification's big image on a background thread, derives a square thumbnail from it
 * and loads the app's generic notification icon from resources, collecting the bitmaps in one map
 * keyed by the image URL or by the constants below. The NotificationCenter given to execute is
 * kept in mData so that onPostExecute can pass it, with the map, to NotificationHandler on the
 * main thread, after which the context reference is dropped.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalnovio.app.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadNotificationImages extends AsyncTask<Notification.NotificationCenter, Void, Map<String, Bitmap>> {
	private static final String TAG = "DownloadNotificationImages";
	private Context mContext;
	Notification.NotificationCenter mData;
	/**
	 * Resolved by name through getIdentifier at run time, and also used as the map key for the
	 * icon bitmap.
	 */
	public static final String ICON_NOTIFICATION= "drawable/notification_icon"; // generic icon for push notification
	public static final String KEY_NOTIFICATION_IMAGE_THUMBNAIL= "image_thumbnail"; 
	
	public DownloadNotificationImages(Context context) {
		mContext = context;
	}

	@Override
	protected Map<String, Bitmap> doInBackground(Notification.NotificationCenter... args) {
		// Stays null when no argument or a null argument is given, so the handler then receives
		// null rather than an empty map.
		Map<String, Bitmap> map = null;
		if (args != null && 0 < args.length) {
			mData = args[0];
			if (mData != null) {
				map = new HashMap<String, Bitmap>();
				String url = mData.getImageUrl();
				Utils.Log.i(TAG,"doInBackground - notification big image: " + url);
				Bitmap bmp = getBitmapFromConnection(url);
				if(bmp != null){
					map.put(url, bmp);
					try {//create thumbnail notification image
						// 64 dp in pixels, e.g. 192 px at a density factor of 3, is used for both
						// sides, so the thumbnail is a square crop of the downloaded image.
						int size = Utils.UI.convertDpToPx(64);
						bmp = ThumbnailUtils.extractThumbnail(bmp, size, size);
						map.put(KEY_NOTIFICATION_IMAGE_THUMBNAIL, bmp);
					} catch (Throwable e) { }
				}
				if (mContext != null) {
					Utils.Log.i(TAG,"doInBackground - loading system image");
					String packageName = mContext.getPackageName();
					Resources res = mContext.getResources();
					// getIdentifier returns 0 when no such drawable exists; the decode helper
					// turns any throwable into null, and the icon is then left out of the map.
					int resourseId = res.getIdentifier(ICON_NOTIFICATION, null, packageName);
					bmp = getBitmapFromResources(res, resourseId);
					if(bmp != null){
						map.put(ICON_NOTIFICATION, bmp);
					}
				}
			}
		}
		return map;
	}
	/**
	 * Yields null for a null or empty URL, a malformed URL, an I/O failure, or data BitmapFactory
	 * cannot decode.
	 */
	private static Bitmap getBitmapFromConnection(String url) {
		Bitmap bmp = null;
		if (!TextUtils.isEmpty(url)) {
			Utils.Log.i(TAG,"getBitmapFromConnection - Downloading image: " + url);
			try {
				URL imageUrl = new URL(url);
				bmp = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
		}
		return bmp;
	}
	private static Bitmap getBitmapFromResources(Resources res, int resourceId) {
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeResource(res, resourceId);
		} catch (Throwable e) {
			return null;
		}
		return bmp;
	}
	
	@Override
	protected void onPostExecute(Map<String,Bitmap> result) {
		super.onPostExecute(result);
		NotificationHandler.getInstance().displayCenterNotification(mContext, mData, result);
		mContext = null;
	}

}
