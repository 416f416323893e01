/*
 * Opens the native photo gallery for the startGallery action. args[0] is the starting index and
 * args[1] is an array of photo objects. The photos are flattened into parallel string arrays (URL,
 * title, formatted time and three share fields), indexed by photo position. The gallery is then
 * shown through Utils.Navigation on the activity's UI thread, because Cordova does not run execute
 * on that thread.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGallery extends CordovaPlugin 
{
	private static final String START_GALLERY = "startGallery";
	
	//photo keys
	private static final String LARGE_IMAGE_URL_KEY = "largeImage";
	private static final String TITLE_KEY = "title";
	private static final String PHOTO_TIME_KEY = "photoTime";
	private static final String SHARE_INFO_KEY = "shareInfo";
	private static final String SHARE_INFO_TITLE_KEY = "title";
	private static final String SHARE_INFO_SUBJECT_KEY = "emailSubject";
	private static final String SHARE_INFO_TEXT_KEY = "fbDesc";
	
	/**
	 * These are positions within the args array passed to execute.
	 */
	private static final int ARG_INDEX = 0;
	private static final int ARG_PHOTOS_ARR = 1;
	
	/**
	 * Times use the device locale and default time zone, with day and month written without
	 * leading zeros.
	 */
	private static final Format sDateFormat = new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.getDefault());

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{		
		if (action.equals(START_GALLERY))
		{
			// getInt and getJSONArray throw JSONException when either argument is missing or has
			// the wrong type, and the exception leaves execute.
			startGallery(args.getInt(ARG_INDEX), args.getJSONArray(ARG_PHOTOS_ARR));
		}
		
		return true;
	}
	
	private void startGallery(final int index, JSONArray photosJsonArray) throws JSONException
	{
		final ConduitFragAct conduitFragAct = (ConduitFragAct) cordova.getActivity();
		
		//parse required data
		int photosArrLen = photosJsonArray.length();
		final String[] imageUrls = new String[photosArrLen];
		final String[] titles = new String[photosArrLen];
		final String[] times = new String[photosArrLen];
		final String[] shareInfoTitles = new String[photosArrLen];
		final String[] shareInfoSubjects = new String[photosArrLen];
		final String[] shareInfoTexts = new String[photosArrLen];
		for (int i = 0; i < photosArrLen; i++)
		{
			JSONObject photoObj = photosJsonArray.getJSONObject(i);
			imageUrls[i] = photoObj.optString(LARGE_IMAGE_URL_KEY);
			titles[i] = ParseUtils.getStringValueNotNull(photoObj,TITLE_KEY);
			// Photo times are in seconds. A missing photoTime becomes -1, which convertToString
			// turns into an empty string.
			times[i] = convertToString(photoObj.optLong(PHOTO_TIME_KEY, -1));
			JSONObject shareInfo = photoObj.optJSONObject(SHARE_INFO_KEY);
			// Without shareInfo, the three share arrays keep null at this index, while titles
			// always get a value from getStringValueNotNull.
			if (shareInfo != null)
			{
				shareInfoTitles[i] = ParseUtils.getStringValueNotNull(shareInfo,SHARE_INFO_TITLE_KEY);
				shareInfoSubjects[i] = ParseUtils.getStringValueNotNull(shareInfo,SHARE_INFO_SUBJECT_KEY);
				shareInfoTexts[i] = ParseUtils.getStringValueNotNull(shareInfo,SHARE_INFO_TEXT_KEY);
			}
		}
		
		conduitFragAct.runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				Utils.Navigation.showGallery(conduitFragAct, index, imageUrls, null, titles,times,shareInfoTitles, shareInfoSubjects, shareInfoTexts);
			}
		});
	}
	
	private String convertToString(long time)
	{
		// Multiplying by 1000 turns seconds into the milliseconds Date expects. For example, 60
		// becomes 60000 ms, one minute after the epoch.
		return time != -1 ? sDateFormat.format(new Date(time * 1000)) : "";
	}

}
